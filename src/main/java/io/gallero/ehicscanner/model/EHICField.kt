/*
 * Holds one recognized card field, with its text value and a confidence score, as a Parcelable so
 * it can be passed between Android components. The secondary constructor takes the field type as
 * an integer index, converts it through the companion's lookup, and then delegates to the primary
 * constructor.
 */
package io.gallero.ehicscanner.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
public data class EHICField(
    @JvmField val type: EHICFieldType,
    @JvmField val value: String,
    @JvmField val confidence: Double
) : Parcelable {

    public constructor(type: Int, value: String, confidence: Double) : this(
        type = ehicFieldTypeFromInt(type),
        value = value,
        confidence = confidence
    )

    public companion object {
        /** Maps a native field type index to [EHICFieldType]; unknown values fall back to SURNAME. */
        @JvmStatic
        private fun ehicFieldTypeFromInt(value: Int): EHICFieldType {
            // Indices 0 to 8 follow the enum's declaration order, so for example index 3 yields
            // PERSONAL_IDENTIFICATION_NUMBER.
            return when (value) {
                0 -> EHICFieldType.SURNAME
                1 -> EHICFieldType.GIVEN_NAME
                2 -> EHICFieldType.DATE_OF_BIRTH
                3 -> EHICFieldType.PERSONAL_IDENTIFICATION_NUMBER
                4 -> EHICFieldType.INSTITUTION_NUMBER
                5 -> EHICFieldType.INSTITUTION_NAME
                6 -> EHICFieldType.CARD_NUMBER
                7 -> EHICFieldType.CARD_EXPIRATION_DATE
                8 -> EHICFieldType.COUNTRY
                else -> EHICFieldType.SURNAME
            }
        }
    }
}
