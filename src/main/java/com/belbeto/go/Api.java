/*
 * Sends JSON requests to the server's /api path with the stored bearer token and turns every
 * outcome into either a parsed JSONObject or an Err that carries the HTTP status, or 0 when the
 * server could not be reached. The server address and the token come from the app's private
 * preferences. The public overloads all lead to one private worker. That worker follows a single
 * 307/308 hop to a sibling host, stores that host as the new server, and retries. async runs a
 * call on the shared pool and delivers the result on the main thread.
 */
package com.belbeto.go;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** REST API client: bearer token + JSON, all network work off the main thread. */
final class Api {
    /**
     * Push and ShiftService share this pool, so at most three blocking calls run at once; call
     * itself blocks and must never run on the main thread.
     */
    static final ExecutorService IO = Executors.newFixedThreadPool(3);
    static final Handler UI = new Handler(Looper.getMainLooper());

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("belbeto", Context.MODE_PRIVATE);
    }
    /**
     * An empty token means no Authorization header is sent, and other code reads it as signed out.
     */
    static String token(Context c) { return prefs(c).getString("token", ""); }
    /**
     * A stored server, such as one adopted from a redirect, takes precedence over the build
     * default.
     */
    static String server(Context c) {
        return prefs(c).getString("server", BuildConfig.SERVER);
    }

    static class Err extends Exception {
        final int code;
        Err(int code, String msg) { super(msg); this.code = code; }
    }

    static JSONObject call(Context c, String method, String path, JSONObject body) throws Err {
        return call(c, token(c), method, path, body);
    }

    /** Call with an explicitly given token. */
    static JSONObject call(Context c, String token, String method, String path, JSONObject body)
            throws Err {
        return call(c, token, method, path, body, false);
    }

    /** Origin of a redirect target that is the same https site (ignoring "www.") on the
     *  same port but a different host; null otherwise. */
    static String sibling(String server, String location) {
        try {
            URL from = new URL(server), dest = new URL(location);
            String fromHost = from.getHost().toLowerCase(Locale.ROOT).replaceFirst("^www\\.", "");
            String destHost = dest.getHost().toLowerCase(Locale.ROOT).replaceFirst("^www\\.", "");
            boolean sameFamily = from.getProtocol().equals("https") && dest.getProtocol().equals("https")
                    && fromHost.equals(destHost) && !from.getHost().equalsIgnoreCase(dest.getHost())
                    && from.getPort() == dest.getPort();
            return sameFamily ? "https://" + dest.getHost()
                    + (dest.getPort() > 0 ? ":" + dest.getPort() : "") : null;
        } catch (Exception ignored) { return null; }
    }

    private static JSONObject call(Context c, String token, String method, String path,
                                   JSONObject body, boolean redirected) throws Err {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(server(c) + "/api" + path).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            // Redirects are handled by hand below.
            conn.setInstanceFollowRedirects(false);
            if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
            // The body is written before getResponseCode, which is what sends the request.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            if ((code == 307 || code == 308) && !redirected) {
                // One hop only, and only to a sibling host, which is then remembered.
                String adopt = sibling(server(c), conn.getHeaderField("Location"));
                if (adopt != null) {
                    // commit stores the new origin synchronously before the retry reads it back
                    // through server(c).
                    prefs(c).edit().putString("server", adopt).commit();
                    conn.disconnect();
                    return call(c, token, method, path, body, true);
                }
            }
            // For statuses of 400 and above the body comes from the error stream, which may be
            // null; the buffer then stays empty and fails JSON parsing.
            InputStream is = (code < 400) ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (is != null) {
                byte[] chunk = new byte[8192]; int n;
                while ((n = is.read(chunk)) > 0) buf.write(chunk, 0, n);
                is.close();
            }
            JSONObject json;
            try {
                json = new JSONObject(buf.toString("UTF-8"));
            } catch (Exception e) {
                // A non-JSON reply (e.g. an HTML page) gets a readable message.
                throw new Err(code, "Sunucudan geçersiz yanıt geldi. Adresi kontrol edin.");
            }
            // The server's "error" field becomes the user-facing message.
            if (code >= 400) throw new Err(code, json.optString("error", "İşlem tamamlanamadı"));
            return json;
        } catch (IOException e) {
            throw new Err(0, "Sunucuya ulaşılamıyor. İnternet bağlantınızı ve sunucu adresini kontrol edin.");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * On success json is set, err is null and code is 200; on failure json is null, and err and
     * code come from the Err.
     */
    interface Done { void run(JSONObject json, String err, int code); }

    /** Fire-and-callback; callback runs on the main thread. */
    static void async(Context c, String method, String path, JSONObject body, Done done) {
        Context app = c.getApplicationContext();
        IO.execute(() -> {
            try {
                JSONObject r = call(app, method, path, body);
                // Success is always reported as 200, whatever 2xx status the server sent.
                UI.post(() -> done.run(r, null, 200));
            } catch (Err e) {
                UI.post(() -> done.run(null, e.getMessage(), e.code));
            }
        });
    }

    /**
     * Arguments are read as key, value pairs; a non-String key, or a last key with no value,
     * throws and is swallowed, so only the pairs put before it are returned.
     */
    static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (Exception ignored) {}
        return o;
    }
}
