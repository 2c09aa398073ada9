/*
 * Each test opens MainActivity under Robolectric on a fresh FleetRuntime and drives it only
 * through visible texts, labels and field hints, using the Phones helpers. The other phone is a
 * FleetBook in memory that never connects, so codes pass between the two as strings, as a user
 * would paste them. Together the tests cover profile rules, code display, QR scanning, unlinking,
 * the shift's service start, notification actions and reloading the saved book.
 */
package es.selvolin.flotas

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.widget.ImageView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One test a job, through the screen and FleetRuntime as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private lateinit var app: Application
    private lateinit var runtime: FleetRuntime

    /**
     * The runtime is one per process, so each test resets it before touching the screen.
     */
    @Before fun setUp() { runtime = freshRuntime(); app = RuntimeEnvironment.getApplication() }

    /**
     * waitFor { true } idles the main looper once so the first draw has landed.
     */
    private fun open(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { waitFor { true } }

    /** Profile through the screen, then a link with [other] through the paste field. */
    private fun linked(role: Role, other: FleetBook): MainActivity = open().apply {
        click(role.label); type("Nombre", "Ana"); click("Guardar")
        // Pasting the other phone's invite links them and leaves the reply code on screen.
        type("Pega aquí el código", other.invitation()); click("Vincular")
    }

    private fun onShift(other: FleetBook): MainActivity = linked(Role.DRIVER, other).apply {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)
        // Permissions are granted beforehand, so the click starts the shift with no dialog.
        click("Iniciar servicio")
    }

    @Test fun launcherOpensTheScreen() {
        // Opening through the launcher intent also checks that the activity is registered as the
        // launcher entry.
        val screen = open(app.packageManager.getLaunchIntentForPackage(app.packageName))
        assertTrue(screen.texts().containsAll(listOf("Elige tu función y tu nombre.", "Fuera de servicio", "Conexiones: 0")))
        // The linking section stays hidden until a role is saved.
        assertFalse("Crear código" in screen.texts())
    }

    @Test fun profileShowsRoleAndNameAndKeepsRoleWhileLinked() {
        val screen = open()
        screen.click("Tráfico"); screen.type("Nombre", "  "); screen.click("Guardar")
        // A blank name falls back to the role label.
        assertTrue("Tráfico · Tráfico" in screen.texts())
        screen.type("Nombre", "Central"); screen.click("Guardar")
        assertTrue("Tráfico · Central" in screen.texts())
        // Links directly through the runtime, without the screen, so the role change below is
        // refused.
        runtime.accept(phone(Role.DRIVER, "Luis").invitation())
        screen.click("Conductor"); screen.click("Guardar")
        assertTrue("Desvincula los móviles antes de cambiar de función." in screen.texts())
        // The refusal leaves the saved role untouched.
        assertEquals(Role.DISPATCH, runtime.screen.value.role)
    }

    @Test fun linkCodeShowsAsQrAndText() {
        val screen = open(); screen.click("Conductor"); screen.click("Guardar")
        screen.click("Crear código")
        val code = screen.texts().first { it.startsWith("{") }
        assertEquals("invite", JSONObject(code).getString("type"))
        val shown = screen.views().filterIsInstance<ImageView>().single().drawable as BitmapDrawable
        // Comparing against a fresh QrImage.display of the same text proves the QR encodes that
        // code.
        assertTrue(shown.bitmap.sameAs(QrImage.display(code)))
    }

    @Test fun pastedCodesLinkBothWaysAndBadCodesSayWhy() {
        val dispatch = phone(Role.DISPATCH, "Central")
        val screen = linked(Role.DRIVER, dispatch)
        assertTrue("Central" in screen.texts())
        assertEquals(runtime.response, screen.texts().first { it.startsWith("{") })
        // The driver screen shows runtime.response as its reply. Accepting that reply gives no
        // further code, and dispatch now knows the driver as "Ana".
        assertEquals(null, dispatch.accept(runtime.response))
        assertEquals("Ana", dispatch.contacts().single().name)

        val other = phone(Role.DISPATCH, "Norte")
        screen.click("Crear código")
        // The reverse order: the app invites, the other phone accepts and returns a reply, and the
        // reply is pasted back.
        screen.type("Pega aquí el código", other.accept(screen.texts().first { it.startsWith("{") })!!); screen.click("Vincular")
        assertTrue("Norte" in screen.texts())
        screen.type("Pega aquí el código", phone(Role.DRIVER, "Luis").invitation()); screen.click("Vincular")
        // Two drivers cannot link; the refusal's own text is shown.
        assertTrue("El vínculo debe ser entre un conductor y Tráfico." in screen.texts())
        screen.type("Pega aquí el código", "hola"); screen.click("Vincular")
        // Text that is not a code shows the fallback from accept.
        assertTrue("El código no es válido." in screen.texts())
    }

    @Test fun scannedQrLinksAndUnreadablePhotoSaysSo() {
        val screen = open(); screen.click("Conductor"); screen.click("Guardar")
        // Acts as the camera: writes a PNG to the EXTRA_OUTPUT URI through the content resolver,
        // then returns RESULT_OK.
        fun photo(picture: Bitmap) {
            screen.click("Escanear QR")
            val request = shadowOf(screen).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
            val uri = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            app.contentResolver.openOutputStream(uri)!!.use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null)
        }
        photo(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        // Decoding runs in a coroutine, so the test waits instead of asserting at once.
        waitFor { "No se pudo leer el QR. Acércalo a la cámara o pega el código." in screen.texts() }
        photo(QrImage.display(phone(Role.DISPATCH, "Central").invitation()))
        waitFor { "Central" in screen.texts() }
        // The scan file is gone after a successful link.
        assertFalse(screen.scanFile.exists())
    }

    @Test fun unlinkRemovesTheContactButNotDuringAShift() {
        val screen = onShift(phone(Role.DISPATCH, "Central"))
        screen.click("Desvincular")
        // Unlinking is refused while a shift runs, and allowed after Finalizar.
        assertTrue("Finaliza el servicio antes de desvincular." in screen.texts())
        screen.click("Finalizar"); screen.click("Desvincular")
        assertFalse("Central" in screen.texts())
        assertTrue(runtime.screen.value.contacts.isEmpty())
    }

    @Test fun driverShiftSendsGpsFixes() {
        val screen = onShift(phone(Role.DISPATCH, "Central"))
        assertEquals(Mode.ACTIVE, runtime.shift.mode)
        val intent = shadowOf(app).nextStartedService
        // The service is started with the shift's current revision as an extra.
        assertEquals(runtime.shift.revision, intent.getLongExtra("revision", 0))
        Robolectric.buildService(TrackingService::class.java, intent).create().startCommand(0, 1)
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 40.4168; longitude = -3.7038; accuracy = 8f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        // The note changes once a fix has been taken.
        waitFor { "Enviando la posición a Tráfico." in screen.texts() }
        assertTrue("En servicio" in screen.texts())
    }

    @Test fun notificationRestAndScreenEndStopTheShift() {
        val screen = onShift(phone(Role.DISPATCH, "Central"))
        val service = Robolectric.buildService(TrackingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        val actions = shadowOf(service).lastForegroundNotification.actions
        assertEquals(listOf("Descanso", "Finalizar"), actions.map { it.title.toString() })
        // Sending the first notification action, Descanso, puts the shift in REST.
        actions[0].actionIntent.send(); waitFor { runtime.shift.mode == Mode.REST }
        assertTrue(listOf("En descanso", "Ubicación detenida durante el descanso.").all { it in screen.texts() })
        // Resting stops the tracking service.
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        screen.click("Finalizar")
        assertTrue("Fuera de servicio" in screen.texts())
    }

    @Test fun bookSurvivesRestartAndShiftComesBackOff() {
        onShift(phone(Role.DISPATCH, "Central"))
        assertEquals(Mode.ACTIVE, runtime.shift.mode)
        val sealed = app.getSharedPreferences("flotas-book-v1", 0).getString("sealed", "")!!
        // The saved book does not hold the contact's name as plain text.
        assertFalse(sealed.contains("Central"))
        // A new runtime reloads the profile and contact, but the shift that was ACTIVE comes back
        // OFF.
        runtime = freshRuntime()
        val screen = runtime.screen.value
        assertEquals(listOf(Role.DRIVER, "Ana", Mode.OFF), listOf(screen.role, screen.name, screen.mode))
        assertEquals("Central", screen.contacts.single().contact.name)
    }
}
