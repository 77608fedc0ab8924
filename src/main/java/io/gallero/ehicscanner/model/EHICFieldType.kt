package io.gallero.ehicscanner.model

/**
 * Constants are matched to native indices 0 to 8 in EHICField; keep that mapping in step when
 * adding one.
 */
public enum class EHICFieldType {

    /**
     * Cardholder's surname.
     */
    SURNAME,

    /**
     * Cardholder's given name.
     */
    GIVEN_NAME,

    /**
     * Date of birth.
     */
    DATE_OF_BIRTH,

    /**
     * Personal identification number.
     */
    PERSONAL_IDENTIFICATION_NUMBER,

    /**
     * Institution number.
     */
    INSTITUTION_NUMBER,

    /**
     * Institution name.
     */
    INSTITUTION_NAME,

    /**
     * Card number.
     */
    CARD_NUMBER,

    /**
     * Card expiration date.
     */
    CARD_EXPIRATION_DATE,

    /**
     * Country.
     */
    COUNTRY
}
