/*
 * Decodes the QR image in scanFile off the main thread and deletes the file whether or not
 * decoding succeeds. It then passes the result to accept or shows an error.
 */
package es.selvolin.flotas

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.captureQr() {
    val result = withContext(Dispatchers.Default) {
        try {
            runCatching { QrImage.read(scanFile) }
        } finally {
            scanFile.delete()
        }
    }
    result.onSuccess { accept(it) }.onFailure {
        setError("No se pudo leer el QR. Acércalo a la cámara o pega el código.")
    }
}
