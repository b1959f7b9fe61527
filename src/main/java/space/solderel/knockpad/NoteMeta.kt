/*
 * Holds the per-note fields that NoteStore reads from .meta files for listing.
 */
package space.solderel.knockpad

class NoteMeta(
    val id: String,
    val title: String,
    val folder: String,
    val modified: Long,
    val text: String,
    val search: String,
)
