// Stand-in for androidx.core.content.FileProvider: Google's repository, which serves androidx.core,
// can't be reached here. It has the member the app calls (getUriForFile) and the provider side
// that the camera app opens the file through. Only <cache-path> and <files-path> roots are read.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.FileNotFoundException

open class FileProvider : ContentProvider() {
    companion object {
        /** Gives content://authority/name/relative for a file below one of the provider's roots. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            // Takes the first configured root that contains the file, where the real FileProvider
            // picks the most specific one.
            val (name, root) = roots(context, authority).entries.firstOrNull { path.startsWith(it.value.path + "/") }
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(name) + "/" + Uri.encode(path.substring(root.path.length + 1), "/")).build()
        }

        /** Reads the roots from the provider's android.support.FILE_PROVIDER_PATHS meta-data. */
        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = checkNotNull(context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA))
            val parser = checkNotNull(info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS"))
            val roots = mutableMapOf<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                val base = when (parser.name) { "cache-path" -> context.cacheDir; "files-path" -> context.filesDir; else -> continue }
                roots[parser.getAttributeValue(null, "name")] = File(base, parser.getAttributeValue(null, "path") ?: "").canonicalFile
            }
            return roots
        }
    }

    /**
     * There is no attachInfo check here, so an exported provider is accepted, which the real
     * FileProvider refuses with SecurityException.
     */
    override fun onCreate() = true

    private fun file(uri: Uri): File {
        val root = roots(context!!, uri.authority!!)[uri.pathSegments.first()] ?: throw FileNotFoundException(uri.toString())
        val file = File(root, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
        if (!file.path.startsWith(root.path + "/")) throw SecurityException("Resolved path jumped beyond configured root")
        return file
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file(uri).extension) ?: "application/octet-stream"

    /**
     * Always returns both name and size, ignoring projection, while the real provider returns only
     * the requested columns.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        file(uri).let { MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(it.name, it.length())) } }

    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException("No external inserts")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("No external updates")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = if (file(uri).delete()) 1 else 0
}
