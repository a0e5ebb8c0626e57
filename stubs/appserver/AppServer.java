/*
 * Serves every request from one loopback HttpServer, with the context picked by path prefix and
 * any other path answered 404. Each handler finishes through reply or a direct fixed-length
 * response that closes the body.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the app's log and update server (host applog.example). It is not part of the app:
 * it runs on 127.0.0.1 as an HTTP proxy, so the app reaches it through the JVM's proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT); HTTPS requests (the reachability probe) are
 * refused. It stores the log uploads under DIR/uploads, offers the newest DIR/update/app-VERSION.apk
 * as the update, and serves that file.
 *
 * Run: java stubs/appserver/AppServer.java PORT DIR
 */
public class AppServer {
    private final HttpServer server;
    private final File dir;

    public AppServer(int port, File dir) throws IOException {
        this.dir = dir;
        new File(dir, "uploads").mkdirs();
        new File(dir, "update").mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/AppLogMgr/upview.php", this::upload);
        server.createContext("/AppLogMgr/update.php", this::update);
        server.createContext("/update/", this::download);
        server.createContext("/", ex -> reply(ex, 404, "not found"));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Multipart form upload: every part is stored as a file under uploads/, named after it. */
    private void upload(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (!"POST".equals(ex.getRequestMethod()) || b < 0) {
            reply(ex, 400, "{\"code\":2}");
            return;
        }
        byte[] boundary = ("--" + type.substring(b + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int n = 0;
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            int next = indexOf(body, boundary, at + boundary.length);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, at, headEnd - at, StandardCharsets.UTF_8);
            String name = value(head, "filename=\"");
            File out = new File(new File(dir, "uploads"), new File(name).getName());
            try (OutputStream os = new FileOutputStream(out)) {
                os.write(body, headEnd + 4, next - 2 - (headEnd + 4));
            }
            System.out.println("AppServer: stored " + out + " (" + out.length() + " bytes)");
            n++;
            at = next;
        }
        System.out.println("AppServer: upload " + ex.getRequestURI().getRawQuery() + ", " + n + " parts");
        reply(ex, 200, n > 0 ? "{\"code\":0}" : "{\"code\":2}");
    }

    /** Offers the newest update/app-VERSION.apk when it is newer than the version asked about. */
    private void update(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String asked = query == null ? null : value(query + "&", "version=");
        File best = null;
        File[] files = new File(dir, "update").listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().matches("app-[0-9.]+\\.apk")
                    && (best == null || compare(version(f), version(best)) > 0)) {
                best = f;
            }
        }
        System.out.println("AppServer: update check from version " + asked + ", offering " + best);
        if (best == null || asked == null || compare(version(best), asked) <= 0) {
            reply(ex, 200, "{\"code\":1}");
        } else {
            reply(ex, 200, "{\"code\":0,\"version\":\"" + version(best) + "\",\"url\":\"http://applog.example/update/"
                    + best.getName() + "\"}");
        }
    }

    private void download(HttpExchange ex) throws IOException {
        File f = new File(new File(dir, "update"), new File(ex.getRequestURI().getPath()).getName());
        if (!f.isFile()) {
            reply(ex, 404, "not found");
            return;
        }
        System.out.println("AppServer: serving " + f + " (" + f.length() + " bytes)");
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream os = ex.getResponseBody()) {
            Files.copy(f.toPath(), os);
        }
    }

    private static String version(File apk) {
        String name = apk.getName();
        return name.substring(4, name.length() - 4);
    }

    /**
     * Compares dotted versions field by field as integers, with missing fields read as 0, so 1.10
     * is newer than 1.9 and 1.2 equals 1.2.0.
     */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static String value(String text, String key) {
        int i = text.indexOf(key);
        if (i < 0) {
            return null;
        }
        int end = text.indexOf(key.endsWith("\"") ? '"' : '&', i + key.length());
        return text.substring(i + key.length(), end);
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        AppServer s = new AppServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("AppServer: listening on 127.0.0.1:" + s.port() + ", files in " + args[1]);
    }
}
