/*
 * Converts between QR codes and Android bitmaps. display draws the module matrix from MobileQr as
 * a black-and-white bitmap. read decodes a QR code from an image file with ZXing, downsampling
 * large photos first.
 */
package es.selvolin.flotas

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.google.zxing.BinaryBitmap
import com.google.zxing.ChecksumException
import com.google.zxing.DecodeHintType
import com.google.zxing.FormatException
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File

object QrImage {
    fun display(value: String): Bitmap {
        val matrix = MobileQr.matrix(value)
        // Pixels are laid out row by row, so index it maps to column it % width and row it /
        // width. With width 25, index 30 is column 5, row 1.
        val pixels = IntArray(matrix.width * matrix.height) { matrix[it % matrix.width, it / matrix.width].let { b -> if (b) Color.BLACK else Color.WHITE } }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    @Throws(ChecksumException::class, FormatException::class, NotFoundException::class)
    fun read(file: File): String {
        // This first pass reads only the dimensions, so no pixel memory is allocated before the
        // sample size is chosen.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        var sample = 1
        val longest = maxOf(bounds.outWidth, bounds.outHeight)
        // The sample size doubles until the longest side fits 1600 pixels. A 4000-pixel photo
        // gives sample 4 and decodes at about 1000 pixels.
        while (longest / sample > 1600) sample *= 2
        val bitmap = checkNotNull(BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample }))
        try {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
            // TRY_HARDER makes the reader search more thoroughly. Decode failures propagate as the
            // declared ZXing exceptions.
            return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
        } finally {
            // The bitmap is recycled in finally, so it is released whether decoding succeeds or
            // throws.
            bitmap.recycle()
        }
    }
}
