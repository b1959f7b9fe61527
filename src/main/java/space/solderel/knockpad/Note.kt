/*
 * Holds one note's metadata, text, strokes and images in mutable fields. blank sets both
 * timestamps to the current time and leaves every other field at its default.
 */
package space.solderel.knockpad

class Note(
    var id: String,
    var title: String,
    var folder: String = "",
    var created: Long,
    var modified: Long,
    var background: Int = 0,
    var paper: Int = 0,
    var text: String = "",
    var search: String = "",
    var strokes: List<Stroke> = emptyList(),
    var images: List<ImageItem> = emptyList()
) {
    companion object {
        fun blank(id: String, title: String, folder: String = ""): Note {
            val now = System.currentTimeMillis()
            return Note(id, title, folder, now, now)
        }
    }
}
