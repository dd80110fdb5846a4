/*
 * Hashes the bytes behind a content Uri and returns the digest as a hex string. The MD5 and SHA-1
 * helpers only pass a fixed algorithm name to generateHash. generateHash opens the stream, feeds
 * each chunk read into a MessageDigest, and hex-encodes the result.
 */
package com.quasanix.android.extensions

import android.content.Context
import android.net.Uri
import java.io.InputStream
import java.security.MessageDigest
import okhttp3.internal.closeQuietly

object CryptoUtils {

    fun generateMD5(context: Context, uri: Uri): String? {
        return generateHash(context, uri, "MD5")
    }

    fun generateSHA1(context: Context, uri: Uri): String? {
        return generateHash(context, uri, "SHA-1")
    }

    // Returns the lowercase hex digest of the uri's content, or null if reading or hashing fails.
    fun generateHash(context: Context, uri: Uri, algorithm: String) : String? {
        var hex: String? = null
        var inputStream: InputStream? = null
        try {
            // A uri that yields no stream ends as null.
            inputStream = uri.openInputStream(context) ?: return null
            val messageDigest = MessageDigest.getInstance(algorithm)
            inputStream?.readBytes { buffer, bytesRead ->
                messageDigest.update(buffer, 0, bytesRead)
                true
            }
            val digest = messageDigest.digest()
            hex = buildString {
                for (b in digest) {
                    // Each byte becomes two lowercase hex digits: 10 gives "0a" and -1 gives "ff",
                    // so a 16-byte MD5 digest yields 32 characters.
                    val s = String.format("%02x", b)
                    append(s)
                }
            }
        } catch (ignore: Exception) {
        } finally {
            // This runs on both success and failure, so the stream is closed even when hashing
            // throws.
            inputStream?.closeQuietly()
        }
        return hex
    }
}
