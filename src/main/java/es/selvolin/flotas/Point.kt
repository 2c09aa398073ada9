package es.selvolin.flotas

import org.json.JSONException
import org.json.JSONObject

/**
 * NaN coordinates fail the range checks, and time shares the millisecond clock of now.
 */
data class Point(val lat: Double, val lon: Double, val accuracy: Double, val time: Long) {
    // Accepts fixes from up to 5 s ahead of to 30 s behind `now`.
    fun valid(now: Long) = lat in -90.0..90.0 && lon in -180.0..180.0 && accuracy.isFinite() && accuracy >= 0 &&
        now - time in -5_000..30_000

    /**
     * The fix time is written under the key "gps", and the packet is returned for chaining.
     */
    @Throws(JSONException::class)
    fun put(packet: JSONObject) = packet.put("lat", lat).put("lon", lon)
        .put("accuracy", accuracy).put("gps", time)
}
