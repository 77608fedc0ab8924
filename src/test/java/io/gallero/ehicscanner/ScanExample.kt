package io.gallero.ehicscanner

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Scans the card text file named by the system property "card" from NV21 frames, as a camera would give them. */
@RunWith(RobolectricTestRunner::class)
class ScanExample {

    @Test
    fun scan() {
        val lines = File(System.getProperty("card")).readLines()
        val width = 64
        val height = lines.size
        val frame = ByteArray(width * height * 3 / 2)
        lines.forEachIndexed { row, line -> line.toByteArray().copyOf(width).copyInto(frame, row * width) }
        val recognizer = EHICRecognizer()
        val result = List(recognizer.liveDetectionParameters.minEqualFrameCount) {
            recognizer.detectAndRecognizeFromNV21(frame, width, height, 0)
        }.last() ?: return println("No result")
        result.fields.forEach { println("${it.type}: ${it.value} (confidence ${it.confidence})") }
        println("Status: ${result.status}")
    }
}
