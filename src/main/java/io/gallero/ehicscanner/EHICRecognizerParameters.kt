package io.gallero.ehicscanner

import android.os.Parcelable
import io.gallero.ehicscanner.model.EHICCountryType
import kotlinx.parcelize.Parcelize

/**
 * Parcelable so the parameters can travel in a Bundle or Intent; by default both year ranges span
 * 0..2999, and a field needs 4 equal frames among at most 10 accumulated.
 */
@Parcelize
data class EHICRecognizerParameters(
    /** List of acceptable European countries. */
    val acceptedCountries: List<EHICCountryType> = emptyList(),

    /** Min year of birth. */
    val minBirthYear: Int = 0,

    /** Max year of birth. */
    val maxBirthYear: Int = 2999,

    /** Min year of expiration date. */
    val minExpirationYear: Int = 0,

    /** Max year of expiration date. */
    val maxExpirationYear: Int = 2999,

    // *** FRAME ACCUMULATION DETECTION PARAMETERS ***

    /** Maximum number of frame to detect a country before giving it a fail. */
    val maxCountryDetectionAttempts: Int = 5,

    /** Maximum frames accumulated (and not reset). */
    val maxAccumulatedFrameCount: Int = 10,

    /** Minimal count of equal frames to consider a field value as detected correctly. */
    val minEqualFrameCount: Int = 4
) : Parcelable
