package space.solderel.knockpad

// Shape kinds accepted by Shapes.fromDrag.
object ShapeKind {
    const val CIRCLE = 0
    const val SQUARE = 1
    /**
     * fromDrag draws every kind other than CIRCLE and SQUARE as a polygon.
     */
    const val POLYGON = 2
}
