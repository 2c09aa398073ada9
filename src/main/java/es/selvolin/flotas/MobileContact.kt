/*
 * Contact record stored as JSON. parse checks id and pub through MobileCrypto before building the
 * contact, and keeps at most 32 characters of the name.
 */
package es.selvolin.flotas

import org.json.JSONException
import org.json.JSONObject

data class MobileContact(val id: String, val pub: String, val name: String) {
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject().put("id", id).put("pub", pub).put("name", name)
    companion object {
        @Throws(JSONException::class)
        fun parse(row: JSONObject): MobileContact {
            // The results are discarded, so these calls serve only as checks before the contact is
            // created.
            MobileCrypto.bytes(row.getString("id")); MobileCrypto.validatePub(row.getString("pub"))
            return MobileContact(row.getString("id"), row.getString("pub"), row.getString("name").take(32))
        }
    }
}
