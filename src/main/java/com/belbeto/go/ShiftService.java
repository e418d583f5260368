/*
 * Runs as a foreground service for the length of a shift. Location fixes from the GPS and network
 * providers are queued on a private handler thread. A loop on that same thread posts them in
 * batches to /go/location, together with the battery level and the location-settings state. The
 * reply decides whether the shift continues, updates the UI Listener on the main thread, and
 * drives alerts for new offers and unread messages; a 401 ends the session. Location callbacks and
 * the loop share one looper, so the queue, seen, unread and dev fields are only touched on that
 * thread.
 */
package com.belbeto.go;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground location tracker: while on shift, posts queued location fixes to the
 * server every few seconds, together with the battery level and the location-settings
 * state, and raises alerts for new tasks and operator messages from the reply.
 */
public class ShiftService extends Service implements LocationListener {

    /**
     * Both methods are called on the main thread: offline(true) after a failed post, and
     * offline(false) followed by state after a successful one.
     */
    interface Listener { void state(JSONObject j); void offline(boolean off); }
    static volatile Listener listener;
    static volatile boolean running;

    private LocationManager lm;
    private Handler bg;
    private HandlerThread th;
    private final ArrayDeque<JSONObject> queue = new ArrayDeque<>();
    /** Order ids already alerted for, so each offer alerts only once. */
    private final Set<String> seen = new HashSet<>();
    private int unread;
    private long lastAt;
    private PowerManager.WakeLock wake;
    /** The location state last reported. */
    private String dev = "ok";
    // Set before stopSelf, so a poll still in flight does nothing afterwards.
    private volatile boolean stopped;

    static void start(Context c) {
        if (!running) c.startForegroundService(new Intent(c, ShiftService.class));
    }
    static void stop(Context c) { c.stopService(new Intent(c, ShiftService.class)); }

    @Override public void onCreate() {
        Push.channels(this);
        try {
            Notification n = note("shift", "Vardiyadasınız", "Konumunuz firmanızla paylaşılıyor")
                    .setOngoing(true).build();
            // Promotion may be refused; stop instead of crashing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(1, n);
        } catch (RuntimeException e) { stopped = true; stopSelf(); return; }
        // running becomes true only after startForeground succeeded; the early return leaves it
        // false.
        running = true;
        // 16 h ceiling as a backstop.
        wake = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "courier:shift");
        // The partial wake lock keeps the poll loop alive with the screen off, until onDestroy
        // releases it or 57,600,000 ms pass.
        wake.acquire(16 * 3600L * 1000);
        th = new HandlerThread("shift");
        th.start();
        bg = new Handler(th.getLooper());
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Without fine-location permission no updates are requested, but the loop still runs and
        // reports "perm".
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Each provider is registered on its own, so one missing provider doesn't block the
            // other; updates come at most every 5 s with no distance filter.
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
                try { lm.requestLocationUpdates(p, 5000, 0, this, th.getLooper()); }
                catch (Exception ignored) {}
        }
        bg.post(this::loop);
    }

    @Override public int onStartCommand(Intent in, int f, int id) { return START_NOT_STICKY; }

    @Override public void onDestroy() {
        // stopped stops a loop already queued from doing work, and quit discards the thread's
        // pending posts.
        running = false;
        stopped = true;
        getSystemService(NotificationManager.class).cancel(5);
        if (lm != null) lm.removeUpdates(this);
        if (th != null) th.quit();
        if (wake != null && wake.isHeld()) wake.release();
    }

    @Override public IBinder onBind(Intent i) { return null; }
    @Override public void onProviderEnabled(String p) {}
    @Override public void onProviderDisabled(String p) {}
    @Override public void onStatusChanged(String p, int s, Bundle e) {}

    @Override
    public void onLocationChanged(Location loc) {
        // Skip inaccurate fixes, but let one through every 30 s.
        if (loc.getAccuracy() > 150 && loc.getTime() - lastAt < 30000) return;
        lastAt = loc.getTime();
        // When more than 1000 points are waiting, the oldest are dropped first.
        queue.add(Api.json("lat", loc.getLatitude(), "lng", loc.getLongitude(),
                "at", System.currentTimeMillis(), "accuracy", (double) loc.getAccuracy()));
        while (queue.size() > 1000) queue.poll(); // cap memory while offline
    }

    private void loop() {
        if (stopped) return;
        // Send a snapshot and remove only what was sent; fixes arriving meanwhile stay queued.
        List<JSONObject> batch = new ArrayList<>();
        // At most the 200 oldest points go in one request; an empty queue still posts the device
        // state and battery.
        for (JSONObject p : queue) { if (batch.size() == 200) break; batch.add(p); }
        // Next post: after 6 s normally, 1.5 s after a full batch, and 10 s after a failed post.
        int delay = 6000;
        try {
            int battery = getSystemService(BatteryManager.class)
                    .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            JSONObject body = Api.json("points", new JSONArray(batch));
            if (battery >= 0 && battery <= 100) body.put("battery", battery);
            String now = device(this);
            body.put("device", now);
            gpsNote(now);
            JSONObject r = Api.call(this, "POST", "/go/location", body);
            // New fixes are added at the tail, so removing this many from the head removes exactly
            // the points sent; a failed post removes nothing, and the same points are sent again.
            for (int i = 0; i < batch.size(); i++) queue.poll();
            if (stopped) return; // off duty: no reply handling, no re-arm
            Api.UI.post(() -> { Listener l = listener; if (l != null) { l.offline(false); l.state(r); }});
            if (!r.optBoolean("on_shift")) { stopSelf(); return; }
            alert(r);
            // A full batch means more points are waiting; post again sooner.
            if (batch.size() == 200) delay = 1500;
        } catch (Api.Err e) {
            // Push.off runs while the token is still stored, because it needs the token to retract
            // the device registration.
            if (e.code == 401) {
                // Session is no longer valid: turn push off, drop the token and stop.
                Push.off(this);
                Api.prefs(this).edit().remove("token").apply();
                getSystemService(NotificationManager.class).notify(2,
                        note("task", "Oturum kapandı", "Görev almak için yeniden giriş yapın").build());
                stopSelf();
                return;
            }
            Api.UI.post(() -> { Listener l = listener; if (l != null) l.offline(true); });
            delay = 10000;
        } catch (JSONException ignored) {}
        // Errors and JSONException also re-arm the loop, so it polls until stopped or stopSelf.
        bg.postDelayed(this::loop, delay);
    }

    /** "perm" without location permission, "gps" with location turned off, else "ok". */
    static String device(Context c) {
        if (c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return "perm";
        LocationManager m = c.getSystemService(LocationManager.class);
        // isLocationEnabled exists from API 28; earlier versions count location as on if either
        // provider is enabled.
        boolean on = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? m.isLocationEnabled()
                : m.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || m.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return on ? "ok" : "gps";
    }

    private void gpsNote(String now) {
        // dev starts as "ok", so nothing is shown until the state first changes.
        if (now.equals(dev)) return; // unchanged since the last check
        dev = now;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (now.equals("ok")) { nm.cancel(5); return; }
        nm.notify(5, note("task", "Konum kapalı", now.equals("gps")
                ? "Vardiyadasınız. Telefonun konumunu açın."
                : "Vardiyadasınız. Konum iznini açın.").setAutoCancel(true).build());
    }

    private void alert(JSONObject r) {
        JSONArray os = r.optJSONArray("orders");
        if (os == null) return;
        Set<String> live = new HashSet<>();
        for (int i = 0; i < os.length(); i++) {
            JSONObject o = os.optJSONObject(i);
            if (!"assigned".equals(o.optString("status"))) continue;
            String id = o.optString("id");
            live.add(id);
            int noteId = o.optInt("no") + 100;
            // seen.add returns false for an ID already alerted, so each assignment alerts only
            // once, with the same ID scheme as Push.
            if (seen.add(id)) getSystemService(NotificationManager.class).notify(noteId,
                    note("task", "Yeni görev #" + o.optInt("no"),
                            o.optString("merchant") + ", " + o.optString("address"))
                            .setTimeoutAfter(Math.max(5, o.optInt("offer_left")) * 1000L)
                            .setAutoCancel(true).build());
        }
        seen.retainAll(live); // a resolved order's id may come back as a new offer
        int un = r.optInt("unread");
        // Only a rise in the unread count raises an alert; a drop just updates the stored count.
        if (un > unread)
            getSystemService(NotificationManager.class).notify(3,
                    note("task", "Operatörden mesaj", un + " okunmamış mesaj").setAutoCancel(true).build());
        unread = un;
    }

    private Notification.Builder note(String chanId, String title, String text) {
        // Titles starting with "Operatör" open the message tab, and all other alerts open the
        // tasks tab.
        return Push.note(this, chanId, title, text, title.startsWith("Operatör") ? "msg" : "tasks");
    }
}
