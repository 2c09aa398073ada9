/*
 * Coordinates one shared session between driver and dispatch phones. It keeps the shift loaded
 * from FleetBook and starts or stops TrackingService. It opens a MobileRelay to the linked
 * contacts only while the screen is visible or a shift is active. Dispatch sends a query carrying
 * a challenge, and the driver echoes that challenge back in state and position payloads, which
 * dispatch checks through FleetPeer and acknowledges. Relay callbacks and the one-second tick run
 * on the main looper, and most state changes end in render, which publishes a FleetScreen to the
 * screen flow.
 */
package es.selvolin.flotas

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from get, which stores the application
 * context rather than the caller's context.
 */
class FleetRuntime private constructor(private val app: Context) {

    companion object {
        @Volatile private var instance: FleetRuntime? = null

        /**
         * Double-checked locking on the volatile instance, so concurrent first calls still create
         * a single runtime.
         */
        fun get(context: Context): FleetRuntime = instance ?: synchronized(this) {
            instance ?: FleetRuntime(context.applicationContext).also { instance = it }
        }
    }

    private val book = FleetBook(AndroidFleetVault(app))
    private val main = Handler(Looper.getMainLooper())
    /**
     * A shift saved as ACTIVE is turned OFF at the current time, so a process restart never
     * resumes location sharing by itself.
     */
    @Volatile var shift: Shift = book.shift.let { saved ->
        if (saved.mode == Mode.ACTIVE) saved.change(Mode.OFF, System.currentTimeMillis()) else saved
    }
        private set
    private val peers = mutableMapOf<String, FleetPeer>()
    /**
     * Maps a contact id to the nonce this device put in its queries; FleetPeer is built with it to
     * check the replies.
     */
    private val challenges = mutableMapOf<String, String>()
    /**
     * Maps a contact id to the nonce received in that contact's query; state and position payloads
     * cannot be sent until one exists.
     */
    private val remoteChallenges = mutableMapOf<String, String>()
    /**
     * Maps a position payload id to the contact it went to until that contact acknowledges it;
     * insertion order lets trimming drop the oldest first.
     */
    private val pendingPoints = linkedMapOf<String, String>()
    /**
     * Maps a contact id to the elapsedRealtime of its last position acknowledgment; render counts
     * only recent ones.
     */
    private val acknowledgments = mutableMapOf<String, Long>()
    private val lastSent = mutableMapOf<String, Long>()
    private var relay: MobileRelay? = null
    /**
     * Bumped on every connect and release; callbacks compare it with the value they captured, so
     * events from a discarded relay are ignored.
     */
    private var epoch = 0
    /**
     * Latest count from the relay's second callback; zero blocks sendPending.
     */
    private var ready = 0
    private var lastQuery = 0L
    private var visible = false
    private var recipients: Set<String> = emptySet()
    private var point: Point? = null
    private var contacts = book.contacts()
    private var note = ""
    val screen = MutableStateFlow(FleetScreen())
    val response: String get() = book.response

    init {
        // Persistir la migración si se cerró durante un servicio en curso.
        if (book.shift != shift) book.setShift(shift)
        render()
    }

    /**
     * Becoming visible may open the relay; release then closes it only when neither visibility nor
     * an active shift still needs it.
     */
    fun visible(value: Boolean) {
        visible = value
        if (value) connect()
        release()
    }

    fun profile(role: Role, name: String) {
        book.profile(role, name)
        render()
    }

    fun invitation(): String = book.invitation()

    /**
     * Linking is refused during an active shift, and changed() then resyncs everything that
     * depends on the contact list.
     */
    fun accept(raw: String): String? {
        if (shift.mode == Mode.ACTIVE) throw IllegalArgumentException("Finaliza el servicio antes de vincular otro móvil.")
        val response = book.accept(raw)
        changed()
        return response
    }

    fun unlink(contact: MobileContact) {
        if (shift.mode == Mode.ACTIVE) throw IllegalArgumentException("Finaliza el servicio antes de desvincular.")
        book.unlink(contact); changed()
    }

    /**
     * Reloads contacts, drops per-contact state for unlinked ids, and re-evaluates whether the
     * relay should run before querying and rendering.
     */
    private fun changed() {
        contacts = book.contacts()
        val known = contacts.map { it.id }.toSet()
        peers.keys.retainAll(known); challenges.keys.retainAll(known); remoteChallenges.keys.retainAll(known)
        relay?.update(contacts); connect(); release(); query(); render()
    }

    /**
     * Only a driver with at least one linked contact may start; a second call while ACTIVE does
     * nothing.
     */
    fun begin(context: Context) {
        if (book.role != Role.DRIVER || contacts.isEmpty()) throw IllegalArgumentException("Vincula un móvil de Tráfico antes de iniciar.")
        if (shift.mode == Mode.ACTIVE) return
        val started = shift.change(Mode.ACTIVE, System.currentTimeMillis()).also { book.setShift(it) }
        // Recipients is a snapshot of the contacts at start, and only these receive positions
        // during this shift.
        recipients = contacts.map { it.id }.toSet(); shift = started; point = null; pendingPoints.clear(); acknowledgments.clear()
        note = "Buscando una posición del GPS."
        try {
            // The revision lets position() ignore samples from a service started for an earlier
            // shift.
            context.startForegroundService(Intent(app, TrackingService::class.java).putExtra("revision", started.revision))
        } catch (_: RuntimeException) {
            // The shift is already ACTIVE here, so stop(OFF) passes its guard and undoes the start
            // before error sets the message.
            stop(Mode.OFF); error("Android impidió iniciar la ubicación. Revisa los permisos.")
        }
        connect(); contacts.filter { it.id in recipients }.forEach(::sendState); render()
    }

    fun stop(mode: Mode) {
        // Only drivers stop, ACTIVE is never a target, repeating the current mode is a no-op, and
        // REST is reachable only from ACTIVE.
        if (book.role != Role.DRIVER || mode == Mode.ACTIVE || shift.mode == mode || (mode == Mode.REST && shift.mode != Mode.ACTIVE)) return
        shift = shift.change(mode, System.currentTimeMillis()); point = null; pendingPoints.clear(); acknowledgments.clear(); recipients = emptySet()
        app.stopService(Intent(app, TrackingService::class.java))
        note = if (mode == Mode.REST) "Ubicación detenida durante el descanso." else "Ubicación de servicio desactivada."
        // A failed save changes only the note; the in-memory shift has already moved to the new
        // mode.
        try { book.setShift(shift) } catch (_: Exception) { note = "Ubicación detenida. No se pudo guardar el estado en el móvil." }
        // Every contact gets the new state, not only the shift's recipients.
        contacts.forEach(::sendState); release(); render()
    }

    fun position(revision: Long, sample: Point) {
        // A sample must match the active revision and be strictly newer than the last point, so a
        // second sample with the same time is dropped.
        if (shift.mode != Mode.ACTIVE || shift.revision != revision || !sample.valid(System.currentTimeMillis()) || sample.time <= (point?.time ?: 0L)) return
        point = sample; note = "Enviando la posición a Tráfico."
        contacts.filter { it.id in recipients }.forEach { sendPoint(it, sample) }
        render()
    }

    /**
     * Clearing acknowledgments makes render show the GPS error instead of a stale delivery count.
     */
    fun gpsUnavailable() { point = null; acknowledgments.clear(); error("Ubicación desactivada en Android.") }

    fun error(message: String) { note = message; render() }

    fun message(contact: MobileContact, text: String) {
        // Length is checked after trimming, so text made only of spaces fails.
        val clean = text.trim(); require(clean.length in 1..500) { "Escribe un mensaje de hasta 500 caracteres." }
        require(contact in contacts) { "El móvil ya no está vinculado." }
        book.addMessage(contact.id, Message(identifier(), clean, System.currentTimeMillis(), true, false))
        connect(); sendPending(); render()
    }

    /**
     * Does nothing if a relay already exists, if there are no contacts, or if the screen is hidden
     * and no shift is active.
     */
    private fun connect() {
        if (relay != null || contacts.isEmpty() || (!visible && shift.mode != Mode.ACTIVE)) return
        val generation = ++epoch; peers.clear(); challenges.clear(); remoteChallenges.clear()
        relay = MobileRelay(book.secret, contacts, { contact, message ->
            main.post {
                if (generation != epoch || contact !in contacts) return@post
                receive(contact, message)
            }
        }, { count, _ -> main.post {
            if (generation != epoch) return@post
            // Only a rising count triggers resync: dispatch re-queries, the send throttle is
            // cleared, and a driver repeats its state.
            val previous = ready; ready = count
            if (count > previous) {
                query(); lastSent.clear(); sendPending()
                if (book.role == Role.DRIVER) contacts.forEach(::sendState)
            }
            render()
        }}).also { it.start() }
        // Starts the tick loop; it stops itself once relay is null, and release also removes it.
        main.post(tick)
    }

    private fun release() {
        // Keeps the relay while it is still needed; otherwise it is detached at once.
        if (contacts.isNotEmpty() && (visible || shift.mode == Mode.ACTIVE)) return
        val stopping = relay ?: return
        epoch++; relay = null; ready = 0; peers.clear(); challenges.clear(); remoteChallenges.clear(); lastSent.clear()
        main.removeCallbacks(tick)
        // Closing is deferred by 750 ms, and the epoch bump above makes any callback from it in
        // the meantime a no-op.
        main.postDelayed({ stopping.close() }, 750)
    }

    private val tick = object : Runnable {
        override fun run() {
            if (relay == null) return
            val nowElapsed = SystemClock.elapsedRealtime()
            // Dispatch re-queries at most every 8 s: with the last query at 10_000 ms elapsed, the
            // next one goes out at a tick at or after 18_000.
            if (book.role == Role.DISPATCH && nowElapsed - lastQuery >= 8_000) query()
            sendPending(); render(); main.postDelayed(this, 1_000)
        }
    }
    /**
     * Every payload gets a fresh random hex id, which acknowledgments refer back to.
     */
    private fun payload(type: String) = JSONObject().put("v", 1).put("type", type).put("sent", System.currentTimeMillis()).put("id", identifier())
    private fun identifier() = MobileCrypto.hex(MobileCrypto.random())
    /**
     * The same challenge is reused for a contact until connect, release or unlinking clears it.
     */
    private fun challenge(contact: MobileContact) = challenges.getOrPut(contact.id) { identifier() }

    private fun query() {
        if (book.role != Role.DISPATCH) return
        lastQuery = SystemClock.elapsedRealtime()
        contacts.forEach { contact -> relay?.send(contact, payload("query").put("challenge", challenge(contact))) }
    }

    private fun sendState(contact: MobileContact) {
        if (book.role != Role.DRIVER) return
        val nonce = remoteChallenges[contact.id] ?: return
        val snapshot = shift
        // While active, a contact outside the recipients is told OFF rather than ACTIVE.
        val mode = if (snapshot.mode == Mode.ACTIVE && contact.id !in recipients) Mode.OFF else snapshot.mode
        // The trailing lambda reports whether shift still equals the snapshot taken when the
        // payload was built.
        relay?.send(contact, payload("state").put("challenge", nonce).put("mode", mode.code).put("revision", snapshot.revision)) {
            shift == snapshot
        }
    }

    private fun sendPoint(contact: MobileContact, sample: Point) {
        val snapshot = shift
        if (snapshot.mode != Mode.ACTIVE || contact.id !in recipients || !sample.valid(System.currentTimeMillis())) return
        val nonce = remoteChallenges[contact.id] ?: return
        val envelope = sample.put(payload("position")
            .put("challenge", nonce).put("revision", snapshot.revision))
        pendingPoints[envelope.getString("id")] = contact.id
        // Caps outstanding positions at 48; adding a 49th evicts the oldest id, and a late
        // acknowledgment for it is then ignored.
        while (pendingPoints.size > 48) pendingPoints.remove(pendingPoints.keys.first())
        relay?.send(contact, envelope) { shift == snapshot }
    }

    private fun sendPending() {
        if (ready == 0) return
        val now = SystemClock.elapsedRealtime(); val clock = System.currentTimeMillis()
        contacts.forEach { contact ->
            val message = book.messages(contact.id).firstOrNull {
                // Picks the oldest-listed outgoing message not yet received whose age is between
                // zero and MESSAGE_LIFETIME, so future-dated entries are skipped.
                val age = clock - it.time; it.outgoing && !it.received && age in 0..MESSAGE_LIFETIME
            } ?: return@forEach
            val last = lastSent[contact.id]
            // At most one send per contact every 7 s: after a send at 10_000 ms elapsed, the next
            // is allowed from 17_000.
            if (last != null && now - last < 7_000) return@forEach
            lastSent[contact.id] = now
            relay?.send(contact, payload("message").put("message", message.id).put("created", message.time).put("text", message.text))
        }
    }

    /**
     * Any missing field or failing call inside the when ends in the empty catch, and render still
     * runs afterwards.
     */
    private fun receive(contact: MobileContact, message: JSONObject) {
        try {
            when (message.optString("type")) {
                "query" -> if (book.role == Role.DRIVER) {
                    // The result of MobileCrypto.bytes is unused; if it throws, the query is
                    // dropped before the nonce is stored.
                    val nonce = message.getString("challenge"); MobileCrypto.bytes(nonce)
                    remoteChallenges[contact.id] = nonce; sendState(contact); point?.let { sendPoint(contact, it) }
                }
                "state" -> if (book.role == Role.DISPATCH) {
                    val peer = peers.getOrPut(contact.id) { FleetPeer(challenge(contact)) }
                    peer.accept(message, System.currentTimeMillis(), SystemClock.elapsedRealtime())
                }
                "position" -> if (book.role == Role.DISPATCH) {
                    val peer = peers.getOrPut(contact.id) { FleetPeer(challenge(contact)) }
                    // Only a message that FleetPeer accepts gets a position_ack, which echoes the
                    // payload id and revision.
                    if (peer.accept(message, System.currentTimeMillis(), SystemClock.elapsedRealtime())) {
                        relay?.send(contact, payload("position_ack").put("for", message.getString("id"))
                            .put("revision", message.getLong("revision")))
                    }
                }
                "position_ack" -> if (shift.mode == Mode.ACTIVE && message.optLong("revision") == shift.revision) {
                    val pending = message.getString("for")
                    if (pendingPoints[pending] == contact.id) {
                        pendingPoints.remove(pending); acknowledgments[contact.id] = SystemClock.elapsedRealtime()
                    }
                }
                "message" -> {
                    val created = message.getLong("created"); val identifier = message.getString("message")
                    val text = message.getString("text"); MobileCrypto.bytes(identifier)
                    // Mensajes vacíos, demasiado largos o fuera de plazo se descartan sin refrescar la pantalla.
                    if (text.isBlank() || text.length > 500) return
                    val age = System.currentTimeMillis() - created
                    // Allows senders whose clocks run up to 10 s ahead: a message created 5_000 ms
                    // in the future has age -5_000 and passes.
                    if (age !in -10_000..MESSAGE_LIFETIME) return
                    val accepted = book.addMessage(contact.id, Message(identifier, text, created, false, true))
                    // The acknowledgment goes out whether or not the book accepted the message; a
                    // notification follows only when it was accepted and the screen is hidden.
                    relay?.send(contact, payload("message_ack").put("message", identifier))
                    if (accepted && !visible) notifyMessage()
                }
                "message_ack" -> { val identifier = message.getString("message")
                    // A successful acknowledgment lifts the throttle so the next pending message
                    // to that contact is sent at once.
                    if (book.acknowledge(contact.id, identifier)) { lastSent.remove(contact.id); sendPending() } }
            }
        } catch (_: Exception) { }
        render()
    }

    private fun notifyMessage() {
        // On API 33 and later, nothing is shown without the notification permission.
        if (Build.VERSION.SDK_INT >= 33 && app.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val manager = app.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel("transport-messages", "Mensajes de transporte", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(app, 99, Intent(app, MainActivity::class.java).putExtra("messages", true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The fixed id 173 makes each new message notification replace the previous one.
        manager.notify(173, Notification.Builder(app, "transport-messages").setSmallIcon(R.drawable.ic_flotas)
            .setContentTitle("Mensaje nuevo de SELVOLIN FLOTAS").setContentText("Consúltalo cuando estés detenido.")
            .setContentIntent(open).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build())
    }

    private fun render() {
        val clock = System.currentTimeMillis(); val elapsed = SystemClock.elapsedRealtime()
        // An acknowledgment counts for 20 s: one received at 100_000 ms elapsed is counted until
        // 119_999.
        val served = acknowledgments.values.count { elapsed - it in 0..19_999 }
        val status = if (shift.mode == Mode.ACTIVE && served > 0) "Ubicación recibida por $served móvil(es) de Tráfico." else note
        screen.value = FleetScreen(book.role, book.name, shift.mode, ready, contacts.map { contact ->
            val peer = peers[contact.id]; ContactView(contact, peer?.mode, peer?.current(clock, elapsed), book.messages(contact.id))
        }, status)
    }
}
