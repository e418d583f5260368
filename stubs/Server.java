/*
 * Stand-in for the company's server, which can't be had here: the app's calls under /api/go and a
 * few operator calls under /op, over https on localhost with a self-signed certificate that keytool
 * makes at every start (trusted with -Djavax.net.ssl.trustStore=KEYSTORE, password changeit).
 * Every reply is computed from the state it holds in memory.
 *
 *   java stubs/Server.java PORT KEYSTORE [COURIERS]
 *
 * COURIERS (default stubs/couriers.txt) holds one "phone password" pair a line.
 *
 * Operator calls: POST /op/offer {phone, merchant, address, seconds} adds an offer with the next
 * order number; POST /op/message {phone, text} sends a message; GET /op/courier?phone=P reads back
 * what the server holds for that courier.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Keeps couriers, login tokens and orders in static in-memory maps and a list, filled from the
 * couriers file at start. handle reads each HTTPS request, parses a POST body with the small Json
 * reader and passes it to route. It writes back the returned map, or a Fail's code and message, as
 * JSON. route sends /op/ paths to operator and handles /api/go/login on its own; every other path
 * needs a bearer token that login stored. An order must go from assigned, to accepted before its
 * offer deadline, to delivered with a non-empty Base64 photo.
 */
public class Server {
    static class Courier {
        String password, token = "", push = "", device = "";
        boolean onShift;
        int points, unread;
        Object battery;
        final List<Object> messages = new ArrayList<>();
    }

    static class Order {
        String id, phone, merchant, address, status = "assigned";
        int no, photo;
        long offerUntil;
    }

    /** An error reply: the status and its "error" text. */
    static class Fail extends Exception {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    static final Map<String, Courier> couriers = new LinkedHashMap<>();
    static final Map<String, String> tokens = new LinkedHashMap<>();
    static final List<Order> orders = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args.length > 2 ? args[2] : "stubs/couriers.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 2) continue;
            Courier c = new Courier();
            c.password = f[1];
            couriers.put(f[0], c);
        }
        File ks = new File(args[1]);
        ks.delete();
        ks.getAbsoluteFile().getParentFile().mkdirs();
        Process kt = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", "changeit").inheritIO().start();
        if (kt.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(KeyStore.getInstance(ks, "changeit".toCharArray()), "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer http = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // One thread handles every exchange, so the state needs no locks.
        http.createContext("/", Server::handle);
        http.start();
        System.out.println("ready on https://localhost:" + args[0]);
    }

    static void handle(HttpExchange x) {
        int code = 200;
        Object reply;
        try {
            Object body = x.getRequestMethod().equals("POST")
                    ? new Json(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value()
                    : new LinkedHashMap<>();
            if (!(body instanceof Map)) throw new Fail(400, "JSON nesnesi bekleniyor");
            reply = route(x, (Map<?, ?>) body);
        } catch (Fail f) {
            code = f.code;
            reply = Map.of("error", f.getMessage());
        } catch (Exception e) {
            code = 400;
            reply = Map.of("error", "Geçersiz istek");
        }
        try {
            byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(code, out.length);
            try (OutputStream os = x.getResponseBody()) { os.write(out); }
        } catch (Exception ignored) {}
    }

    static Object route(HttpExchange x, Map<?, ?> b) throws Fail {
        String path = x.getRequestURI().getPath();
        if (path.startsWith("/op/")) return operator(path, x.getRequestURI().getQuery(), b);
        if (path.equals("/api/go/login")) {
            Courier c = couriers.get(text(b, "phone"));
            if (c == null || !c.password.equals(text(b, "password")))
                throw new Fail(401, "Telefon veya şifre hatalı");
            tokens.remove(c.token);
            c.token = UUID.randomUUID().toString();
            tokens.put(c.token, text(b, "phone"));
            return Map.of("token", c.token);
        }
        String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
        String phone = tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (phone == null) throw new Fail(401, "Oturum geçersiz, yeniden giriş yapın");
        Courier c = couriers.get(phone);
        switch (path) {
            case "/api/go/shift":
                if (!(b.get("on") instanceof Boolean)) throw new Fail(400, "on eksik");
                c.onShift = (Boolean) b.get("on");
                return state(phone);
            case "/api/go/location":
                if (!(b.get("points") instanceof List)) throw new Fail(400, "points eksik");
                c.points += ((List<?>) b.get("points")).size();
                if (b.containsKey("battery")) c.battery = b.get("battery");
                if (b.get("device") instanceof String) c.device = (String) b.get("device");
                return state(phone);
            case "/api/go/device":
                String tok = text(b, "token");
                if (!Boolean.TRUE.equals(b.get("off"))) c.push = tok;
                else if (tok.equals(c.push)) c.push = "";
                return Map.of("ok", true);
            case "/api/go/order":
                order(phone, b);
                return state(phone);
            case "/api/go/messages":
                c.unread = 0;
                return Map.of("messages", c.messages);
            default:
                throw new Fail(404, "Bulunamadı");
        }
    }

    static void order(String phone, Map<?, ?> b) throws Fail {
        Order o = orders.stream().filter(it -> it.phone.equals(phone) && it.id.equals(String.valueOf(b.get("id"))))
                .findFirst().orElseThrow(() -> new Fail(404, "Görev bulunamadı"));
        String action = text(b, "action");
        if (action.equals("accept")) {
            if (!o.status.equals("assigned")) throw new Fail(409, "Bu görev teklif durumunda değil");
            if (System.currentTimeMillis() > o.offerUntil) throw new Fail(409, "Teklifin süresi doldu");
            o.status = "accepted";
        } else if (action.equals("deliver")) {
            if (!o.status.equals("accepted")) throw new Fail(409, "Bu görev teslim edilemez");
            byte[] photo;
            try { photo = Base64.getMimeDecoder().decode(text(b, "photo")); }
            catch (IllegalArgumentException e) { throw new Fail(400, "Fotoğraf okunamadı"); }
            if (photo.length == 0) throw new Fail(400, "Teslim fotoğrafı gerekli");
            o.photo = photo.length;
            o.status = "delivered";
        } else throw new Fail(400, "Bilinmeyen işlem");
    }

    static Map<String, Object> state(String phone) {
        Courier c = couriers.get(phone);
        List<Object> list = new ArrayList<>();
        for (Order o : orders) {
            if (!o.phone.equals(phone) || o.status.equals("delivered")) continue;
            long left = o.status.equals("assigned")
                    ? Math.max(0, (o.offerUntil - System.currentTimeMillis()) / 1000) : 0;
            list.add(Map.of("id", o.id, "no", o.no, "status", o.status, "merchant", o.merchant,
                    "address", o.address, "offer_left", left));
        }
        return Map.of("on_shift", c.onShift, "orders", list, "unread", c.unread);
    }

    static Object operator(String path, String query, Map<?, ?> b) throws Fail {
        String phone = query != null && query.startsWith("phone=") ? query.substring(6) : text(b, "phone");
        Courier c = couriers.get(phone);
        if (c == null) throw new Fail(404, "Kurye bulunamadı");
        switch (path) {
            case "/op/offer":
                Order o = new Order();
                o.no = orders.size() + 1;
                o.id = "o" + o.no;
                o.phone = phone;
                o.merchant = text(b, "merchant");
                o.address = text(b, "address");
                o.offerUntil = System.currentTimeMillis() + 1000L * ((Number) b.get("seconds")).longValue();
                orders.add(o);
                return Map.of("id", o.id, "no", o.no);
            case "/op/message":
                c.messages.add(Map.of("text", text(b, "text"), "at", System.currentTimeMillis()));
                c.unread++;
                return Map.of("unread", c.unread);
            case "/op/courier":
                List<Object> list = new ArrayList<>();
                for (Order it : orders)
                    if (it.phone.equals(phone))
                        list.add(Map.of("id", it.id, "no", it.no, "status", it.status, "photo", it.photo));
                return Map.of("on_shift", c.onShift, "points", c.points, "battery", String.valueOf(c.battery),
                        "device", c.device, "push", c.push, "orders", list);
            default:
                throw new Fail(404, "Bulunamadı");
        }
    }

    /** A non-empty string field, else 400. */
    static String text(Map<?, ?> b, String key) throws Fail {
        Object v = b.get(key);
        if (!(v instanceof String) || ((String) v).isEmpty()) throw new Fail(400, key + " eksik");
        return (String) v;
    }

    /** Just enough JSON: objects, arrays, strings, numbers, true, false and null. */
    static class Json {
        final String s;
        int i;
        Json(String s) { this.s = s; }

        Object value() {
            skip();
            char ch = s.charAt(i);
            if (ch == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                while (skip() != '}') {
                    String k = (String) value();
                    skip();
                    i++; // ':'
                    m.put(k, value());
                    if (skip() == ',') i++;
                }
                i++;
                return m;
            }
            if (ch == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                while (skip() != ']') {
                    l.add(value());
                    if (skip() == ',') i++;
                }
                i++;
                return l;
            }
            if (ch == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char c = s.charAt(i);
                    if (c == '\\') {
                        c = s.charAt(++i);
                        if (c == 'u') { c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
                        else if ("bfnrt".indexOf(c) >= 0) c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                    b.append(c);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            double d = Double.parseDouble(word);
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
        }

        char skip() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }

        static String write(Object v) {
            if (v instanceof Map) {
                StringBuilder b = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
                    b.append(b.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
                return b.append('}').toString();
            }
            if (v instanceof List) {
                StringBuilder b = new StringBuilder("[");
                for (Object o : (List<?>) v) b.append(b.length() > 1 ? "," : "").append(write(o));
                return b.append(']').toString();
            }
            if (v instanceof String) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : ((String) v).toCharArray())
                    b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                return b.append('"').toString();
            }
            return String.valueOf(v);
        }
    }
}
