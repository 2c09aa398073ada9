// Stand-in for the two public relay servers that MobileRelay talks to, which can't be reached here.
// A small relay on loopback over WebSocket: REQ stores that connection's filter (kinds, #p,
// authors, since) and answers EOSE, CLOSE drops it, and EVENT answers OK and forwards the event to
// every subscription whose filter matches. Nothing is stored. It runs in-process (start) or alone
// from main with a port, so that two runs of the app can share it.
package es.selvolin.flotas.stubs

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class RelayStub(port: Int = 0) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    private val subscriptions = ConcurrentHashMap<WebSocket, MutableMap<String, JSONObject>>()
    private val started = CountDownLatch(1)

    /** Starts listening and gives the relay's url, e.g. ws://127.0.0.1:41234. */
    fun open(): String {
        isReuseAddr = true; start()
        check(started.await(10, TimeUnit.SECONDS)) { "Relay did not start" }
        return "ws://127.0.0.1:$port"
    }

    override fun onStart() = started.countDown()
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) { subscriptions[conn] = ConcurrentHashMap() }
    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) { subscriptions.remove(conn) }
    override fun onError(conn: WebSocket?, ex: Exception) {}

    override fun onMessage(conn: WebSocket, text: String) {
        val frame = try { JSONArray(text) } catch (_: Exception) { return conn.send(JSONArray().put("NOTICE").put("invalid: not JSON").toString()) }
        when (frame.optString(0)) {
            "REQ" -> {
                // Only the first filter is kept and EOSE follows at once with no stored events,
                // where a real relay takes several filters and replays matching stored events
                // first.
                subscriptions[conn]?.put(frame.getString(1), frame.getJSONObject(2))
                conn.send(JSONArray().put("EOSE").put(frame.getString(1)).toString())
            }
            "CLOSE" -> subscriptions[conn]?.remove(frame.getString(1))
            "EVENT" -> {
                val event = frame.getJSONObject(1)
                // Answers OK as true without checking the event's id or signature, which real
                // relays verify.
                conn.send(JSONArray().put("OK").put(event.optString("id")).put(true).put("").toString())
                subscriptions.forEach { (socket, filters) ->
                    filters.filterValues { matches(it, event) }.keys.forEach {
                        socket.send(JSONArray().put("EVENT").put(it).put(event).toString())
                    }
                }
            }
        }
    }

    private fun matches(filter: JSONObject, event: JSONObject): Boolean {
        fun JSONObject.values(key: String) = optJSONArray(key)?.let { a -> (0 until a.length()).map { a.get(it).toString() } }
        val tags = event.getJSONArray("tags").let { t -> (0 until t.length()).map { t.getJSONArray(it) } }
        // Filters on ids, until, limit and other tags are ignored here.
        return filter.values("kinds")?.contains(event.getInt("kind").toString()) != false &&
            filter.values("authors")?.contains(event.getString("pubkey")) != false &&
            filter.values("#p")?.let { wanted -> tags.any { it.optString(0) == "p" && it.optString(1) in wanted } } != false &&
            filter.optLong("since", Long.MIN_VALUE) <= event.getLong("created_at")
    }

    companion object {
        /** Runs the relay alone: the argument is the port, 7447 when none is given. */
        @JvmStatic fun main(args: Array<String>) {
            val relay = RelayStub(args.firstOrNull()?.toInt() ?: 7447)
            println("Relay listening on ${relay.open()}")
        }
    }
}
