package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;

/**
 * Stands in for every server the app calls (see the classes named in HOSTS). One tiny HTTP/1.1
 * server, one request per connection, on 127.0.0.1:443 (TLS, the https hosts) and 127.0.0.1:80
 * (www.seniorji.info), routed by the Host header. Header names are written exactly as given.
 * Answers are computed from the data files in standin/ on the class path.
 */
public final class StandIns {

    interface Handler {
        Res handle(Req q) throws Exception;
    }

    private static final Map<String, Handler> HOSTS = Map.of(
            "login.operator.example", SignIn::handle,
            "portal.example", Portal::handle,
            "account.operator.example", Portal::handle,
            "support.portal.example", Weather::handle,
            "api.example", Weather::autocomplete,
            "ad3.adfarm1.adition.com", Ads::handle,
            "www.seniorji.info", Seniorji::handle);

    /** Starts the servers once per JVM (daemon threads); later calls do nothing. */
    public static synchronized void start() {
        // a system property, because each Robolectric sandbox loads its own copy of this class
        if (System.getProperties().putIfAbsent("standin.started", "true") != null) {
            return;
        }
        try {
            char[] pass = System.getProperty("standin.password").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
                keys.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            InetAddress local = InetAddress.getByName("127.0.0.1");
            serve(tls.getServerSocketFactory().createServerSocket(443, 50, local));
            serve(new ServerSocket(80, 50, local));
        } catch (Exception e) {
            System.getProperties().remove("standin.started");
            throw new IllegalStateException("server stand-ins did not start", e);
        }
    }

    private static void serve(ServerSocket server) {
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> exchange(socket));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "standin");
        t.setDaemon(true);
        t.start();
    }

    private static void exchange(Socket socket) {
        try (socket) {
            socket.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] start = line(in).split(" ");
            Req q = new Req();
            q.method = start[0];
            for (String h; !(h = line(in)).isEmpty(); ) {
                int c = h.indexOf(':');
                // Repeated header lines are joined here with "; ", which HTTP uses only for
                // Cookie. HTTP joins other repeated fields with ", ".
                q.headers.merge(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim(), (a, b) -> a + "; " + b);
            }
            // Only a Content-Length body is read. A chunked body, which HTTP/1.1 servers must
            // accept, is left unread here. A malformed length ends the connection with no answer,
            // where HTTP requires a 400.
            q.body = new String(in.readNBytes(Integer.parseInt(q.headers.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8);
            int mark = start[1].indexOf('?');
            q.path = mark < 0 ? start[1] : start[1].substring(0, mark);
            q.query = mark < 0 ? "" : start[1].substring(mark + 1);
            // Host names are matched case-sensitively here, while HTTP treats them as
            // case-insensitive, so a Host header in capitals gets 404.
            Handler handler = HOSTS.get(q.headers.getOrDefault("host", "").replaceFirst(":\\d+$", ""));
            Res r;
            try {
                r = handler == null ? null : handler.handle(q);
            } catch (Exception e) {
                e.printStackTrace();
                r = Res.text(500, "Internal Server Error");
            }
            if (r == null) {
                r = Res.text(404, "Not Found");
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 " + r.status + " " + reason(r.status) + "\r\n");
            for (String[] h : r.headers) {
                head.append(h[0]).append(": ").append(h[1]).append("\r\n");
            }
            // Each connection carries one exchange and is then closed, whereas HTTP/1.1 keeps a
            // connection open unless told otherwise.
            head.append("Content-Length: ").append(r.body.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            if (!q.method.equals("HEAD")) {
                out.write(r.body);
            }
            out.flush();
        } catch (Exception e) {
            // a client that went away or failed the handshake; nothing to answer
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            default: return "Internal Server Error";
        }
    }

    // data files

    static byte[] bytes(String name) throws IOException {
        try (InputStream in = StandIns.class.getResourceAsStream("/standin/" + name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    static String text(String name) throws IOException {
        return new String(bytes(name), StandardCharsets.UTF_8);
    }

    static JSONArray array(String name) throws Exception {
        return new JSONArray(text(name));
    }

    /** The image folder/name of the data files, or null (404). */
    static Res image(String folder, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] b = bytes(folder + "/" + name);
        return b == null ? null : new Res(200, name.endsWith(".png") ? "image/png" : "image/jpeg", b);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static final class Req {
        String method, path, query, body;
        final Map<String, String> headers = new HashMap<>();

        /** A query or form parameter, URL-decoded (UTF-8), or null. */
        String param(String name) {
            for (String pair : (query + "&" + body).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
            return null;
        }

        /** A cookie's value from the Cookie header (the app sends whole Set-Cookie lines), or null. */
        String cookie(String name) {
            for (String part : headers.getOrDefault("cookie", "").split(";")) {
                if (part.trim().startsWith(name + "=")) {
                    return part.trim().substring(name.length() + 1);
                }
            }
            return null;
        }
    }

    static final class Res {
        final int status;
        final byte[] body;
        final List<String[]> headers = new ArrayList<>();

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.body = body;
            header("Content-Type", type);
        }

        Res header(String name, String value) {
            headers.add(new String[]{name, value});
            return this;
        }

        static Res text(int status, String text) {
            return new Res(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Res html(int status, String html) {
            return new Res(status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Res json(Object json) {
            return new Res(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
