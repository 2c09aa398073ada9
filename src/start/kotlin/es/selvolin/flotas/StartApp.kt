package es.selvolin.flotas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import es.selvolin.flotas.stubs.AndroidKeyStoreStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start under Robolectric: registers the keystore stand-in, launches MainActivity from the
 * launcher, saves target/screen.png and prints the texts on screen. Run it as the README says.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        AndroidKeyStoreStub.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla guardada en target/screen.png")
        fun texts(view: View): List<String> = (view as? android.widget.TextView)?.takeIf { it.isShown }
            ?.let { listOf((it.text.ifEmpty { it.hint ?: "" }).toString()) }
            ?: (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()
        texts(root).filter { it.isNotBlank() }.forEach(::println)
    }
}
