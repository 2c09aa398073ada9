/*
 * Chat message record that round-trips through JSONObject. json writes all five fields under their
 * own names, and from reads them back. Reading throws JSONException if any field is missing or has
 * the wrong type.
 */
package es.selvolin.flotas

import org.json.JSONException
import org.json.JSONObject

data class Message(val id: String, val text: String, val time: Long, val outgoing: Boolean, val received: Boolean) {
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject().put("id", id).put("text", text).put("time", time)
        .put("outgoing", outgoing).put("received", received)
    companion object {
        @Throws(JSONException::class)
        fun from(row: JSONObject) = Message(row.getString("id"), row.getString("text"), row.getLong("time"),
            row.getBoolean("outgoing"), row.getBoolean("received"))
    }
}
