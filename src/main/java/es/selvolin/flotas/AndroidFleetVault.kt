/*
 * Keeps one string encrypted with AES-GCM under an Android Keystore key and stores it as Base64 in
 * private shared preferences. master() loads the 256-bit key by its alias, or generates it on
 * first use. write encrypts with an IV the cipher picks itself and prepends that IV. read splits
 * off the first 12 bytes as the IV and decrypts with a 128-bit tag.
 */
package es.selvolin.flotas

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AndroidFleetVault(context: Context) : FleetVault {
    private val prefs = context.getSharedPreferences("flotas-book-v1", Context.MODE_PRIVATE)

    private fun master(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey("selvolin-flotas-v1", null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                "selvolin-flotas-v1",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    /**
     * Returns null when nothing has been written yet; if the stored bytes were altered or the key
     * differs, doFinal throws because the GCM tag check fails.
     */
    override fun read(): String? {
        val sealed = prefs.getString("sealed", null) ?: return null
        val bytes = Base64.getDecoder().decode(sealed)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Stored layout: 12-byte IV followed by ciphertext and tag.
        cipher.init(
            Cipher.DECRYPT_MODE,
            master(),
            GCMParameterSpec(128, bytes.copyOfRange(0, 12))
        )
        val value = cipher.doFinal(bytes.copyOfRange(12, bytes.size))
        return String(value, Charsets.UTF_8)
    }

    override fun write(value: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the provider chooses one; it is read back through cipher.iv and
        // stored ahead of the ciphertext so read can recover it.
        cipher.init(Cipher.ENCRYPT_MODE, master())
        val bytes = cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        val sealed = Base64.getEncoder().encodeToString(bytes)
        // commit writes synchronously and returns false on failure; check turns that into an
        // exception, which lets callers such as putMessages roll back.
        check(prefs.edit().putString("sealed", sealed).commit())
    }
}
