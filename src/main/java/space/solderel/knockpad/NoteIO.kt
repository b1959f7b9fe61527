/*
 * Converts a Note to and from a JSON text tagged with format "knockpad" and version 1. Stroke
 * point arrays are stored as Base64 of little-endian 32-bit floats and image bytes as plain
 * Base64, so toJson and fromJson must keep these two encodings matched. fromJson rejects text
 * without the format tag, drops strokes shorter than three floats and images whose bytes do not
 * decode to a bitmap, and fills other missing fields with defaults.
 */
package space.solderel.knockpad

import android.graphics.BitmapFactory
import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject

object NoteIO {
    private fun f2b(a: FloatArray): String {
        // Each float takes four bytes, so 6 floats need a 24-byte buffer. The float view writes
        // through to that buffer's backing array in the byte order set here.
        val buf = ByteBuffer.allocate(a.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        buf.asFloatBuffer().put(a)
        return Base64.encodeToString(buf.array(), Base64.NO_WRAP)
    }

    private fun b2f(s: String): FloatArray {
        val b = Base64.decode(s, Base64.DEFAULT)
        val fb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        // Trailing bytes beyond a multiple of four are dropped, so 10 decoded bytes yield two
        // floats.
        val out = FloatArray(fb.remaining())
        fb.get(out)
        return out
    }

    fun toJson(n: Note): String {
        val root = JSONObject()
        root.put("format", "knockpad").put("version", 1)
        root.put("id", n.id).put("title", n.title)
        root.put("folder", n.folder)
        root.put("created", n.created).put("modified", n.modified)
        root.put("background", n.background).put("paper", n.paper)
        root.put("text", n.text).put("search", n.search)
        val strokes = JSONArray()
        n.strokes.forEach { st ->
            strokes.put(
                JSONObject().put("t", st.tool).put("c", st.color).put("p", f2b(st.pts))
            )
        }
        root.put("strokes", strokes)
        val imgs = JSONArray()
        n.images.forEach {
            imgs.put(
                JSONObject().put("x", it.x).put("y", it.y).put("w", it.w).put("h", it.h)
                    .put("d", Base64.encodeToString(it.data, Base64.NO_WRAP))
            )
        }
        root.put("images", imgs)
        return root.toString()
    }

    fun fromJson(str: String): Note {
        val root = JSONObject(str)
        // This check runs before anything else is read, so unrelated JSON fails at once with
        // IllegalArgumentException.
        require(root.optString("format") == "knockpad") { "Not a KnockPad file" }
        val strokes = ArrayList<Stroke>()
        val sArr = root.optJSONArray("strokes") ?: JSONArray()
        for (i in 0 until sArr.length()) {
            val o = sArr.getJSONObject(i)
            // A stroke without "p" throws here and fails the whole load, not just that stroke.
            val pts = b2f(o.getString("p"))
            // Strokes with fewer than three floats are skipped silently rather than failing the
            // load.
            if (pts.size >= 3) strokes.add(Stroke(o.getInt("t"), o.getInt("c"), pts))
        }
        val images = ArrayList<ImageItem>()
        val iArr = root.optJSONArray("images") ?: JSONArray()
        for (i in 0 until iArr.length()) {
            val o = iArr.getJSONObject(i)
            val data = Base64.decode(o.getString("d"), Base64.DEFAULT)
            // Bytes that are not a decodable image skip only that image. The raw bytes are kept
            // next to the bitmap so toJson can write them back unchanged.
            val bmp = BitmapFactory.decodeByteArray(data, 0, data.size) ?: continue
            images.add(
                ImageItem(
                    bmp, data,
                    o.getDouble("x").toFloat(), o.getDouble("y").toFloat(),
                    o.getDouble("w").toFloat(), o.getDouble("h").toFloat()
                )
            )
        }
        // Only id is required. Missing timestamps default to the load time, and the other fields
        // default to fixed values.
        return Note(
            id = root.getString("id"),
            title = root.optString("title", "Untitled"),
            folder = root.optString("folder", ""),
            created = root.optLong("created", System.currentTimeMillis()),
            modified = root.optLong("modified", System.currentTimeMillis()),
            background = root.optInt("background", 0),
            paper = root.optInt("paper", 0),
            text = root.optString("text", ""),
            search = root.optString("search", ""),
            strokes = strokes,
            images = images
        )
    }
}
