/*
 * Keeps each note in a private notes directory as up to three files named by its id: the full
 * NoteIO JSON (.knock), a small JSON summary (.meta) and an optional PNG thumbnail. save writes
 * the note first and the summary second. This lets list read only the small .meta files, newest
 * modified first, without parsing strokes or images. Both text files are written to a .tmp sibling
 * and then renamed over the target.
 */
package space.solderel.knockpad

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

class NoteStore(context: Context) {
    private val dir = File(context.filesDir, "notes").apply { mkdirs() }
    // Only an id's last name part is used, so a note's files stay in dir whatever its id holds.
    private fun knock(id: String) = File(dir, File("$id.knock").name)
    private fun meta(id: String) = File(dir, File("$id.meta").name)
    fun thumb(id: String) = File(dir, File("$id.png").name)

    private fun writeAtomic(f: File, text: String) {
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(text)
        // If the rename over an existing file fails, the old file is deleted and the rename is
        // tried once more. If that also fails, the text stays only in the .tmp file.
        if (!tmp.renameTo(f)) {
            f.delete()
            tmp.renameTo(f)
        }
    }

    fun exists(id: String) = knock(id).exists()

    fun list(): List<NoteMeta> =
        (dir.listFiles() ?: emptyArray()).filter { it.name.endsWith(".meta") }
            .mapNotNull {
                try {
                    val o = JSONObject(it.readText())
                    NoteMeta(
                        o.getString("id"), o.optString("title"), o.optString("folder"),
                        o.optLong("modified"), o.optString("text"), o.optString("search")
                    )
                } catch (_: Exception) {
                    // A .meta file that is unreadable, malformed or missing its id is left out of
                    // the list instead of failing it.
                    null
                }
            }
            .sortedByDescending { it.modified }

    /**
     * Any read or parse failure, including a missing file or a wrong format tag, returns null.
     */
    fun load(id: String): Note? = try {
        NoteIO.fromJson(knock(id).readText())
    } catch (_: Exception) {
        null
    }

    fun readRaw(id: String): String? = try {
        knock(id).readText()
    } catch (_: Exception) {
        null
    }

    fun save(n: Note, thumbnail: Bitmap?) {
        writeAtomic(knock(n.id), NoteIO.toJson(n))
        writeMeta(n.id, n.title, n.folder, n.modified, n.text, n.search)
        thumbnail?.let { bmp ->
            FileOutputStream(thumb(n.id)).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun writeMeta(id: String, title: String, folder: String, modified: Long, text: String, search: String) {
        val o = JSONObject().put("id", id).put("title", title).put("folder", folder)
            .put("modified", modified).put("text", text).put("search", search)
        writeAtomic(meta(id), o.toString())
    }

    fun updateSearch(id: String, search: String) {
        // A note with no readable .meta is left unchanged; otherwise its other stored summary
        // fields are kept. This scans every summary through list.
        val m = list().firstOrNull { it.id == id } ?: return
        writeMeta(id, m.title, m.folder, m.modified, m.text, search)
    }

    fun delete(id: String) {
        knock(id).delete()
        meta(id).delete()
        thumb(id).delete()
    }

    /**
     * Blank folder names mean no folder and are skipped.
     */
    fun folders(): List<String> =
        list().map { it.folder }.filter { it.isNotBlank() }.distinct().sorted()
}
