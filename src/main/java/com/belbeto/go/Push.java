/*
 * Connects the app to Firebase Cloud Messaging and builds its notifications. on registers the FCM
 * token with the server, and off retracts it and deletes it. The saved "push" preference links the
 * two, so off knows which token to retract. Incoming data messages become task, removal, location
 * and message alerts, but only while a session token exists. Each entry point calls channels
 * before notifying, so the channels always exist. note builds the shared notification that opens
 * MainActivity on a given tab.
 */
package com.belbeto.go;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Push delivery over Firebase Cloud Messaging. Every FCM call is guarded so the app
 *  keeps working without Play Services or a Firebase configuration. */
public class Push extends FirebaseMessagingService {

    /** Null when Firebase is unavailable — callers treat push as best-effort. */
    static FirebaseMessaging fcm(Context c) {
        try {
            // getApps is checked first because getInstance fails when no Firebase app is
            // configured, and any other runtime failure also yields null.
            return FirebaseApp.getApps(c).isEmpty() ? null : FirebaseMessaging.getInstance();
        } catch (RuntimeException e) { return null; }
    }

    /** Enables FCM auto-init and registers the current token with the server. */
    static void on(Context c) {
        Context app = c.getApplicationContext();
        channels(app);
        FirebaseMessaging f = fcm(app);
        if (f == null) return;
        f.setAutoInitEnabled(true);
        // The token arrives asynchronously, and onNewToken covers later rotations.
        f.getToken().addOnSuccessListener(tok -> register(app, tok));
    }

    private static void register(Context c, String tok) {
        String jwt = Api.token(c);
        // With no session the token is neither sent nor saved, so off later has nothing to
        // retract.
        if (jwt.isEmpty()) return;
        Api.IO.execute(() -> {
            try {
                Api.call(c, jwt, "POST", "/go/device", Api.json("token", tok));
                // The token is saved only after the server accepted it, and a failed call is not
                // retried here.
                Api.prefs(c).edit().putString("push", tok).apply();
            } catch (Api.Err ignored) {}
        });
    }

    /** Clears notifications, tells the server the device token is off, and stops and
     *  deletes the FCM token. */
    static void off(Context c) {
        Context app = c.getApplicationContext();
        app.getSystemService(NotificationManager.class).cancelAll();
        String jwt = Api.token(app);
        // The token is read before the preference is removed, so the background call below still
        // has it.
        String tok = Api.prefs(app).getString("push", "");
        Api.prefs(app).edit().remove("push").apply();
        if (!jwt.isEmpty() && !tok.isEmpty())
            Api.IO.execute(() -> {
                try {
                    Api.call(app, jwt, "POST", "/go/device",
                            Api.json("token", tok, "off", true));
                } catch (Api.Err ignored) {}
            });
        FirebaseMessaging f = fcm(app);
        // Disable auto-init first so the token isn't minted again right away.
        if (f != null) {
            f.setAutoInitEnabled(false);
            f.deleteToken();
        }
    }

    static void channels(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("shift", "Vardiya",
                NotificationManager.IMPORTANCE_LOW));
        NotificationChannel t = new NotificationChannel("task", "Yeni görevler",
                NotificationManager.IMPORTANCE_HIGH);
        t.enableVibration(true);
        // The values are off/on durations in milliseconds: wait 0, vibrate 500, pause 200, vibrate
        // 500.
        t.setVibrationPattern(new long[]{0, 500, 200, 500});
        nm.createNotificationChannel(t);
    }

    static Notification.Builder note(Context c, String channel, String title, String text,
                                     String tab) {
        Intent it = new Intent(c, MainActivity.class).putExtra("tab", tab)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new Notification.Builder(c, channel).setSmallIcon(R.drawable.ic_n)
                .setColor(0xFF2563EB).setContentTitle(title).setContentText(text)
                .setContentIntent(PendingIntent.getActivity(c, tab.equals("msg") ? 1 : 0, it,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Missing or non-numeric values, null included, become 0.
     */
    private static int num(String s) { try { return Integer.parseInt(s); } catch (NumberFormatException e) { return 0; } }

    @Override
    public void onNewToken(String token) { register(getApplicationContext(), token); }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        if (Api.token(this).isEmpty()) return;
        channels(this);
        Map<String, String> d = msg.getData();
        // valueOf turns a missing kind into "null", which matches no branch.
        String kind = String.valueOf(d.get("kind"));
        // Notification IDs are the order number plus 100, which is the same scheme ShiftService
        // uses, so both paths share one alert per order.
        int no = num(d.get("no"));
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The timeout is never under 5 s: a "left" of 3 or a missing one gives 5 s, and 40 gives
        // 40 s.
        if (kind.equals("task")) {
            for (StatusBarNotification a : nm.getActiveNotifications())
                if (a.getId() == no + 100) return; // already shown
            // The alert expires with the offer window.
            nm.notify(no + 100, note(this, "task", "Yeni görev #" + no, "Kabul etmek için dokunun",
                    "tasks")
                    .setTimeoutAfter(Math.max(5, num(d.get("left"))) * 1000L)
                    .setAutoCancel(true).build());
        } else if (kind.equals("gone")) {
            // The offer alert for that order is cancelled, and a removal notice is posted under
            // the single ID 4.
            nm.cancel(no + 100);
            nm.notify(4, note(this, "task", "Görev kaldırıldı #" + no, "Bu görev artık sizde değil",
                    "tasks").setAutoCancel(true).build());
        } else if (kind.equals("lost")) {
            // Report the device state first and only warn if the server still has the
            // courier on shift.
            String dev = ShiftService.device(this);
            try {
                // An empty points list with the device state works as a status check, and a failed
                // call still falls through to the warning.
                JSONObject r = Api.call(this, "POST", "/go/location",
                        Api.json("points", new JSONArray(),
                                "device", dev));
                if (!r.optBoolean("on_shift")) return;
            } catch (Api.Err ignored) {}
            nm.notify(5, note(this, "task", "Konumunuz alınamıyor", dev.equals("gps")
                    ? "Telefonun konumunu açın" : dev.equals("perm")
                    ? "Konum iznini açın" : "Uygulamayı açın", "tasks")
                    .setAutoCancel(true).build());
        } else if (kind.equals("msg")) {
            // While on shift, ShiftService raises message alerts itself.
            if (!ShiftService.running)
                nm.notify(3, note(this, "task", "Operatörden mesaj", "Okumak için dokunun",
                        "msg").setAutoCancel(true).build());
        }
    }
}
