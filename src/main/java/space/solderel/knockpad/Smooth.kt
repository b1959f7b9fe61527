package space.solderel.knockpad

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.hypot

/**
 * Smoothing while drawing. The stroke is first resampled to evenly spaced points, then
 * X, Y and pressure are Gaussian-blurred each on their own (never mixing X with Y).
 * The smoothing amount sets the kernel width.
 */
object Smooth {
    private const val SPACING = 1.4f

    fun process(raw: FloatArray, smoothing: Float, rawCount: Int = raw.size / 3): FloatArray {
        // Fewer than three points, or near-zero smoothing, returns the input trimmed to rawCount
        // points, unsmoothed.
        if (rawCount < 3 || smoothing <= 0.01f) return raw.copyOf(rawCount * 3)
        val rs = resample(raw, rawCount, SPACING)
        val n = rs.size / 3
        if (n < 3) return rs

        // For example smoothing 0.2 gives sigma 2.1, so X and Y use a kernel radius of 6.
        val sigma = 0.6f + smoothing * 7.5f   // kernel width grows with the smoothing amount

        val out = FloatArray(rs.size)
        gauss(rs, out, n, sigma, 0)                 // X
        gauss(rs, out, n, sigma, 1)                 // Y, independently
        gauss(rs, out, n, sigma * 1.8f, 2)          // pressure, flattened more
        return out
    }

    /** Blur one channel (0=x,1=y,2=pressure) with a Gaussian kernel, narrowed near the ends. */
    private fun gauss(src: FloatArray, dst: FloatArray, n: Int, sigma: Float, k: Int) {
        val rad = ceil(2.5f * sigma).toInt()
        val ker = FloatArray(rad + 1)
        for (j in 0..rad) ker[j] = exp(-(j * j) / (2f * sigma * sigma))
        for (i in 0 until n) {
            // The window stays symmetric and shrinks toward the ends, so the first and last points
            // (hi = 0) keep their values and are not pulled inward.
            val hi = minOf(rad, minOf(i, n - 1 - i))
            var s = 0f; var ws = 0f
            for (j in -hi..hi) {
                val w = ker[abs(j)]
                s += src[(i + j) * 3 + k] * w
                ws += w
            }
            // ws is at least 1 because ker[0] is 1, so this never divides by zero.
            dst[i * 3 + k] = s / ws
        }
    }

    /** Resample to points spaced [sp] apart along the path, keeping the first and last point. */
    private fun resample(a: FloatArray, n: Int, sp: Float): FloatArray {
        var len = 0f
        for (i in 1 until n) len += hypot(a[i * 3] - a[(i - 1) * 3], a[i * 3 + 1] - a[(i - 1) * 3 + 1])
        // Length counts X and Y only; paths shorter than two spacings come back unresampled.
        if (len < 2f * sp) return a.copyOf(n * 3)
        // Room for the first point, one per spacing, and the last; for example length 10 gives 9
        // slots.
        val total = (len / sp).toInt() + 2
        val o = FloatArray(total * 3)
        o[0] = a[0]; o[1] = a[1]; o[2] = a[2]
        var curC = 1; var segStart = 0f
        var seg = hypot(a[3] - a[0], a[4] - a[1])
        var t = sp; var m = 1
        // Stops at m = total - 2, keeping the final slot for the last input point.
        while (t < len && m * 3 + 3 <= total * 3 - 3) {
            while (curC < n - 1 && segStart + seg < t) {
                segStart += seg; curC++
                seg = hypot(a[curC * 3] - a[(curC - 1) * 3], a[curC * 3 + 1] - a[(curC - 1) * 3 + 1])
            }
            // A zero-length segment takes its start point.
            val lf = if (seg > 0f) ((t - segStart) / seg).coerceIn(0f, 1f) else 0f
            val p = (curC - 1) * 3; val q = curC * 3
            o[m * 3] = a[p] + lf * (a[q] - a[p])
            o[m * 3 + 1] = a[p + 1] + lf * (a[q + 1] - a[p + 1])
            o[m * 3 + 2] = a[p + 2] + lf * (a[q + 2] - a[p + 2])
            m++; t += sp
        }
        val l = (n - 1) * 3
        o[m * 3] = a[l]; o[m * 3 + 1] = a[l + 1]; o[m * 3 + 2] = a[l + 2]
        return o.copyOf((m + 1) * 3)
    }
}
