/*
 * Turns pen strokes into text using ML Kit's on-device digital ink recognizer for en-US. ensure
 * and ifReady build the one shared recognizer once the model is on the device; ensure also
 * downloads the model, while ifReady only checks for it. recognize needs that recognizer first and
 * reports null without it. It drops highlighter and empty strokes, groups the rest into lines with
 * clusterLines, reads the lines one after another through chained asynchronous tasks, and joins
 * the results with newlines.
 */
package space.solderel.knockpad

import android.graphics.RectF
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.vision.digitalink.DigitalInkRecognition
import com.google.mlkit.vision.digitalink.DigitalInkRecognitionModel
import com.google.mlkit.vision.digitalink.DigitalInkRecognitionModelIdentifier
import com.google.mlkit.vision.digitalink.DigitalInkRecognizer
import com.google.mlkit.vision.digitalink.DigitalInkRecognizerOptions
import com.google.mlkit.vision.digitalink.Ink
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object InkReader {
    /**
     * Shared by every caller. It stays null until ensure or ifReady confirms the model is
     * downloaded, and nothing here sets it back to null.
     */
    private var recognizer: DigitalInkRecognizer? = null

    /**
     * Both a null identifier and a thrown exception give null, which ensure and ifReady report as
     * an unavailable model.
     */
    private fun model(): DigitalInkRecognitionModel? =
        try {
            val id = DigitalInkRecognitionModelIdentifier.fromLanguageTag("en-US")
            id?.let { DigitalInkRecognitionModel.builder(it).build() }
        } catch (_: Exception) {
            null
        }

    private fun make(m: DigitalInkRecognitionModel) {
        recognizer =
            DigitalInkRecognition.getClient(DigitalInkRecognizerOptions.builder(m).build())
    }

    /**
     * Builds the recognizer only once the model is present. If the model is missing, onDownloading
     * runs before the download starts. Any task failure reports false with the exception message,
     * which may be null.
     */
    fun ensure(onDownloading: () -> Unit, done: (Boolean, String?) -> Unit) {
        if (recognizer != null) {
            done(true, null)
            return
        }
        val m = model()
        if (m == null) {
            done(false, "model unavailable")
            return
        }
        val mgr = RemoteModelManager.getInstance()
        mgr.isModelDownloaded(m)
            .addOnSuccessListener { have ->
                if (have) {
                    make(m)
                    done(true, null)
                } else {
                    onDownloading()
                    mgr.download(m, DownloadConditions.Builder().build())
                        .addOnSuccessListener {
                            make(m)
                            done(true, null)
                        }
                        .addOnFailureListener { e -> done(false, e.message) }
                }
            }
            .addOnFailureListener { e -> done(false, e.message) }
    }

    /**
     * Never downloads. done(false) covers a missing model, a failed check and a model that is not
     * yet downloaded.
     */
    fun ifReady(done: (Boolean) -> Unit) {
        if (recognizer != null) {
            done(true)
            return
        }
        val m = model()
        if (m == null) {
            done(false)
            return
        }
        RemoteModelManager.getInstance().isModelDownloaded(m)
            .addOnSuccessListener { have ->
                if (have) make(m)
                done(have)
            }
            .addOnFailureListener { done(false) }
    }

    /**
     * done(null) means no recognizer exists yet. done("") means no strokes were left to read after
     * filtering.
     */
    fun recognize(strokes: List<Stroke>, done: (String?) -> Unit) {
        val rec = recognizer ?: run { done(null); return }
        // skip highlighter strokes and strokes without points
        val input = strokes.filter { it.tool != Tool.HIGHLIGHTER && it.n > 0 }
        val lines = clusterLines(input)
        if (lines.isEmpty()) {
            done("")
            return
        }
        recognizeStep(lines, done, ArrayList(), rec, 0)
    }

    // Recognize one line at a time, in order: each success and failure both
    // move to the next; finishing joins the non-blank results, top to bottom.
    private fun recognizeStep(
        lines: List<List<Stroke>>,
        done: (String?) -> Unit,
        out: ArrayList<String>,
        rec: DigitalInkRecognizer,
        index: Int
    ) {
        // Drops results that are empty or whitespace only, such as lines that returned no
        // candidate. A failed line adds nothing to out.
        if (index >= lines.size) {
            done(out.filter { it.isNotBlank() }.joinToString("\n"))
            return
        }
        // The next call starts only from inside a listener, so calls never overlap and out stays
        // in line order.
        rec.recognize(inkOf(lines[index]))
            .addOnSuccessListener { r ->
                out.add(r.candidates.firstOrNull()?.text ?: "")
                recognizeStep(lines, done, out, rec, index + 1)
            }
            .addOnFailureListener {
                recognizeStep(lines, done, out, rec, index + 1)
            }
    }

    /**
     * Point times come from one counter that runs across all strokes in the line and rises by 8
     * per point. For two strokes of two points each, the times are 0, 8, 16 and 24.
     */
    private fun inkOf(strokes: List<Stroke>): Ink {
        val b = Ink.builder()
        var t = 0L
        for (s in strokes) {
            val sb = Ink.Stroke.builder()
            var i = 0
            // pts holds three floats per point; only the first two are used, as x and y.
            while (i < s.pts.size) {
                sb.addPoint(Ink.Point.create(s.pts[i], s.pts[i + 1], t))
                t += 8
                i += 3
            }
            b.addStroke(sb.build())
        }
        return b.build()
    }

    // Smush strokes into horizontal line bands by vertical overlap, read each
    // band in original stroke order, order bands top-to-bottom.
    // Returns each line as its own list of strokes so the recognizer can read one
    // line at a time instead of mixing every line into one call.
    private class Line(val r: RectF, val items: ArrayList<Stroke>)

    fun clusterLines(input: List<Stroke>): List<List<Stroke>> {
        if (input.isEmpty()) return emptyList()
        val order = HashMap<Stroke, Int>()
        input.forEachIndexed { i, s -> order[s] = i }

        val hs = input.map { it.bounds.height() }.sorted()
        /**
         * Median stroke height with a floor of 6. For heights [2, 10, 20], hs[1] = 10, so med =
         * 10.
         */
        val med = max(6f, hs[hs.size / 2])
        /**
         * With med 10, a stroke counts as a mark if it is at least 4 tall or at least 12 wide.
         * Smaller strokes are attached afterwards and never widen a band.
         */
        val marks =
            input.filter { it.bounds.height() >= med * 0.4f || it.bounds.width() >= med * 1.2f }
        val markSet = marks.toHashSet()
        val texts = input.filter { it !in markSet }

        val lines = ArrayList<Line>()
        for (m in marks.sortedBy { it.bounds.centerY() }) {
            var best: Line? = null
            var bestOv = 0f
            for (l in lines) {
                val ov = min(l.r.bottom, m.bounds.bottom) - max(l.r.top, m.bounds.top)
                // A mark joins the line it overlaps most, but only if the overlap exceeds 45% of
                // the shorter height. For a band from 0 to 20 and a mark from 12 to 30, the
                // overlap is 8 and the limit is 18 × 0.45 = 8.1, so the mark starts a new line.
                if (ov > min(m.bounds.height(), l.r.height()) * 0.45f && ov > bestOv) {
                    bestOv = ov
                    best = l
                }
            }
            if (best == null) {
                lines.add(Line(RectF(m.bounds), arrayListOf(m)))
            } else {
                best.items.add(m)
                best.r.union(m.bounds)
            }
        }
        for (s in texts) {
            val cy = s.bounds.centerY()
            var best: Line? = null
            var bestDist = Float.MAX_VALUE
            for (l in lines) {
                val vy = if (cy < l.r.top) l.r.top - cy
                else if (cy > l.r.bottom) cy - l.r.bottom else 0f
                val cx = s.bounds.centerX()
                val hx = if (cx < l.r.left) l.r.left - cx else if (cx > l.r.right) cx - l.r.right else 0f
                // The distance is zero when the centre lies inside the band; horizontal distance
                // counts half as much as vertical.
                val d = vy + hx * 0.5f
                if (d < bestDist) {
                    bestDist = d
                    best = l
                }
            }
            // With no lines at all, or a nearest line at least 1.5 × med away, the stroke becomes
            // a line of its own.
            if (best == null || abs(bestDist) >= med * 1.5f) {
                lines.add(Line(RectF(s.bounds), arrayListOf(s)))
            } else {
                best.items.add(s)
            }
        }

        /**
         * Bands are ordered by their top edge, and the order map returns each band's strokes to
         * their input order.
         */
        return lines.sortedBy { it.r.top }
            .map { l -> l.items.sortedBy { order[it] ?: 0 } }
    }
}
