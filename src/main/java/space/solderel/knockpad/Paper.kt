/*
 * Numbers the paper colours; names gives each colour's display label by index.
 */
package space.solderel.knockpad

object Paper {
    const val CREAM = 0
    const val WHITE = 1
    const val GRAY = 2
    const val VELLUM = 3
    val names = arrayOf("Cream", "White", "Light gray", "Vellum")
}
