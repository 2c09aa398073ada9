/*
 * Keeps one WebSocket per relay URL, subscribes each to events addressed to this key from the
 * current contacts, and sends and receives payloads through MobileCrypto. Public calls and socket
 * callbacks are all queued as jobs on one scheduled worker thread, so slots, retries, seen and
 * contacts are changed only there. A slot is matched by socket identity, so callbacks from a
 * replaced socket are ignored. Losing a socket schedules a reconnect with backoff. Nothing
 * connects until start, and after close every dispatched job is dropped.
 */
package es.selvolin.flotas

import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject

class MobileRelay(
    private val secret: String,
    initial: List<MobileContact>,
    private val received: (MobileContact, JSONObject) -> Unit,
    private val state: (Int, String) -> Unit,
    private val endpoints: List<String> = DEFAULT_RELAYS,
) {
    /**
     * ready becomes true only on EOSE, and only ready slots are counted in reports or used for
     * sends.
     */
    private data class Slot(val socket: WebSocket, var ready: Boolean = false)
    /**
     * A comma-separated flotas.relays system property replaces the built-in list.
     */
    companion object { val DEFAULT_RELAYS = System.getProperty("flotas.relays")?.split(",") ?: listOf("wss://relay.damus.io", "wss://nos.lol") }
    @Volatile private var closed = false
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * A job is dropped if closed is set before it is queued or before it runs; rejection after
     * shutdown is swallowed.
     */
    private fun dispatch(job: () -> Unit) {
        if (closed) return
        try { worker.execute { if (!closed) job() } } catch (_: RejectedExecutionException) {}
    }
    /**
     * A read timeout of 0 disables it, so dead links are found only through the 15 s pings.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .build()
    private val slots = mutableMapOf<String, Slot>()
    private val retries = mutableMapOf<String, Int>()
    private val seen = linkedSetOf<String>()
    private var contacts = initial

    fun start() = dispatch { endpoints.forEach(::connect) }
    fun update(next: List<MobileContact>) = dispatch {
        contacts = next
        // seen is cleared and every open socket gets a new REQ or CLOSE under the same
        // subscription id.
        seen.clear()
        slots.values.forEach { subscribe(it.socket) }
    }

    private fun report(detail: String = "") = state(slots.values.count { it.ready }, detail)

    private fun subscribe(ws: WebSocket) {
        // An empty contact list sends CLOSE instead of a filter with no authors.
        if (contacts.isEmpty()) {
            ws.send(JSONArray().put("CLOSE").put("selvolin").toString()); return
        }
        val filter = JSONObject()
            .put("kinds", JSONArray().put(MobileCrypto.KIND))
            .put("#p", JSONArray().put(MobileCrypto.pub(secret)))
            .put("authors", JSONArray(contacts.map { it.pub }))
            .put("since", System.currentTimeMillis() / 1000 - 5)
            .put("limit", 0)
        // The filter only admits events from 5 s before this call onward.
        ws.send(JSONArray().put("REQ").put("selvolin").put(filter).toString())
    }

    private fun connect(url: String) {
        if (closed) return
        val ws = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = dispatch {
                // A socket already replaced by a reconnect for this url is not subscribed.
                if (slots[url]?.socket === webSocket) subscribe(webSocket)
            }

            override fun onMessage(webSocket: WebSocket, text: String) = dispatch {
                // Messages over 12288 characters, or from stale sockets, are ignored.
                if (slots[url]?.socket !== webSocket || text.length > 12288) return@dispatch
                try {
                    val msg = JSONArray(text)
                    when (msg.getString(0)) {
                        "EVENT" -> {
                            if (msg.getString(1) != "selvolin") return@dispatch
                            val event = msg.getJSONObject(2)
                            val id = event.getString("id")
                            if (id in seen) return@dispatch
                            // The sender's pubkey and the second element of the second tag must
                            // both match one contact.
                            val contact = contacts.firstOrNull {
                                it.pub == event.getString("pubkey") &&
                                    event.getJSONArray("tags").optJSONArray(1)?.optString(1) == MobileCrypto.route(it.id)
                            } ?: return@dispatch
                            // If open throws, the id is not recorded and nothing is delivered.
                            val payload = MobileCrypto.open(secret, contact, event)
                            // Remember at most 1024 event ids, dropping the oldest first.
                            seen.add(id); while (seen.size > 1024) seen.remove(seen.first())
                            received(contact, payload)
                        }
                        "EOSE" -> {
                            // A finished subscription resets this url's backoff to 1 s.
                            slots[url]?.ready = true; retries[url] = 0; report()
                        }
                        "CLOSED", "AUTH" -> {
                            slots[url]?.ready = false
                            report("Un servicio no permite la conexión; intentando la otra ruta")
                            // lost removes the slot, so later onClosed or onFailure calls for this
                            // socket do nothing.
                            webSocket.cancel(); lost(url, webSocket)
                        }
                        "OK" -> if (!msg.getBoolean(2)) report("Un servicio ha rechazado un envío; esperando confirmación del receptor")
                    }
                } catch (_: Exception) {}
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Runs on the socket's own thread and answers the close at once; only cleanup goes
                // to the worker.
                webSocket.close(code, null)
                dispatch { lost(url, webSocket) }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dispatch { lost(url, webSocket) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dispatch { lost(url, webSocket) }
        })
        // connect runs on the worker, so the slot exists before any queued callback checks it.
        slots[url] = Slot(ws, false)
        // Drop a relay that has not finished its subscription within 12 s.
        worker.schedule({ if (!closed && slots[url]?.socket === ws && slots[url]?.ready != true) { ws.cancel(); lost(url, ws) } }, 12, TimeUnit.SECONDS)
    }

    private fun lost(url: String, ws: WebSocket) {
        // The identity check makes lost run at most once for each socket.
        if (slots[url]?.socket !== ws) return
        slots.remove(url)
        report("Reconectando por Internet…")
        val attempt = retries[url] ?: 0; retries[url] = minOf(4, attempt + 1)
        // Delays are 1, 2, 4, 8, then 10 s: attempt 4 gives 16 s, capped at 10 s.
        worker.schedule({ if (!closed) connect(url) }, minOf(1000L shl attempt, 10_000L), TimeUnit.MILLISECONDS)
    }

    fun send(contact: MobileContact, payload: JSONObject, allowed: () -> Boolean = { true }) = dispatch {
        // Only a contact still in the list with the same id and pub is sent to.
        if (!allowed() || contacts.none { it.id == contact.id && it.pub == contact.pub }) return@dispatch
        // A payload whose sent time is over 15 s old is discarded.
        if (System.currentTimeMillis() - payload.getLong("sent") > 15_000L) return@dispatch
        try {
            val message = JSONArray().put("EVENT").put(MobileCrypto.event(secret, contact, payload)).toString()
            // Sockets with 32768 or more queued bytes are skipped, and allowed is checked again
            // before each send.
            slots.values.filter { it.ready && it.socket.queueSize() < 32_768 }.forEach { if (allowed()) it.socket.send(message) }
        } catch (_: Exception) {
            report("No se pudo cifrar o enviar. Ubicación sin confirmar")
        }
    }

    fun close() {
        if (closed) return; closed = true
        // Teardown is queued directly, because dispatch would drop it once closed is set.
        try { worker.execute { slots.values.forEach { it.socket.cancel() }; slots.clear(); client.connectionPool.evictAll(); client.dispatcher.executorService.shutdown() } } catch (_: RejectedExecutionException) {}
        worker.shutdown()
    }
}
