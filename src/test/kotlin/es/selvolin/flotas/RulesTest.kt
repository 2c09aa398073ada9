/*
 * Checks, under Robolectric, the rules that linking, chat history, live packets, event encryption
 * and shifts rely on, each test building fresh phones or a fresh runtime and asserting exact
 * outcomes. Refusals are compared by their user-facing Spanish text through refusal, and forged
 * inputs change one field of a genuine code or event, so each assertion isolates one rule. Steps
 * within a test often depend on earlier ones, such as linking before the duplicate check or
 * failing the vault before acknowledging.
 */
package es.selvolin.flotas

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules and refusals that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Gives null when the job finishes and the message when it throws IllegalArgumentException;
     * any other exception still fails the test.
     */
    private fun refusal(job: () -> Unit) = try { job(); null } catch (e: IllegalArgumentException) { e.message }
    /**
     * Parses the receiver, overwrites one key and serialises it again, so a genuine code differs
     * from the original in that single field.
     */
    private fun String.with(key: String, value: Any) = JSONObject(this).put(key, value).toString()

    @Test fun bookRefusesBadCodesWithTheirMessage() {
        val driver = phone(Role.DRIVER); val dispatch = phone(Role.DISPATCH)
        val invite = dispatch.invitation(1_000_000)
        val expires = JSONObject(invite).getLong("expires")
        assertEquals("El código es demasiado largo o está vacío.", refusal { driver.accept("x".repeat(2049)) })
        assertEquals("Usa un código de SELVOLIN FLOTAS.", refusal { driver.accept(invite.with("v", 2), 1_000_000) })
        assertEquals("El vínculo debe ser entre un conductor y Tráfico.", refusal { driver.accept(phone(Role.DRIVER).invitation()) })
        // One millisecond past expires is refused, and so is a time 610,001 ms before it, so
        // accepting too early also counts as expired.
        assertEquals("El código ha caducado. Genera otro.", refusal { driver.accept(invite, expires + 1) })
        assertEquals("El código ha caducado. Genera otro.", refusal { driver.accept(invite, expires - 610_001) })
        // Relabelling the phone's own invitation as dispatch gets it past the role check, leaving
        // only the same-phone rule to refuse it.
        assertEquals("Este código pertenece al propio teléfono.", refusal { driver.accept(driver.invitation().with("role", "dispatch")) })
        assertEquals("Código de vinculación desconocido.", refusal { driver.accept(invite.with("type", "hola"), 1_000_000) })
        // This real link must come before the next check, which reuses its id to expect the
        // already-linked refusal.
        driver.accept(invite, 1_000_000)
        val id = JSONObject(invite).getString("id")
        assertEquals("Este código ya está vinculado.", refusal { driver.accept(phone(Role.DISPATCH).invitation().with("id", id)) })
        val reply = phone(Role.DISPATCH).let { other -> phone(Role.DRIVER).accept(other.invitation())!! }
        assertEquals("La respuesta no corresponde a la invitación de este móvil.", refusal { dispatch.accept(reply) })
    }

    @Test fun relinkUnderNewIdDropsOldChat() {
        val driver = phone(Role.DRIVER); val dispatch = phone(Role.DISPATCH)
        driver.accept(dispatch.invitation())
        val old = driver.contacts().single().id
        driver.addMessage(old, Message("a".repeat(64), "Hola", 1, false, true))
        // A second invitation from the same dispatcher is expected to replace the contact, leaving
        // one contact and no messages under the old id.
        driver.accept(dispatch.invitation())
        assertTrue(driver.messages(old).isEmpty())
        assertEquals(1, driver.contacts().size)
    }

    @Test fun bookKeepsMessagesOnceCappedAndRestoresThemWhenSavingFails() {
        val vault = MemoryVault(); val book = phone(Role.DRIVER, vault = vault)
        val first = Message("m0", "Hola", 1, true, false)
        assertTrue(book.addMessage("c", first))
        // The same id in the same direction is a duplicate even with new text, while the same id
        // incoming, or a new id, is stored.
        assertFalse(book.addMessage("c", first.copy(text = "Otra")))
        assertTrue(book.addMessage("c", first.copy(outgoing = false)))
        assertTrue(book.addMessage("c", first.copy(id = "in", outgoing = false)))
        assertFalse(book.acknowledge("c", "in"))
        assertTrue(book.acknowledge("c", "m0"))
        assertFalse(book.acknowledge("c", "m0"))
        (1..60).forEach { book.addMessage("c", Message("m$it", "Hola", 1, true, false)) }
        // Three earlier entries plus sixty more leave exactly m1 to m60, so history is capped at
        // sixty with the oldest dropped.
        assertEquals((1..60).map { "m$it" }, book.messages("c").map { it.id })
        vault.fail = true
        // With the vault failing, acknowledge throws and m60 must still read as not received, so
        // the in-memory change is undone.
        assertTrue(runCatching { book.acknowledge("c", "m60") }.isFailure)
        assertFalse(book.messages("c").last().received)
    }

    @Test fun peerAcceptsOnlyFreshOrderedPackets() {
        val now = 1_000_000L
        fun packet(type: String, revision: Long, sent: Long = now) = JSONObject().put("challenge", "c").put("type", type)
            .put("sent", sent).put("revision", revision).put("mode", "active")
        fun position(revision: Long, gps: Long) = Point(40.0, -3.0, 5.0, gps).put(packet("position", revision))
        val peer = FleetPeer("c")
        // A wrong challenge, a send time 10,001 ms ahead and one 45,001 ms old are each refused
        // before any packet is accepted.
        assertFalse(peer.accept(packet("state", 10).put("challenge", "d"), now, 0))
        assertFalse(peer.accept(packet("state", 10, now + 10_001), now, 0))
        assertFalse(peer.accept(packet("state", 10, now - 45_001), now, 0))
        assertTrue(peer.accept(position(10, now), now, 0))
        // Once revision 10 is accepted, a repeat of 10, even with another mode, and the older 9
        // are all refused.
        assertFalse(peer.accept(position(10, now), now, 0))
        assertFalse(peer.accept(packet("state", 10).put("mode", "rest"), now, 0))
        assertFalse(peer.accept(packet("state", 9), now, 0))
        // The point is still current with 19,999 as second argument and gone at 20,000, pinning
        // the boundary between them.
        assertEquals(now, peer.current(now, 19_999)?.time)
        assertNull(peer.current(now, 20_000))
        assertTrue(peer.accept(packet("state", 11).put("mode", "rest"), now, 0))
        assertNull(peer.current(now, 0))
    }

    @Test fun openRefusesTamperedMisaddressedAndStaleEvents() {
        val driver = phone(Role.DRIVER); val dispatch = phone(Role.DISPATCH)
        driver.accept(dispatch.invitation()); dispatch.accept(driver.response)
        val now = 1_700_000_000_000L
        val payload = JSONObject().put("v", 1).put("sent", now).put("text", "Hola")
        val event = MobileCrypto.event(driver.secret, driver.contacts().single(), payload, now)
        val from = dispatch.contacts().single()
        fun open(e: JSONObject, at: Long = now) = runCatching { MobileCrypto.open(dispatch.secret, from, e, at) }.getOrNull()
        fun JSONObject.copy(key: String, value: Any) = JSONObject(toString()).put(key, value)
        assertEquals("Hola", open(event)?.getString("text"))
        val other = event.getString("content").let { (if (it[0] == 'A') "B" else "A") + it.drop(1) }
        assertNull(open(event.copy("content", other)))
        assertNull(open(event.copy("id", MobileCrypto.hex(MobileCrypto.random()))))
        assertNull(open(event.copy("sig", MobileCrypto.hex(MobileCrypto.random(64)))))
        val tags = event.getJSONArray("tags")
        assertNull(open(event.copy("tags", JSONArray().put(tags.get(1)).put(tags.get(0)))))
        val stranger = phone(Role.DISPATCH)
        assertNull(runCatching { MobileCrypto.open(stranger.secret, from, event, now) }.getOrNull())
        // The same event opened 46,000 ms after it was made is refused as stale.
        assertNull(open(event, now + 46_000))
    }

    @Test fun shiftAndPointEdges() {
        val shift = Shift(Mode.ACTIVE, 100)
        // Changing to the same mode returns the same object; for another mode the test expects 101
        // when given 50 and 500 when given 500, so the revision never falls below the old one plus
        // one.
        assertSame(shift, shift.change(Mode.ACTIVE, 500))
        assertEquals(101L, shift.change(Mode.REST, 50).revision)
        assertEquals(500L, shift.change(Mode.OFF, 500).revision)
        val point = Point(90.0, -180.0, 0.0, 1_000_000)
        // A point stamped 1,000,000 is valid from 995,000 to 1,030,000 inclusive and invalid one
        // millisecond outside; extreme latitude, longitude and zero accuracy pass.
        assertEquals(listOf(true, true, false, false), listOf(995_000L, 1_030_000L, 994_999L, 1_030_001L).map(point::valid))
        assertFalse(point.copy(lat = Double.NaN).valid(1_000_000))
        assertFalse(point.copy(accuracy = -1.0).valid(1_000_000))
    }

    @Test fun stopRulesAndOldRevisionPositions() {
        val runtime = freshRuntime(); val app = RuntimeEnvironment.getApplication()
        runtime.profile(Role.DRIVER, "Luis"); runtime.accept(phone(Role.DISPATCH).invitation())
        runtime.stop(Mode.REST)
        assertEquals(Mode.OFF, runtime.shift.mode)
        runtime.begin(app)
        val revision = runtime.shift.revision
        val now = System.currentTimeMillis()
        // A position tagged with the previous revision is ignored, so the note still says it is
        // searching.
        runtime.position(revision - 1, Point(40.0, -3.0, 5.0, now))
        assertEquals("Buscando una posición del GPS.", runtime.screen.value.note)
        runtime.position(revision, Point(40.0, -3.0, 5.0, now))
        assertEquals("Enviando la posición a Tráfico.", runtime.screen.value.note)
        runtime.stop(Mode.REST)
        runtime.unlink(runtime.screen.value.contacts.single().contact)
        runtime.profile(Role.DISPATCH, "Central")
        // After unlinking and switching to dispatch, stopping with OFF is expected to end in REST.
        runtime.stop(Mode.OFF)
        assertEquals(Mode.REST, runtime.shift.mode)
    }
}
