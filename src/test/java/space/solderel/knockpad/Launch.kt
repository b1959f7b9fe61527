/*
 * Runs as a test only to render the app. Robolectric takes MainActivity to a resumed, visible
 * state, its decor view is drawn into a bitmap of the same size, and the bitmap is saved as a PNG
 * at quality 100.
 */
package space.solderel.knockpad

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start command's launcher: starts MainActivity and writes its screen to target/screen.png. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val root = Robolectric.setupActivity(MainActivity::class.java).window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // The target folder must already exist under the working directory, or opening the stream
        // throws and the run fails.
        File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("KnockPad started: its screen is in target/screen.png")
    }
}
