// Stand-in for ML Kit's digital ink recogniser (ML Kit is not served here). It reads each stroke
// as one character from its shape: a closed loop "o", taller than wide "l", otherwise "-", in the
// order given, as the one candidate; an Ink with no strokes gives no candidate.
package com.google.mlkit.vision.digitalink

import com.google.android.gms.tasks.Task
import kotlin.math.hypot

/**
 * Carries only text, while ML Kit's candidate also has an optional score.
 */
class RecognitionCandidate(val text: String)

class RecognitionResult(val candidates: List<RecognitionCandidate>)

object DigitalInkRecognition {
    fun getClient(options: DigitalInkRecognizerOptions) = DigitalInkRecognizer()
}

class DigitalInkRecognizer {
    fun recognize(ink: Ink): Task<RecognitionResult> = Task.of {
        val text = ink.strokes.filter { it.points.isNotEmpty() }.joinToString("") { read(it.points) }
        RecognitionResult(if (text.isEmpty()) emptyList() else listOf(RecognitionCandidate(text)))
    }

    private fun read(p: List<Ink.Point>): String {
        val w = p.maxOf { it.x } - p.minOf { it.x }
        val h = p.maxOf { it.y } - p.minOf { it.y }
        val gap = hypot(p.last().x - p.first().x, p.last().y - p.first().y)
        return when {
            gap < 0.25f * maxOf(w, h) -> "o"
            h > w -> "l"
            else -> "-"
        }
    }
}
