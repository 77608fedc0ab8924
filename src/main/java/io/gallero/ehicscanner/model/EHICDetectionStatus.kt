package io.gallero.ehicscanner.model

/**
 * Native codes 0, 1 and 2 map to these in EHICRecognitionResult; any other code becomes
 * FAILED_DETECTION.
 */
public enum class EHICDetectionStatus {
    /**
     * The EHIC was successfully recognized.
     */
    SUCCESS,

    /**
     * The EHIC could not be recognized or one
     * of required fields could not be detected.
     */
    FAILED_DETECTION,

    /**
     * Field(s) exist but field validation/consistency check failed
     */
    INCOMPLETE_VALIDATION,
}
