/*
 * Turns a content URI into a filesystem path. It first asks the content resolver for the
 * MediaStore DATA column and returns the first row's value. When the query finds no row, returns
 * null or throws, it falls back to parsing the URI by its authority. Exceptions are reported to
 * CrashReporter, and the cursor is closed in finally on every path.
 */
package ru.gg.ringtonepicker.path

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

object FilePathResolver {

    fun resolvePath(context: Context, uri: Uri): String? {
        var cursor: Cursor? = null
        try {
            val projection = arrayOf(MediaStore.MediaColumns.DATA)
            cursor = context.contentResolver.query(uri, projection, null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                return CursorUtils.getStringOrDefault(cursor, 0, "")
            }
        } catch (e: Exception) {
            CrashReporter.INSTANCE.reportError(e)
        } finally {
            cursor?.close()
        }
        // Reached only when the query produced no first row or failed.
        return resolveFileUri(uri)
    }

    private fun resolveFileUri(uri: Uri): String? {
        var path: String? = null
        val sdPath = Environment.getExternalStorageDirectory()
        // Any authority not listed here leaves the path null.
        when (uri.authority) {
            "com.metago.astro.filecontent" -> {
                // The real file path follows a "/file/file" or "/file" prefix
                path = if (uri.path!!.startsWith("/file/file/")) uri.path!!.substring("/file/file".length) else uri.path!!.substring(
                    "/file".length
                )
            }
            "com.ghisler.android.TotalCommander.files" -> {
                path = uri.path
            }
            "com.android.fileexplorer.myprovider" -> {
                // Strips the provider's "/external_files" prefix and roots the rest at the
                // external storage directory.
                path =
                    "$sdPath/" + uri.path!!.substring("/external_files".length)
            }
        }
        return path
    }
}
