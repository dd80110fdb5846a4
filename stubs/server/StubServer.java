// Stand-in for the servers the app talks to and that can't be had here: the Tenor-style GIF API
// (tenor.example), the online packs (packs.example), the update/convert host, the cartoon host and the
// face-swap host. One small HTTP server on this machine, started by the tests and by the README's start.
// The app reaches it only through settings: Java's http.proxyHost/http.proxyPort and, for the https
// update/convert host (which answers over https only), https.proxyHost/https.proxyPort with a certificate
// of its own that useAsProxy makes the app trust; and the remote config value cartoon_host2. It answers
// from its input or from the files under its root folder.
package server;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class StubServer {

    private static final int GIFS_PER_QUERY = 12;
    private static final int PAGE = 8;
    // The update/convert host the app names; the certificate is made for it.
    private static final String UPDATE_HOST = "203.0.113.10";
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private static KeyStore keys;

    private final HttpServer server;
    private final File root;
    // What the packs server was told through /rate, as "<v> <s>".
    public final List<String> ratings = Collections.synchronizedList(new ArrayList<>());
    // What /update answers.
    public volatile String updateUrl = "";
    private String proxyHost;
    private String proxyPort;
    private final HttpsServer secure;
    private final ServerSocket tunnel;
    private String secureProxyHost;
    private String secureProxyPort;
    private SSLSocketFactory socketFactory;

    private StubServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        try {
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys(), PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(context));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        secure.createContext("/", this::handle);
        secure.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::tunnel);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A key and a self-signed certificate for the update/convert host, made once by the JDK's keytool.
     */
    private static synchronized KeyStore keys() throws IOException, GeneralSecurityException {
        if (keys == null) {
            File file = File.createTempFile("stub", ".p12");
            file.delete();
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                    "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=" + UPDATE_HOST, "-ext", "SAN=ip:" + UPDATE_HOST,
                    "-validity", "2").redirectErrorStream(true).start();
            readAll(keytool.getInputStream());
            try {
                keytool.waitFor();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, PASSWORD);
            }
            keys = store;
        }
        return keys;
    }

    /**
     * Answers each https CONNECT request by joining the connection to the https server.
     */
    private void tunnel() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                InputStream in = client.getInputStream();
                StringBuilder request = new StringBuilder();
                int c;
                while (request.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0) {
                    request.append((char) c);
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                Socket https = new Socket(InetAddress.getLoopbackAddress(), secure.getAddress().getPort());
                pipe(client, https);
                pipe(https, client);
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        Thread thread = new Thread(() -> {
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException ignored) {
            } finally {
                try {
                    from.close();
                    to.close();
                } catch (IOException ignored) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Starts a server on a free loopback port that serves the files under root: packs/<pack>/<sticker>
     * for the packs server and faceswap/<template>.png for the face-swap host.
     */
    public static StubServer start(File root) throws IOException {
        return new StubServer(root);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The address the app's cartoon and face-swap host settings take.
     */
    public String getHost() {
        return "127.0.0.1:" + getPort();
    }

    /**
     * Routes the app's http and https requests to the named hosts through this server, and makes the
     * app trust this server's certificate.
     */
    public void useAsProxy() {
        proxyHost = System.getProperty("http.proxyHost");
        proxyPort = System.getProperty("http.proxyPort");
        secureProxyHost = System.getProperty("https.proxyHost");
        secureProxyPort = System.getProperty("https.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        try {
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("stub", keys().getCertificate("stub"));
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers.getTrustManagers(), null);
            socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        // a server that was not made the proxy leaves the settings as they are
        if (socketFactory != null) {
            restore("http.proxyHost", proxyHost);
            restore("http.proxyPort", proxyPort);
            restore("https.proxyHost", secureProxyHost);
            restore("https.proxyPort", secureProxyPort);
            HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
        }
        server.stop(0);
        secure.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            if (host.equals("tenor.example")) {
                tenor(exchange, path, query);
            } else if (host.equals("packs.example")) {
                packs(exchange, path, query);
            } else if (path.equals("/update") && exchange instanceof HttpsExchange) {
                send(exchange, 200, "text/plain", updateUrl.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/convert") && exchange instanceof HttpsExchange) {
                send(exchange, 200, "image/webp", encode(BitmapFactory.decodeByteArray(body, 0, body.length), Bitmap.CompressFormat.WEBP));
            } else if (path.equals("/repainting") || path.equals("/3d")) {
                byte[] image = part(exchange, body);
                Bitmap bitmap = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
                if (bitmap == null) {
                    send(exchange, 400, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, "image/png", encode(cartoon(bitmap, path.equals("/3d")), Bitmap.CompressFormat.PNG));
                }
            } else if (path.equals("/faceswap")) {
                faceSwap(exchange, query.get("template"), part(exchange, body));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", new byte[0]);
        }
    }

    private void packs(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (path.equals("/stickersList")) {
            List<String> list = new ArrayList<>();
            File[] packs = new File(root, "packs").listFiles();
            if (packs != null) {
                Arrays.sort(packs);
                for (File pack : packs) {
                    File[] stickers = pack.listFiles();
                    if (stickers == null) continue;
                    Arrays.sort(stickers);
                    for (File sticker : stickers) {
                        list.add("\"packs/" + pack.getName() + "/" + sticker.getName() + "\"");
                    }
                }
            }
            send(exchange, 200, "application/json", ("[" + String.join(",", list) + "]").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/rate")) {
            ratings.add(query.get("v") + " " + query.get("s"));
            send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        } else {
            File file = new File(root, path);
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            }
        }
    }

    private void tenor(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (path.equals("/v2/search") || path.equals("/v2/featured")) {
            String q = query.containsKey("q") ? query.get("q") : "featured";
            int pos = query.containsKey("pos") ? Integer.parseInt(query.get("pos")) : 0;
            int limit = query.containsKey("limit") ? Math.min(PAGE, Integer.parseInt(query.get("limit"))) : PAGE;
            List<String> results = new ArrayList<>();
            int end = Math.min(GIFS_PER_QUERY, pos + limit);
            for (int i = pos; i < end; i++) {
                String url = "http://tenor.example/media/" + java.net.URLEncoder.encode(q, "UTF-8") + "/" + i + ".gif";
                results.add("{\"id\":\"" + i + "\",\"media_formats\":{\"gif\":{\"url\":\"" + url + "\"},\"tinygif\":{\"url\":\"" + url + "\"}}}");
            }
            String next = end < GIFS_PER_QUERY ? String.valueOf(end) : "";
            send(exchange, 200, "application/json", ("{\"results\":[" + String.join(",", results) + "],\"next\":\"" + next + "\"}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/v2/search_suggestions")) {
            String q = query.containsKey("q") ? query.get("q") : "";
            String json = "{\"results\":[\"" + q + " funny\",\"" + q + " cute\",\"" + q + " dance\"]}";
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/media/")) {
            // one still GIF a result, its colour taken from the query and the position
            String name = path.substring("/media/".length());
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = name.hashCode() & 0xffffff;
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    image.setRGB(x, y, x > 16 && x < 48 && y > 16 && y < 48 ? rgb : 0xffffff);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "gif", out);
            send(exchange, 200, "image/gif", out.toByteArray());
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void faceSwap(HttpExchange exchange, String template, byte[] image) throws IOException {
        File file = new File(new File(root, "faceswap"), template + ".png");
        Bitmap face = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
        if (template == null || !file.isFile() || face == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        // the face drawn into the middle of the template
        Bitmap result = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file.getPath()), 512, 512, true).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(Bitmap.createScaledBitmap(face, 256, 256, true), 128, 128, null);
        send(exchange, 200, "image/png", encode(result, Bitmap.CompressFormat.PNG));
    }

    private static Bitmap cartoon(Bitmap source, boolean threeD) {
        // fewer colours for "repainting", and a shadow copy under it for "3d"
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                int c = source.getPixel(x, y);
                result.setPixel(x, y, Color.argb(Color.alpha(c), Color.red(c) & 0xc0, Color.green(c) & 0xc0, Color.blue(c) & 0xc0));
            }
        }
        if (threeD) {
            Bitmap shadow = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shadow);
            Paint paint = new Paint();
            paint.setAlpha(96);
            canvas.drawBitmap(result, source.getWidth() / 20f, source.getHeight() / 20f, paint);
            canvas.drawBitmap(result, 0, 0, null);
            return shadow;
        }
        return result;
    }

    private static byte[] encode(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    /**
     * The first file part of a multipart/form-data body, or the whole body when it is not multipart.
     */
    private static byte[] part(HttpExchange exchange, byte[] body) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return body;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String section : text.split(java.util.regex.Pattern.quote(boundary))) {
            int start = section.indexOf("\r\n\r\n");
            if (start < 0 || !section.substring(0, start).contains("filename=")) continue;
            String content = section.substring(start + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
        exchange.close();
    }
}
