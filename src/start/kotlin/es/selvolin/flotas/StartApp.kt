/*
 * A single Robolectric test drives the real app in real time through the same click and type
 * helpers the tests use. After the optional profile and link steps, it loops every 200 ms. Each
 * pass advances the main looper by the wall time that passed, so UI work keeps pace with the
 * network threads. A driver also gets a GPS fix every 8 s. link pairs two runs through files, so
 * both must share start.link.
 */
package es.selvolin.flotas

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import es.selvolin.flotas.stubs.AndroidKeyStoreStub
import es.selvolin.flotas.stubs.RelayStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.time.Instant

/**
 * The start under Robolectric: registers the keystore stand-in, starts the relay stand-in unless
 * flotas.relays names one, launches MainActivity, saves a screenshot under target/ and prints the
 * texts on screen. With start.role (driver or dispatch), start.name, start.link (a file prefix
 * that two runs share to pass their codes) and start.seconds, it saves a profile, links with the
 * other run and stays that long on the relay: a driver starts a shift with GPS fixes, and each
 * side sends one message. Run it as the README says.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private fun wall() = Instant.now().toEpochMilli()

    @Test fun start() {
        AndroidKeyStoreStub.install()
        // The relay address is set before the activity is built, so the app finds it when it
        // starts.
        if (System.getProperty("flotas.relays") == null) System.setProperty("flotas.relays", RelayStub().open())
        // Robolectric's clock starts near 1970: set it to the wall clock, so two runs agree on times.
        SystemClock.setCurrentTimeMillis(wall())
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the first screen emission be drawn before any clicks.
        shadowOf(Looper.getMainLooper()).idle()
        val role = Role.from(System.getProperty("start.role", ""))
        val name = System.getProperty("start.name", "")
        // With no role, the profile is left unsaved and the run only shows the opening screen.
        role?.let { screen.click(it.label); screen.type("Nombre", name); screen.click("Guardar") }
        System.getProperty("start.link")?.let { link(screen, it) }
        // start.seconds defaults to "0", so end has already passed and the loop is skipped. With
        // 30, end is now + 30000 ms.
        val end = wall() + 1000L * (System.getProperty("start.seconds") ?: "0").toLong()
        if (wall() < end && role == Role.DRIVER) {
            val app = RuntimeEnvironment.getApplication()
            // Granting in advance makes "Iniciar servicio" call begin directly instead of showing
            // a dialog.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS)
            screen.click("Iniciar servicio")
            // Robolectric records started services without running them, so the service is built
            // from the recorded intent.
            shadowOf(app).nextStartedService?.let { Robolectric.buildService(TrackingService::class.java, it).create().startCommand(0, 1) }
        }
        var last = wall(); var fix = 0L; var said = false
        while (wall() < end) {
            Thread.sleep(200)
            val now = wall(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last)); last = now
            // Sends one message once a connection and a contact exist. said keeps it to one.
            if (!said && FleetRuntime.get(screen).screen.value.let { it.connections > 0 && it.contacts.isNotEmpty() }) {
                screen.type("Mensaje", "Hola desde $name"); screen.click("Enviar"); said = true
            }
            if (role == Role.DRIVER && now >= fix) {
                fix = now + 8_000
                shadowOf(screen.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    // The latitude shifts by (now mod 100000) / 1e7, at most 0.01 degrees. For
                    // example, 50000 gives 40.4218, so each fix differs.
                    latitude = 40.4168 + (now % 100_000) / 1e7; longitude = -3.7038; accuracy = 8f
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
            }
        }
        val root = screen.window.decorView
        // Draws the whole decor view into a bitmap at its laid-out size.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        val file = File(if (name.isEmpty()) "target/screen.png" else "target/screen-$name.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla guardada en $file")
        screen.texts().filter { it.isNotBlank() }.forEach(::println)
    }

    /** The first run writes its invite to PREFIX.invite and pastes the reply from PREFIX.reply. */
    private fun link(screen: MainActivity, prefix: String) {
        val invite = File("$prefix.invite"); val reply = File("$prefix.reply")
        // The code is the only on-screen text that starts with "{", since codes are JSON.
        fun code() = screen.texts().first { it.startsWith("{") }
        // Writing to a .tmp file and renaming it means the other run never reads a half-written
        // file.
        fun write(file: File, text: String) = File("$file.tmp").apply { writeText(text); renameTo(file) }
        // Whichever run finds no invite file becomes the inviter, so one run must start first.
        if (!invite.exists()) {
            screen.click("Crear código"); write(invite, code())
            println("Código escrito en $invite; esperando la respuesta en $reply")
            while (!reply.exists()) Thread.sleep(200)
            screen.type("Pega aquí el código", reply.readText()); screen.click("Vincular")
            // Both files are removed so the same prefix can pair another two runs.
            invite.delete(); reply.delete()
        } else {
            // The reply shown after accepting is written back for the waiting inviter.
            screen.type("Pega aquí el código", invite.readText()); screen.click("Vincular"); write(reply, code())
        }
    }
}
