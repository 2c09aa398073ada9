/*
 * Turns JSON payloads into signed, AES-GCM encrypted events for one contact, and checks and
 * decrypts such events back. event and open mirror each other: both derive the same
 * direction-specific key from ECDH and the contact id. Both also hash the same canonical array to
 * get the id that the Schnorr signature covers.
 */
package es.selvolin.flotas

import fr.acinq.secp256k1.Secp256k1
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object MobileCrypto {
  const val KIND = 20078
  private const val DOMAIN = "CERKIA/flotas/1"
  private val rng = SecureRandom()

  fun random(n: Int = 32) = ByteArray(n).also { rng.nextBytes(it) }

  fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 255) }

  /**
   * Accepts only lowercase hex of exactly size bytes, e.g. 64 characters for a key and 128 for a
   * 64-byte signature.
   */
  fun bytes(s: String, size: Int = 32): ByteArray {
    require(s.length == size * 2 && s.matches(Regex("[0-9a-f]+")))
    return s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
  }

  fun hash(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)

  private fun hmac(k: ByteArray, b: ByteArray) =
    Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(k, "HmacSHA256")); doFinal(b) }

  /**
   * Keeping y even lets pub publish only the x coordinate, because validatePub and key rebuild the
   * point with prefix 02.
   */
  fun identity(): String {
    var k = random()
    while (!Secp256k1.secKeyVerify(k)) k = random()
    // Negate the key when its public point has an odd y coordinate
    if ((Secp256k1.pubkeyCreate(k).last().toInt() and 1) != 0) k = Secp256k1.privKeyNegate(k)
    return hex(k)
  }

  /**
   * Bytes 1 to 32 of the uncompressed point are the x coordinate.
   */
  fun pub(secret: String): String = hex(Secp256k1.pubkeyCreate(bytes(secret)).copyOfRange(1, 33))

  fun validatePub(pub: String) { Secp256k1.pubkeyParse(byteArrayOf(2) + bytes(pub)) }

  /**
   * The route does not depend on direction, so both sides compute the same d tag.
   */
  fun route(id: String) = hex(hash("$DOMAIN/$id".toByteArray()))

  /**
   * One HKDF-SHA256 round: extract with the id as salt, then expand with a direction label and
   * counter 1. Swapping from and to gives the other direction's key.
   */
  private fun key(secret: String, peer: String, id: String, from: String, to: String): ByteArray {
    val shared = Secp256k1.ecdh(bytes(secret), byteArrayOf(2) + bytes(peer))
    val prk = hmac(bytes(id), shared)
    return hmac(prk, "$DOMAIN/$from/$to".toByteArray() + byteArrayOf(1))
  }

  private fun aad(id: String, from: String, to: String) = "$DOMAIN/$id/$from/$to".toByteArray()

  private fun canonical(from: String, to: String, id: String, time: Long, content: String): ByteArray {
    // Limiting content to the Base64 alphabet means it needs no JSON escaping inside the quotes.
    require(content.matches(Regex("[A-Za-z0-9+/]*={0,2}")))
    val route = route(id)
    val json = "[0,\"$from\",$time,$KIND,[[\"p\",\"$to\"],[\"d\",\"$route\"]],\"$content\"]"
    return json.toByteArray()
  }

  fun event(secret: String, contact: MobileContact, payload: JSONObject, now: Long = System.currentTimeMillis()): JSONObject {
    val from = pub(secret)
    val nonce = random(12)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key(secret, contact.pub, contact.id, from, contact.pub), "AES"), GCMParameterSpec(128, nonce))
    cipher.updateAAD(aad(contact.id, from, contact.pub))
    // Content is Base64 of the 12-byte nonce followed by the ciphertext and its 16-byte tag.
    val encrypted = Base64.getEncoder().encodeToString(nonce + cipher.doFinal(payload.toString().toByteArray()))
    val tags = JSONArray().put(JSONArray().put("p").put(contact.pub)).put(JSONArray().put("d").put(route(contact.id)))
    // Milliseconds become whole seconds, e.g. 1_700_000_123_999 gives 1_700_000_123.
    val created = now / 1000
    val id = hash(canonical(from, contact.pub, contact.id, created, encrypted))
    return JSONObject()
      .put("id", hex(id))
      .put("pubkey", from)
      .put("created_at", created)
      .put("kind", KIND)
      .put("tags", tags)
      .put("content", encrypted)
      .put("sig", hex(Secp256k1.signSchnorr(id, bytes(secret), random())))
  }

  fun open(secret: String, contact: MobileContact, event: JSONObject, now: Long = System.currentTimeMillis()): JSONObject {
    // Each failed check throws, so a caller gets either a verified payload or an exception.
    require(event.toString().length <= 8_192)
    val me = pub(secret)
    require(event.getInt("kind") == KIND && event.getString("pubkey") == contact.pub)
    // Accepts events from 10 seconds ahead to 45 seconds old. Because created_at is truncated to
    // seconds, up to 999 ms of extra age is counted.
    require(now - event.getLong("created_at") * 1000 in -10_000 until 45_001)
    val tags = event.getJSONArray("tags")
    require(tags.length() == 2)
    // Comparing serialized arrays requires the exact tag order and values.
    require(tags.getJSONArray(0).toString() == JSONArray().put("p").put(me).toString())
    require(tags.getJSONArray(1).toString() == JSONArray().put("d").put(route(contact.id)).toString())
    val id = hash(canonical(contact.pub, me, contact.id, event.getLong("created_at"), event.getString("content")))
    require(MessageDigest.isEqual(id, bytes(event.getString("id"))))
    require(Secp256k1.verifySchnorr(bytes(event.getString("sig"), 64), id, bytes(contact.pub)))
    val raw = Base64.getDecoder().decode(event.getString("content"))
    // At least 29 bytes: 12 for the nonce, 16 for the tag and one byte of ciphertext.
    require(raw.size in 29 until 6_001)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key(secret, contact.pub, contact.id, contact.pub, me), "AES"), GCMParameterSpec(128, raw.copyOfRange(0, 12)))
    cipher.updateAAD(aad(contact.id, contact.pub, me))
    val payload = JSONObject(String(cipher.doFinal(raw.copyOfRange(12, raw.size))))
    // The inner sent time, in milliseconds, gets the same window as created_at.
    require(payload.getInt("v") == 1 && now - payload.getLong("sent") in -10_000 until 45_001)
    return payload
  }
}
