package io.gallero.ehicscanner.model

import android.graphics.Bitmap
import android.os.Parcelable
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

@Parcelize
public data class EHICRecognitionResult(
    /** List of recognized fields */
    @JvmField val fields: List<EHICField>,

    /** The recognition status for the given image */
    @JvmField val status: EHICDetectionStatus
) : Parcelable {

    /** Optional debug image; not written to the parcel. */
    @IgnoredOnParcel
    public var debugImage: Bitmap? = null

    /**
     * Builds a result from a native status code, for example 2 becomes INCOMPLETE_VALIDATION.
     */
    public constructor(fields: List<EHICField>, status: Int, debugImage: Bitmap?) : this(
        fields = fields,
        status = ehicDetectionStatusFromInt(status)
    ) {
        // Declared outside the primary constructor, so it is left out of equals, hashCode, copy
        // and the parcel.
        this.debugImage = debugImage
    }

    public companion object {
        /** Maps a native status code to [EHICDetectionStatus]; unknown values count as FAILED_DETECTION. */
        @JvmStatic
        private fun ehicDetectionStatusFromInt(value: Int): EHICDetectionStatus {
            return when (value) {
                0 -> EHICDetectionStatus.SUCCESS
                1 -> EHICDetectionStatus.FAILED_DETECTION
                2 -> EHICDetectionStatus.INCOMPLETE_VALIDATION
                else -> EHICDetectionStatus.FAILED_DETECTION
            }
        }
    }
}
