// Stand-in for ML Kit's Ink (ML Kit is not served here): strokes of timed points.
package com.google.mlkit.vision.digitalink

class Ink private constructor(val strokes: List<Stroke>) {
    /**
     * Lacks ML Kit's untimed create(x, y), so every point here needs a timestamp.
     */
    class Point private constructor(val x: Float, val y: Float, val timestamp: Long) {
        companion object {
            fun create(x: Float, y: Float, t: Long) = Point(x, y, t)
        }
    }

    class Stroke private constructor(val points: List<Point>) {
        class Builder {
            private val points = ArrayList<Point>()
            fun addPoint(p: Point) = apply { points.add(p) }
            fun build() = Stroke(points.toList())
        }

        companion object {
            fun builder() = Builder()
        }
    }

    class Builder {
        private val strokes = ArrayList<Stroke>()
        fun addStroke(s: Stroke) = apply { strokes.add(s) }
        fun build() = Ink(strokes.toList())
    }

    companion object {
        fun builder() = Builder()
    }
}
