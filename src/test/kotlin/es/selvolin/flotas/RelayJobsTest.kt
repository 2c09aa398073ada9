/*
 * Each test links the app's FleetRuntime with a Peer on the same RelayStub, opens MainActivity,
 * and waits for one relay connection before exchanging JSON envelopes. The Peer plays the other
 * role by hand: it answers queries, sends state and positions, acks positions and messages, and
 * sends messages. Assertions check both the runtime's screen value and the drawn texts. Location
 * and notification permissions are granted in setUp, so starting a shift needs no dialog.
 */
package es.selvolin.flotas

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.widget.ScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The jobs that cross between phones, with the other phone on the same relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class RelayJobsTest {
    private lateinit var app: Application
    private lateinit var runtime: FleetRuntime

    @Before fun setUp() {
        runtime = freshRuntime(); app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup()
        .also { waitFor { runtime.screen.value.connections == 1 } }

    @Test fun dispatchFollowsItsDriver() {
        runtime.profile(Role.DISPATCH, "Central")
        val driver = Peer(Role.DRIVER, "Luis").link(runtime)
        val screen = open().get()
        // Once connected, the app as Tráfico sends a query. The driver's replies must carry back
        // its challenge.
        val challenge = driver.next("query").getString("challenge")
        val now = System.currentTimeMillis()
        driver.send("state") { put("challenge", challenge).put("mode", "active").put("revision", now) }
        // The Point's fields are written into the same envelope next to the challenge and
        // revision.
        val sent = driver.send("position") { Point(40.4168, -3.7038, 8.0, now).put(put("challenge", challenge).put("revision", now)) }
        // The ack's "for" names the position's id.
        assertEquals(sent.getString("id"), driver.next("position_ack").getString("for"))
        val view = runtime.screen.value.contacts.single()
        assertEquals(Mode.ACTIVE to Point(40.4168, -3.7038, 8.0, now), view.mode to view.point)
        // The fix as drawn for Tráfico: five decimals and whole metres of accuracy.
        waitFor { "En servicio · 40.41680, -3.70380 (±8 m)" in screen.texts() }
    }

    @Test fun driverPositionsReachDispatchAndAcksAreCounted() {
        runtime.profile(Role.DRIVER, "Luis")
        val dispatch = Peer(Role.DISPATCH, "Central").link(runtime)
        val screen = open().get()
        screen.click("Iniciar servicio")
        dispatch.send("query") { put("challenge", MobileCrypto.hex(MobileCrypto.random())) }
        // A driver on shift answers a query with state "active".
        assertEquals("active", dispatch.next("state").getString("mode"))
        Robolectric.buildService(TrackingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 40.4168; longitude = -3.7038; accuracy = 8f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        val position = dispatch.next("position")
        assertEquals(40.4168, position.getDouble("lat"), 1e-9)
        // The ack repeats the position's id and revision. The screen then counts how many Tráfico
        // phones have acknowledged it.
        dispatch.send("position_ack") { put("for", position.getString("id")).put("revision", position.getLong("revision")) }
        waitFor { "Ubicación recibida por 1 móvil(es) de Tráfico." in screen.texts() }
    }

    @Test fun messagesGoBothWaysAndNotifyWhenHidden() {
        runtime.profile(Role.DRIVER, "Luis")
        val dispatch = Peer(Role.DISPATCH, "Central").link(runtime)
        val controller = open(); val screen = controller.get()
        screen.type("Mensaje", "Llego en 10 minutos"); screen.click("Enviar")
        val outgoing = dispatch.next("message")
        assertEquals("Llego en 10 minutos", outgoing.getString("text"))
        dispatch.send("message_ack") { put("message", outgoing.getString("message")) }
        // The message_ack marks the outgoing line as received.
        waitFor { "Tú: Llego en 10 minutos ✓ recibido" in screen.texts() }
        // Stopping the controller hides the screen, so the next message is acked and kept, and
        // also shown as a notification.
        screen.click("Iniciar servicio"); controller.pause().stop()
        val id = MobileCrypto.hex(MobileCrypto.random())
        dispatch.send("message") { put("message", id).put("created", System.currentTimeMillis()).put("text", "Descarga en el muelle 3") }
        assertEquals(id, dispatch.next("message_ack").getString("message"))
        assertTrue(runtime.screen.value.contacts.single().messages.any { it.text == "Descarga en el muelle 3" && !it.outgoing })
        // The notification's content intent carries the "messages" extra back to MainActivity.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(173)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertTrue(tap.getBooleanExtra("messages", false))
        val opened = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        waitFor { opened.texts().any { it.endsWith("\nCentral: Descarga en el muelle 3") } }
        val scroll = opened.views().filterIsInstance<ScrollView>().single()
        // Opening from that intent draws the message and scrolls down to the contacts.
        waitFor { scroll.scrollY > 0 }
    }

    @Test fun relayLinkCountsAndComesBackAfterADrop() {
        runtime.profile(Role.DISPATCH, "Central")
        Peer(Role.DRIVER, "Luis").link(runtime)
        val screen = open().get()
        assertTrue("Conexiones: 1" in screen.texts())
        // Closing the relay's side of every connection drops the count to 0. The app then
        // reconnects on its own, back to 1.
        relay.connections.forEach { it.close() }
        waitFor { runtime.screen.value.connections == 0 }
        waitFor { "Conexiones: 1" in screen.texts() }
    }
}
