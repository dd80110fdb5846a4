/*
 * Fetches a URL with GET, either as text or into a file. open sends the request and turns any
 * status other than 200 into an IOException after disconnecting, so the fetch methods only read
 * bodies of successful answers. Each attempt disconnects in a finally block, and the retry
 * wrappers rethrow the exception of the last attempt when all of them fail.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET with HttpURLConnection, so the standard http.proxyHost/http.proxyPort settings
 * apply. The retry variants try up to RETRIES times with a growing pause.
 */
public class HttpDownloader {

    private static final int RETRIES = 3;
    /**
     * Milliseconds, used both for connecting and for each read, so a transfer fails after 15
     * seconds without data.
     */
    private static final int TIMEOUT = 15000;

    /**
     * Returns the body of a 200 answer as UTF-8 text; any other status throws.
     */
    public static String fetchText(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            in.close();
            // The whole body is buffered before decoding, so a multi-byte character split between
            // two reads is still decoded whole.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    public static String fetchTextWithRetry(String url) throws Exception {
        Exception last = null;
        // Any exception is retried, a non-200 status from open included; attempts 0 and 1 are
        // followed by pauses of 500 and 1000 ms, and the last by none.
        for (int i = 0; i < RETRIES; i++) {
            try {
                return fetchText(url);
            } catch (Exception e) {
                last = e;
                pause(i);
            }
        }
        throw last;
    }

    /**
     * Writes the body of a 200 answer into the file, replacing what it held.
     */
    private static void downloadFile(String url, File file) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            InputStream in = connection.getInputStream();
            // The file is truncated before copying; a transfer that fails midway leaves it partly
            // written, and the next attempt writes it again from the start.
            OutputStream out = new FileOutputStream(file);
            try {
                copy(in, out);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    public static void downloadFileWithRetry(String url, File file) throws Exception {
        Exception last = null;
        for (int i = 0; i < RETRIES; i++) {
            try {
                downloadFile(url, file);
                return;
            } catch (Exception e) {
                last = e;
                pause(i);
            }
        }
        throw last;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestMethod("GET");
        // getResponseCode sends the request and reads the status line, which is why the timeouts
        // must be set before it.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + url);
        }
        return connection;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static void pause(int attempt) {
        // No pause after the last attempt, since no attempt follows it.
        if (attempt + 1 >= RETRIES) return;
        try {
            Thread.sleep(500L * (attempt + 1));
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the calling thread can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
