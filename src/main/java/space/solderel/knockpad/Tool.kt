/*
 * Distinct integer codes, 0 through 6, one per drawing, erasing, lasso or shape tool.
 */
package space.solderel.knockpad

/** Tool constants. */
object Tool {
    const val PEN = 0
    const val PENCIL = 1
    const val HIGHLIGHTER = 2
    const val ERASE_STROKE = 3
    const val ERASE_PIXEL = 4
    const val LASSO = 5
    const val SHAPE = 6
}
