/*
 * Encodes a string as a 640 by 640 QR bit matrix with UTF-8 text, medium error correction and a
 * four-module margin.
 */
package es.selvolin.flotas

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object MobileQr {
  fun matrix(value: String): BitMatrix = MultiFormatWriter().encode(
    value,
    BarcodeFormat.QR_CODE,
    640,
    640,
    mapOf(
      EncodeHintType.CHARACTER_SET to "UTF-8",
      EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
      EncodeHintType.MARGIN to 4,
    ),
  )
}
