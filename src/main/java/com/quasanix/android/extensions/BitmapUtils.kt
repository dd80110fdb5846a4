/*
 * Loads bitmaps from local or HTTP(S) URIs and writes compressed bitmaps as new files under a
 * directory URI. decodeUri chooses an input stream by URI scheme and decodes it, turning any
 * exception into a null result. saveInDirectory maps the compress format to a MIME type, creates
 * the file through createFile on the directory URI, and writes the compressed bytes into it.
 */
package com.quasanix.android.extensions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import okhttp3.OkHttpClient
import okhttp3.Request

object BitmapUtils {

    @JvmStatic
    @Throws(IOException::class)
    fun decodeUri(context: Context, uri: Uri): Bitmap? {
        var input: InputStream? = null
        var bitmap: Bitmap? = null
        try {
            // Any other scheme leaves input null, so the method returns null without decoding.
            when (uri.scheme) {
                "file", "content", "android.resource" -> {
                    input = context.contentResolver.openInputStream(uri)
                }
                "http", "https" -> {
                    val request = Request.Builder().apply {
                        url(uri.toString())
                    }.build()
                    // A new client is built on each call, and execute blocks the calling thread
                    // until the response arrives.
                    val response = OkHttpClient.Builder().build()
                        .newCall(request).execute()
                    val body = response.body
                    if (body != null) {
                        // Only a 200 response is decoded; any other code closes the response and
                        // leaves input null, so null is returned.
                        if (response.code == 200) {
                            input = body.byteStream()
                        } else {
                            response.close()
                        }
                    }
                }
            }
            if (input != null) {
                bitmap = BitmapFactory.decodeStream(input)
            }
        } catch (e: Exception) {
            // Indicate failure by returning a null bitmap instead of crashing
        } finally {
            // This runs even after a swallowed exception, so an opened stream is closed on every
            // path.
            input?.close()
        }
        return bitmap
    }

    /**
     * A format not listed here throws IllegalArgumentException, which saveInDirectory passes on to
     * its caller.
     */
    private fun getMimeType(format: Bitmap.CompressFormat): String {
        // WEBP_LOSSLESS and WEBP_LOSSY exist only from API 30 (R). Older levels map the single
        // WEBP format, which later levels still accept.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            when (format) {
                Bitmap.CompressFormat.PNG -> "image/png"
                Bitmap.CompressFormat.WEBP, Bitmap.CompressFormat.WEBP_LOSSLESS, Bitmap.CompressFormat.WEBP_LOSSY -> "image/webp"
                Bitmap.CompressFormat.JPEG -> "image/jpeg"
                else -> throw IllegalArgumentException("Unknown compress format")
            }
        } else {
            when (format) {
                Bitmap.CompressFormat.PNG -> "image/png"
                Bitmap.CompressFormat.WEBP -> "image/webp"
                Bitmap.CompressFormat.JPEG -> "image/jpeg"
                else -> throw IllegalArgumentException("Unknown compress format")
            }
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun saveInDirectory(
        context: Context, bitmap: Bitmap, directoryUri: Uri, displayName: String,
        compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG,
        quality: Int = 100
    ): Uri? {
        var image: Uri? = null
        var stream: OutputStream? = null
        try {
            image = directoryUri.createFile(context, displayName, getMimeType(compressFormat))
            stream = image?.let { context.contentResolver.openOutputStream(it) }
            // A null stream or a false result from compress makes the method return null instead
            // of the file URI.
            if (stream == null || !bitmap.compress(compressFormat, quality, stream)) {
                image = null
            }
        } finally {
            stream?.close()
        }
        return image
    }

}
