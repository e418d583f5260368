package com.belbeto.go;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/** Test helper: the stand-in server from stubs/ as its own process, one for the test JVM, and the
 *  screen as text. */
final class Stub {
    private static String url;
    private static int couriers;

    /** Starts the server on first use; its certificate becomes the JVM's trust store. */
    static synchronized String url() throws Exception {
        if (url != null) return url;
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < 50; i++) list.append(5000000000L + i).append(" pw\n");
        Files.writeString(new File("target/couriers.txt").toPath(), list);
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/Server.java", "" + port, "target/test.p12", "target/couriers.txt")
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line; !(line = out.readLine()).startsWith("ready"); ) {}
        System.setProperty("javax.net.ssl.trustStore", "target/test.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        return url = "https://localhost:" + port;
    }

    /** A courier that no other test uses; its password is "pw". */
    static synchronized String courier() { return "" + (5000000000L + couriers++); }

    /** Points the app at the server and signs a new courier in, as the sign-in form does. */
    static String signIn(Context c) throws Exception {
        String phone = courier();
        Api.prefs(c).edit().putString("server", url()).commit();
        JSONObject r = Api.call(c, "", "POST", "/go/login", Api.json("phone", phone, "password", "pw"));
        Api.prefs(c).edit().putString("token", r.getString("token")).commit();
        return phone;
    }

    /** An operator call: /op/offer, /op/message, or /op/courier?phone=. */
    static JSONObject op(String path, Object... kv) throws Exception {
        java.net.HttpURLConnection h = (java.net.HttpURLConnection) new java.net.URL(url() + path).openConnection();
        if (kv.length > 0) {
            h.setDoOutput(true);
            h.getOutputStream().write(Api.json(kv).toString().getBytes("UTF-8"));
        }
        return new JSONObject(new String(h.getInputStream().readAllBytes(), "UTF-8"));
    }

    static JSONObject held(String phone) throws Exception { return op("/op/courier?phone=" + phone); }

    /** Runs the main looper, letting fake time pass 100 ms a step, until ok holds, for at most
     *  10 s of real time. */
    static void until(Callable<Boolean> ok) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !ok.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The first text view whose text starts with s (or field with the hint s), or null. */
    static TextView view(Activity a, String s) {
        for (TextView t : texts(a))
            if (t.getText().toString().startsWith(s) || s.contentEquals(String.valueOf(t.getHint()))) return t;
        return null;
    }

    /** Each text on the screen a line; an empty field shows its hint in brackets. */
    static String screen(Activity a) {
        StringBuilder b = new StringBuilder();
        for (TextView t : texts(a))
            b.append(t.getText().length() == 0 && t.getHint() != null ? "[" + t.getHint() + "]" : t.getText()).append('\n');
        return b.toString();
    }

    private static Iterable<TextView> texts(Activity a) {
        ArrayDeque<View> q = new ArrayDeque<>();
        ArrayDeque<TextView> found = new ArrayDeque<>();
        q.add(a.getWindow().getDecorView());
        while (!q.isEmpty()) {
            View v = q.poll();
            if (v instanceof TextView && v.isShown()) found.add((TextView) v);
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) q.add(((ViewGroup) v).getChildAt(i));
        }
        return found;
    }
}
