/*
 * Tests the EHIC recognizer by building card text as input: nine numbered lines are written into
 * an NV21 luma plane, a JPEG comment segment or grey bitmap pixels, and then the returned status
 * and fields are checked. Frames are accumulated across calls on one recognizer, so each test
 * relies on the order of its scans, and on clear or dispose to start over.
 */
package io.gallero.ehicscanner

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Parcel
import io.gallero.ehicscanner.model.EHICCountryType
import io.gallero.ehicscanner.model.EHICDetectionStatus.*
import io.gallero.ehicscanner.model.EHICField
import io.gallero.ehicscanner.model.EHICFieldType
import io.gallero.ehicscanner.model.EHICRecognitionResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EHICRecognizerTest {

    /**
     * One value per field type, in the order the tests expect the fields to come back.
     */
    private val values = listOf("MUSTERMANN", "ERIKA", "12/08/1964", "1234567890", "109519005", "AOK",
        "80276001234567890123", "31/12/2030", "DE")
    private val card = values.mapIndexed { index, value -> "$index $value" }

    /**
     * Returns a copy of the card with line index replaced, keeping the "index value" form.
     */
    private fun with(index: Int, value: String) = card.toMutableList().apply { this[index] = "$index $value" }

    /**
     * The buffer holds width*height luma bytes plus a zeroed half-size chroma plane. Each line's
     * bytes land at row top+row, column left, so for example 40x9 gives 540 bytes.
     */
    private fun nv21(lines: List<String>, width: Int = 40, height: Int = lines.size, left: Int = 0, top: Int = 0) =
        ByteArray(width * height * 3 / 2).also { frame ->
            lines.forEachIndexed { row, line -> line.toByteArray().copyInto(frame, (top + row) * width + left) }
        }

    private fun recognizer(parameters: EHICRecognizerParameters = EHICRecognizerParameters(minEqualFrameCount = 1)) =
        EHICRecognizer().apply { liveDetectionParameters = parameters }

    private fun EHICRecognizer.scan(lines: List<String> = card) = detectAndRecognizeFromNV21(nv21(lines), 40, lines.size, 0)

    @Test
    fun recognizesCardFromWholeNV21FrameAfterMinEqualFrames() {
        val recognizer = EHICRecognizer()
        // The test expects the default parameters to need four equal frames, so three scans fail
        // and the fourth succeeds.
        repeat(3) { assertEquals(FAILED_DETECTION, recognizer.scan()!!.status) }
        val result = recognizer.scan()!!
        assertEquals(SUCCESS, result.status)
        assertEquals(EHICFieldType.values().toList(), result.fields.map { it.type })
        assertEquals(values, result.fields.map { it.value })
    }

    @Test
    fun recognizesCardOnlyInsideArea() {
        val frame = nv21(card, width = 60, height = 20, left = 20, top = 5)
        val recognizer = recognizer()
        // Rows 5 through 13 hold all nine lines, so bottom 14 covers the card while bottom 13 cuts
        // off the last line.
        assertEquals(SUCCESS, recognizer.detectAndRecognizeInAreaFromNV21(frame, 60, 20, Rect(20, 5, 60, 14), 0)!!.status)
        assertNull(recognizer.detectAndRecognizeInAreaFromNV21(frame, 60, 20, Rect(20, 5, 60, 13), 0))
        // Truncating to 60*20 bytes drops the chroma plane, and the test expects no result for
        // that buffer.
        assertNull(recognizer.detectAndRecognizeFromNV21(frame.copyOf(60 * 20), 60, 20, 0))
    }

    @Test
    fun recognizesCardFromJPEGComment() {
        val text = card.joinToString("\n").toByteArray()
        // The bytes are SOI, a COM marker, a two-byte big-endian length that counts itself, then
        // the text and EOI. With the high byte fixed at 0, the text must stay under 254 bytes.
        val jpeg = byteArrayOf(-1, -40, -1, -2, 0, (text.size + 2).toByte()) + text + byteArrayOf(-1, -39)
        val recognizer = recognizer()
        assertEquals(values, recognizer.detectAndRecognizeFromJPEG(jpeg, 0)!!.fields.map { it.value })
        // Removing the leading SOI marker is expected to make the buffer unreadable as a card.
        assertNull(recognizer.detectAndRecognizeFromJPEG(jpeg.copyOfRange(2, jpeg.size), 0))
    }

    @Test
    fun recognizesCardFromBitmap() {
        val image = Bitmap.createBitmap(40, card.size, Bitmap.Config.ARGB_8888)
        // Each character becomes a grey pixel whose RGB channels all equal its character code.
        card.forEachIndexed { y, line -> line.forEachIndexed { x, c -> image.setPixel(x, y, Color.rgb(c.code, c.code, c.code)) } }
        assertEquals(values, recognizer().detectAndRecognizeFromBitmap(image, 0)!!.fields.map { it.value })
    }

    @Test
    fun rejectsCountriesNotAcceptedUntilMaxAttempts() {
        val recognizer = recognizer(EHICRecognizerParameters(listOf(EHICCountryType.France), maxCountryDetectionAttempts = 3,
            minEqualFrameCount = 1))
        assertNull(recognizer.scan())
        assertEquals(SUCCESS, recognizer.scan(with(8, "FR"))!!.status)
        assertNull(recognizer.scan())
        assertNull(recognizer.scan(with(8, "XX")))
        assertEquals(listOf<EHICField>(), recognizer.scan(card.dropLast(1))!!.fields)
        assertNull(recognizer.scan())
    }

    @Test
    fun checksYearsAgainstTheirRanges() {
        // The birth year 1964 fails minBirthYear while 1970 passes, so the bound is inclusive.
        // Calling clear between scans keeps earlier frames from voting.
        val recognizer = recognizer(EHICRecognizerParameters(minBirthYear = 1970, maxExpirationYear = 2030, minEqualFrameCount = 1))
        assertEquals(INCOMPLETE_VALIDATION, recognizer.scan()!!.status)
        recognizer.clear()
        assertEquals(SUCCESS, recognizer.scan(with(2, "01/01/1970"))!!.status)
        recognizer.clear()
        assertEquals(INCOMPLETE_VALIDATION, recognizer.scan(with(7, "2031"))!!.status)
    }

    @Test
    fun countsValuesAmongLastAccumulatedFrames() {
        val recognizer = recognizer(EHICRecognizerParameters(maxAccumulatedFrameCount = 3, minEqualFrameCount = 2))
        // Confidence is count over accumulated frames. Scan 1 has no value seen twice. At scan 2,
        // ERIKA is 2/2. At scan 3, A is 2/3 among A,B,A. At scan 4, B is 2/3 among B,A,B. At scan
        // 5, A,B,C has no repeat, so ERIKA leads at 3/3.
        val firstFields = listOf("A", "B", "A", "B", "C").map { recognizer.scan(with(0, it))!!.fields.firstOrNull() }
        assertEquals(listOf(null, EHICField(1, "ERIKA", 1.0), EHICField(0, "A", 2.0 / 3), EHICField(0, "B", 2.0 / 3),
            EHICField(1, "ERIKA", 1.0)), firstFields)
    }

    @Test
    fun clearDropsGatheredFrames() {
        val recognizer = recognizer(EHICRecognizerParameters(minEqualFrameCount = 2))
        recognizer.scan()
        recognizer.clear()
        assertEquals(FAILED_DETECTION, recognizer.scan()!!.status)
        assertEquals(SUCCESS, recognizer.scan()!!.status)
    }

    @Test
    fun disposeStartsNewInstanceWithSameParameters() {
        val recognizer = recognizer(EHICRecognizerParameters(minEqualFrameCount = 2))
        recognizer.scan()
        // The second dispose must be harmless, and the next scan starts from no gathered frames.
        recognizer.dispose()
        recognizer.dispose()
        assertEquals(FAILED_DETECTION, recognizer.scan()!!.status)
        assertEquals(SUCCESS, recognizer.scan()!!.status)
    }

    @Test
    fun parametersAndResultTravelThroughParcel() {
        val parameters = EHICRecognizerParameters(listOf(EHICCountryType.Spain), 1900, 2000, 2020, 2040, 2, 3, 1)
        val result = recognizer(parameters).scan(with(8, "ES"))!!
        result.debugImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val parcel = Parcel.obtain().apply { writeParcelable(parameters, 0); writeParcelable(result, 0); setDataPosition(0) }
        assertEquals(parameters, parcel.readParcelable<EHICRecognizerParameters>(javaClass.classLoader))
        val read = parcel.readParcelable<EHICRecognitionResult>(javaClass.classLoader)!!
        assertEquals(result, read)
        // The result compares equal even though debugImage was dropped, so equality ignores that
        // field.
        assertNull(read.debugImage)
    }
}
