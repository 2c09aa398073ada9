/*
 * Holds all app state in one JSONObject, which is loaded from the vault and rewritten in full
 * after each change: identity secret, role, name, shift, contacts, a pending invite and
 * per-contact chats. On first run it creates a new identity and saves it at once, so the secret
 * stays the same across restarts. Pairing takes two steps: invitation() stores a pending invite
 * and returns a packet. The peer's accept() of that packet returns an "accept" packet, and this
 * side's accept() checks it against the stored invite.
 */
package es.selvolin.flotas

import org.json.JSONArray
import org.json.JSONObject

const val MESSAGE_LIFETIME = 24L * 60 * 60 * 1000

class FleetBook(private val vault: FleetVault) {
    /**
     * A stored string that is not valid JSON makes the JSONObject constructor throw, and no
     * fallback applies.
     */
    private val data = vault.read()
        ?.let(::JSONObject)
        ?: JSONObject()
            .put("secret", MobileCrypto.identity())
            .put("contacts", JSONArray())
            .put("chats", JSONObject())
            .also { vault.write(it.toString()) }

    val secret: String get() = data.getString("secret")
    val publicKey: String by lazy { MobileCrypto.pub(secret) }
    val role: Role? get() = Role.from(data.optString("role"))
    /**
     * With no stored name, falls back to the role's label, or to an empty string when no role is
     * set.
     */
    val name: String get() = data.optString("name", role?.label.orEmpty())
    /**
     * A missing mode becomes Mode.OFF and a missing revision becomes 0.
     */
    val shift: Shift
        get() = Shift(
            Mode.from(data.optString("mode")) ?: Mode.OFF,
            data.optLong("revision")
        )
    val response: String get() = data.optString("response")

    fun profile(role: Role, name: String) {
        // The role can change only while no contacts are linked, because accept requires each
        // linked peer to have the opposite role.
        require(this.role == null || (this.role == role || contacts().isEmpty()))
        // For example, "  Ana  " becomes "Ana"; a blank name falls back to the role label, and
        // names are cut to 32 characters.
        val alias = name.trim().take(32).ifEmpty { role.label }
        data.put("role", role.code).put("name", alias)
        save()
    }

    fun setShift(shift: Shift) {
        data.put("mode", shift.mode.code).put("revision", shift.revision)
        save()
    }

    fun contacts(): List<MobileContact> {
        val array = data.getJSONArray("contacts")
        return (0 until array.length()).map { MobileContact.parse(array.getJSONObject(it)) }
    }

    fun unlink(contact: MobileContact) {
        val kept = contacts().filterNot { it.id == contact.id }
        data.put("contacts", JSONArray(kept.map { it.json() }))
        data.getJSONObject("chats").remove(contact.id)
        data.remove("invite")
        data.remove("response")
        save()
    }

    fun invitation(now: Long = System.currentTimeMillis()): String {
        val id = MobileCrypto.hex(MobileCrypto.random())
        // Expires 600_000 ms after now; accept allows an expiry up to 610_000 ms ahead, 10 s more
        // than what is issued here.
        val expires = now + 600_000L
        data.put("invite", JSONObject().put("id", id).put("expires", expires))
        save()
        return pairing("invite", id, expires).toString()
    }

    fun accept(
        raw: String,
        now: Long = System.currentTimeMillis()
    ): String? {
        // The length is checked on the untrimmed input, before parsing.
        require(raw.length in 1..2048) { "El código es demasiado largo o está vacío." }
        val packet = JSONObject(raw.trim())
        require(
            packet.optString("app") == "selvolin-flotas" && packet.optInt("v") == 1
        ) { "Usa un código de SELVOLIN FLOTAS." }
        val local = requireNotNull(role)
        val remote = Role.from(packet.optString("role"))
        require(remote != null && remote != local) {
            "El vínculo debe ser entre un conductor y Tráfico."
        }
        val expires = packet.getLong("expires")
        // With now = 1000, only expires values from 1000 to 611000 pass.
        require(
            now <= expires && expires <= now + 610_000L
        ) { "El código ha caducado. Genera otro." }

        val contact = MobileContact.parse(packet)
        require(contact.pub != publicKey) { "Este código pertenece al propio teléfono." }
        val previous = contacts()
        // The same id with a different key is rejected; the same id with the same key may be
        // linked again.
        require(previous.none { it.id == contact.id && it.pub != contact.pub }) {
            "Este código ya está vinculado."
        }

        // For "invite", this phone answers: it drops its own pending invite and returns an accept
        // packet that reuses the inviter's id and expiry, is addressed to the inviter's key and is
        // also kept under "response". For "accept", this phone is the inviter: the packet must
        // match the stored invite and be addressed to this phone, and the method returns null.
        val response = when (packet.optString("type")) {
            "invite" -> {
                data.remove("invite")
                pairing("accept", contact.id, expires).put("to", contact.pub).toString()
                    .also { data.put("response", it) }
            }
            "accept" -> {
                val invite = data.optJSONObject("invite")
                require(
                    invite != null &&
                        invite.optString("id") == contact.id &&
                        invite.optLong("expires") == expires &&
                        packet.optString("to") == publicKey
                ) { "La respuesta no corresponde a la invitación de este móvil." }
                data.remove("invite")
                null
            }
            else -> throw IllegalArgumentException("Código de vinculación desconocido.")
        }
        previous.firstOrNull { it.pub == contact.pub && it.id != contact.id }?.let {
            // Same key linked again under a new id: its old chat is dropped.
            data.getJSONObject("chats").remove(it.id)
        }
        // Any entry with the same key is replaced, so the new contact ends up last.
        val kept = previous.filterNot { it.pub == contact.pub }
            .map { it.json() } + contact.json()
        data.put("contacts", JSONArray(kept))
        save()
        return response
    }

    fun messages(contactId: String): List<Message> {
        val row = data.getJSONObject("chats").optJSONArray(contactId)
            ?: return emptyList()
        return (0 until row.length()).map { Message.from(row.getJSONObject(it)) }
    }

    /**
     * Duplicates are matched on id and direction, so one id may appear once outgoing and once
     * incoming. Only the newest 60 messages are kept: 60 stored plus 1 new drops the oldest.
     */
    fun addMessage(contactId: String, message: Message): Boolean {
        val previous = messages(contactId)
        if (previous.any {
                it.id == message.id && it.outgoing == message.outgoing
            }) return false
        putMessages(contactId, (previous + message).takeLast(60))
        return true
    }

    /**
     * Returns true only when an outgoing message not yet received matches; a repeated ack returns
     * false and saves nothing.
     */
    fun acknowledge(contactId: String, messageId: String): Boolean {
        val previous = messages(contactId)
        val current = previous.any {
            it.id == messageId && it.outgoing && !it.received
        }
        if (!current) return false
        putMessages(
            contactId,
            previous.map {
                if (it.id == messageId && it.outgoing) it.copy(received = true) else it
            }
        )
        return true
    }

    /**
     * If save throws, the chat is set back to its previous array, or removed, so memory matches
     * what is stored; then the error is rethrown.
     */
    private fun putMessages(id: String, messages: List<Message>) {
        val chats = data.getJSONObject("chats")
        val previous = chats.optJSONArray(id)
        chats.put(id, JSONArray(messages.map { it.json() }))
        try {
            save()
        } catch (error: Exception) {
            if (previous == null) chats.remove(id) else chats.put(id, previous)
            throw error
        }
    }

    /**
     * Builds the packet that accept parses; it throws when no role is set.
     */
    private fun pairing(type: String, id: String, expires: Long) =
        JSONObject()
            .put("app", "selvolin-flotas")
            .put("v", 1)
            .put("type", type)
            .put("id", id)
            .put("expires", expires)
            .put("pub", publicKey)
            .put("name", name)
            .put("role", requireNotNull(role).code)

    private fun save() = vault.write(data.toString())
}
