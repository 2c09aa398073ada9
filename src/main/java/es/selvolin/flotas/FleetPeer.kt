/*
 * Tracks one peer's latest mode and position from JSON packets. accept rejects packets with the
 * wrong challenge, an out-of-range send time or an older revision, then updates mode, point and
 * revision. current returns the point only if mode is ACTIVE and the point is still valid.
 */
package es.selvolin.flotas

import org.json.JSONObject

class FleetPeer(private val challenge: String) {
    var mode: Mode? = null; private set
    private var point: Point? = null
    private var received = 0L
    private var revision = -1L
    /**
     * The point expires 20,000 after receipt on the elapsed clock: if received is 5,000 and
     * elapsed is 25,000, the gap is 20,000 and the result is null.
     */
    fun current(now: Long, elapsed: Long): Point? {
        val valid = point != null && mode == Mode.ACTIVE && elapsed - received in 0..<20_000 &&
            point!!.valid(now)
        return if (valid) point else null
    }
    fun accept(packet: JSONObject, now: Long, elapsed: Long): Boolean {
        // If now is 100,000, a sent value of 60,000 passes, but 50,000 fails.
        if (packet.optString("challenge") != challenge ||
            now - packet.optLong("sent") !in -10_000L..45_000L) return false
        // Revisions never go backwards and may not lie too far in the future.
        val sent = packet.optLong("revision", -1)
        if (sent < 0 || sent < revision || sent > now + 10_000) return false
        // State packets need a known mode, position packets imply ACTIVE, and any other type is
        // rejected.
        val next = if (packet.optString("type") == "state") Mode.from(packet.optString("mode")) ?: return false
        else if (packet.optString("type") == "position") Mode.ACTIVE else return false
        if (sent == revision && mode != next) return false
        if (packet.optString("type") == "position") {
            val sample = Point(packet.optDouble("lat"), packet.optDouble("lon"),
                packet.optDouble("accuracy"), packet.optLong("gps"))
            // On a repeated revision, the GPS time must strictly advance.
            if (!sample.valid(now) || sent == revision && sample.time <= (point?.time ?: -1L)) return false
            point = sample
            received = elapsed
        } else if (sent != revision || next != Mode.ACTIVE) point = null
        mode = next
        revision = sent
        return true
    }
}
