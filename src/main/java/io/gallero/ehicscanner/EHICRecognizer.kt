package io.gallero.ehicscanner

import android.graphics.Bitmap
import android.graphics.Rect
import io.gallero.core.SelfDisposable
import io.gallero.ehicscanner.model.EHICCountryType
import io.gallero.ehicscanner.model.EHICRecognitionResult

/**
 * Scanner for the EHIC (European Health Insurance card)
 */
class EHICRecognizer : SelfDisposable() {

    private companion object {
        init {
            System.loadLibrary("ehicscanner")
        }
    }

    /**
     * Releases the native instance identified by the handle that ctor returned.
     */
    override external fun dtor(nativeImplPtr: Long)

    /**
     * Returns the native instance handle as a Long; every native method below takes it as its
     * first argument.
     */
    private external fun ctorNative(): Long

    /**
     * Pushes the current liveDetectionParameters into every newly created native instance, so a
     * recreated instance keeps the settings assigned earlier.
     */
    override fun ctor(): Long {
        val res = ctorNative()
        setLiveDetectionParameters(
            res,
            liveDetectionParameters.acceptedCountries,
            liveDetectionParameters.minBirthYear,
            liveDetectionParameters.maxBirthYear,
            liveDetectionParameters.minExpirationYear,
            liveDetectionParameters.maxExpirationYear,
            liveDetectionParameters.maxCountryDetectionAttempts,
            liveDetectionParameters.maxAccumulatedFrameCount,
            liveDetectionParameters.minEqualFrameCount
        )
        return res
    }

    /**
     * Holds the different parameters used during live detection.
     */
    var liveDetectionParameters: EHICRecognizerParameters = EHICRecognizerParameters()
        set(value) {
            // Stored before the native call because ctor reads this property, so the same values
            // are applied if the native instance is created again later.
            field = value
            runDisposing {
                setLiveDetectionParameters(
                    it,
                    value.acceptedCountries,
                    value.minBirthYear,
                    value.maxBirthYear,
                    value.minExpirationYear,
                    value.maxExpirationYear,
                    value.maxCountryDetectionAttempts,
                    value.maxAccumulatedFrameCount,
                    value.minEqualFrameCount
                )
            }
        }

    /**
     * Tries to detect the EHIC from the given image frame. The image frame must be in NV21 pixel format.
     *
     * @param nv21 the frame to process
     * @param width the width of the frame
     * @param height the height of the frame
     * @param orientation orientation of the frame
     */
    fun detectAndRecognizeFromNV21(
        nv21: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): EHICRecognitionResult? = runDisposing { detectAndRecognize(it, nv21, width, height, orientation) }

    /**
     * The array must hold a complete NV21 frame of the given size, width*height*3/2 bytes; a
     * 1280x720 frame is 1,382,400 bytes.
     */
    private external fun detectAndRecognize(
        nativePtr: Long,
        nv21: ByteArray,
        width: Int,
        height: Int,
        orientation: Int
    ): EHICRecognitionResult?

    /**
     * Tries to detect the EHIC in the given area of an image frame. The image frame must be in NV21 pixel format.
     *
     * @param nv21 The data of the entire frame to process.
     * @param width Width of the entire image frame.
     * @param height Height of the entire image frame.
     * @param areaRect The area to process.
     * @param orientation Orientation of the frame
     */
    fun detectAndRecognizeInAreaFromNV21(
        nv21: ByteArray,
        width: Int,
        height: Int,
        areaRect: Rect,
        orientation: Int
    ): EHICRecognitionResult? = runDisposing {
        // The area is passed as origin plus size in full-frame coordinates; Rect(100, 50, 500,
        // 300) becomes left 100, top 50, width 400, height 250.
        detectAndRecognizeInArea(
            it,
            nv21,
            width,
            height,
            areaRect.left,
            areaRect.top,
            areaRect.width(),
            areaRect.height(),
            orientation
        )
    }

    private external fun detectAndRecognizeInArea(
        nativePtr: Long,
        nv21: ByteArray,
        width: Int,
        height: Int,
        areaLeft: Int,
        areaTop: Int,
        areaWidth: Int,
        areaHeight: Int,
        orientation: Int
    ): EHICRecognitionResult?

    /**
     * Tries to detect the EHIC from the given JPEG image data.
     *
     * @param jpeg the frame in JPEG encoded image
     * @param orientation orientation of a frame
     */
    fun detectAndRecognizeFromJPEG(
        jpeg: ByteArray,
        orientation: Int
    ): EHICRecognitionResult? = runDisposing { detectAndRecognizeJPEG(it, jpeg, orientation) }

    private external fun detectAndRecognizeJPEG(
        nativePtr: Long,
        jpeg: ByteArray,
        orientation: Int
    ): EHICRecognitionResult?

    /**
     * Tries to detect the EHIC from the given bitmap image.
     *
     * @param image the frame in Bitmap object
     * @param orientation orientation of a frame
     */
    fun detectAndRecognizeFromBitmap(
        image: Bitmap,
        orientation: Int
    ): EHICRecognitionResult? = runDisposing { detectAndRecognizeBitmap(it, image, orientation) }

    private external fun detectAndRecognizeBitmap(
        nativePtr: Long,
        image: Bitmap,
        orientation: Int
    ): EHICRecognitionResult?

    private external fun setLiveDetectionParameters(
        nativePtr: Long,
        acceptedCountries: List<EHICCountryType>,
        minBirthYear: Int,
        maxBirthYear: Int,
        minExpirationYear: Int,
        maxExpirationYear: Int,
        maxCountryDetectionAttempts: Int,
        maxAccumulatedFrameCount: Int,
        minEqualFrameCount: Int
    )

    private external fun cleanCache(nativePtr: Long)

    /**
     * Clears information about previously seen recognition results
     */
    fun clear() {
        // Drops the results gathered over earlier frames (see maxAccumulatedFrameCount and
        // minEqualFrameCount), so they no longer count toward the next card.
        runDisposing { cleanCache(it) }
    }
}
