/*
 * Helpers shared by the tests: an in-memory vault and book for the other phone, a Peer that also
 * talks over the relay, a reset for the process-wide FleetRuntime, and view lookups by text or
 * hint. waitFor is how tests wait for anything. It idles the main looper in 20 ms steps while
 * network threads run, and gives up after 10 s by default.
 */
package es.selvolin.flotas

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import es.selvolin.flotas.stubs.AndroidKeyStoreStub
import es.selvolin.flotas.stubs.RelayStub
import org.json.JSONObject
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The other phone's book lives in memory; fail makes the next writes throw. */
class MemoryVault(var value: String? = null, var fail: Boolean = false) : FleetVault {
    override fun read() = value
    /**
     * With fail set, check throws IllegalStateException before the stored value changes.
     */
    override fun write(value: String) { check(!fail) { "Sin espacio" }; this.value = value }
}

/** The other phone's book, with its profile saved. */
fun phone(role: Role, name: String = role.label, vault: FleetVault = MemoryVault()) = FleetBook(vault).apply { profile(role, name) }

/** One relay stand-in on loopback for the whole run; flotas.relays points the app at it. */
val relay: RelayStub by lazy { RelayStub().also { System.setProperty("flotas.relays", it.open()) } }

/**
 * Every linked Peer, so freshRuntime can close them between tests.
 */
private val peers = mutableListOf<Peer>()

/** The other phone: a FleetBook and its own MobileRelay on the same relay stand-in. */
class Peer(role: Role, name: String) {
    val book = phone(role, name)
    private val inbox = LinkedBlockingQueue<JSONObject>()
    // Written from the relay's callback thread and read by waitFor on the test thread.
    @Volatile var ready = 0
    private var link: MobileRelay? = null

    /** Links with the app as an invite and its reply, then connects. */
    fun link(runtime: FleetRuntime) = apply {
        // The runtime accepts the invite, which leaves its reply in runtime.response for the book
        // to accept.
        runtime.accept(book.invitation()); book.accept(runtime.response)
        // Every received payload is queued. The count callback records how many connections are
        // up.
        link = MobileRelay(book.secret, book.contacts(), { _, payload -> inbox.add(payload) }, { count, _ -> ready = count })
            .also { it.start(); peers += this }
        // Returns only once connected, so later sends do not go to a closed link.
        waitFor { ready > 0 }
    }

    // Builds an envelope with v 1, the type, the send time and a random hex id, adds the test's
    // fields, sends it to the only contact, and returns it so tests can read its id.
    fun send(type: String, fill: JSONObject.() -> Unit = {}): JSONObject = JSONObject().put("v", 1).put("type", type)
        .put("sent", System.currentTimeMillis()).put("id", MobileCrypto.hex(MobileCrypto.random())).apply(fill)
        .also { link!!.send(book.contacts().single(), it) }

    fun next(type: String): JSONObject {
        waitFor { inbox.any { it.optString("type") == type } }
        // Removes only the first envelope of that type and leaves the others queued in order.
        return inbox.first { it.optString("type") == type }.also(inbox::remove)
    }

    fun close() = link?.close()
}

/** The runtime is one per process and Robolectric keeps statics: close the old one and start clean. */
fun freshRuntime(): FleetRuntime {
    AndroidKeyStoreStub.install()
    // Reading relay starts it once and sets flotas.relays before any runtime is created.
    relay
    peers.forEach(Peer::close); peers.clear()
    // Closes the old runtime's relay so its connection does not linger, then clears instance so
    // get builds a new runtime that reloads the saved book.
    val field = FleetRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as FleetRuntime?)?.let { old ->
        (FleetRuntime::class.java.getDeclaredField("relay").apply { isAccessible = true }.get(old) as MobileRelay?)?.close()
    }
    field.set(null, null)
    return FleetRuntime.get(RuntimeEnvironment.getApplication())
}

/** Runs the main looper until the condition holds, letting network and worker threads go on. */
fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
    // 50 rounds of 20 ms make one second.
    repeat(seconds * 50) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("Timed out waiting")
}

/**
 * Depth-first, with each parent listed before its children.
 */
fun Activity.views(root: View = window.decorView): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

/**
 * Leaves out fields and hidden views, so only labels a user can see are returned.
 */
fun Activity.texts() = views().filter { it is TextView && it.isShown && it !is EditText }.map { (it as TextView).text.toString() }

fun Activity.view(text: String) = views().filterIsInstance<TextView>().first { it.text.toString() == text }

fun Activity.click(text: String, nth: Int = 0) {
    // nth picks among views with the same text. Idling afterwards lets the handler's redraw land
    // before the next step.
    views().filterIsInstance<TextView>().filter { it.text.toString() == text }[nth].performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun Activity.type(hint: String, value: String, nth: Int = 0) =
    views().filterIsInstance<EditText>().filter { it.hint?.toString() == hint }[nth].setText(value)
