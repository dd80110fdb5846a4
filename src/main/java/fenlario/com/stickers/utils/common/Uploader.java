/*
 * Sends PNG bytes to a conversion URL and saves the reply into a file, on the calling thread,
 * blocking until it is done or a timeout hits.
 */
package fenlario.com.stickers.utils.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends an image to a conversion server with HttpURLConnection, so the standard
 * http.proxyHost/http.proxyPort settings apply.
 */
public class Uploader {

    /**
     * Connect and read timeouts in milliseconds, 30 seconds each.
     */
    private static final int TIMEOUT = 30000;

    /**
     * POSTs the PNG bytes as the request body and writes the answer (a WebP sticker) into the
     * file, replacing what it held. Any status other than 200 throws.
     */
    public static void upload(String url, byte[] bytes, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "image/png");
            // Fixed-length mode sends a Content-Length of bytes.length and streams the body
            // without buffering it first; writing a different number of bytes fails.
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream body = connection.getOutputStream();
            try {
                body.write(bytes);
            } finally {
                body.close();
            }
            // Reading the response code sends the request and waits for the answer; any 2xx status
            // other than 200 also throws, and the file is then left untouched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("upload answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            // Runs even when the write or the status check throws, so the connection is always
            // released.
            connection.disconnect();
        }
    }
}
