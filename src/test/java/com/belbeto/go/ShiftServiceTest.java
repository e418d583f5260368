package com.belbeto.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ShiftServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notes = app.getSystemService(NotificationManager.class);
    private final List<JSONObject> replies = new CopyOnWriteArrayList<>();
    private ServiceController<ShiftService> shift;

    @After public void tearDown() {
        shift.destroy();
        ShiftService.listener = null;
    }

    /** Signs a courier in, puts it on shift and starts the service, up to its first reply. */
    private String start() throws Exception {
        String phone = Stub.signIn(app);
        Api.call(app, "POST", "/go/shift", Api.json("on", true));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShiftService.listener = new ShiftService.Listener() {
            @Override public void state(JSONObject j) { replies.add(j); }
            @Override public void offline(boolean off) {}
        };
        shift = Robolectric.buildService(ShiftService.class).create();
        replyWhere(j -> true);
        return phone;
    }

    private JSONObject replyWhere(java.util.function.Predicate<JSONObject> ok) throws Exception {
        int seen = replies.size();
        Stub.until(() -> replies.size() > seen && ok.test(replies.get(replies.size() - 1)));
        return replies.get(replies.size() - 1);
    }

    @Test public void postsAtMost200PointsAndRemovesOnlyThoseSentUntilOffShift() throws Exception {
        String phone = start();
        LocationManager lm = app.getSystemService(LocationManager.class);
        for (int i = 1; i <= 250; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setAccuracy(10);
            fix.setTime(i * 5000L);
            fix.setElapsedRealtimeNanos(i * 5_000_000_000L);
            shadowOf(lm).simulateLocation(fix);
        }
        replyWhere(j -> true);
        assertEquals(200, Stub.held(phone).getInt("points"));
        replyWhere(j -> true);
        assertEquals(250, Stub.held(phone).getInt("points"));
        Api.call(app, "POST", "/go/shift", Api.json("on", false));
        replyWhere(j -> !j.optBoolean("on_shift"));
        Stub.until(() -> shadowOf(shift.get()).isStoppedBySelf());
    }

    @Test public void alertsOnceForAnOfferAndForARiseInUnread() throws Exception {
        String phone = start();
        int id = 100 + Stub.op("/op/offer", "phone", phone, "merchant", "Fırın", "address", "Cadde 1",
                "seconds", 60).getInt("no");
        replyWhere(j -> j.optJSONArray("orders").length() == 1);
        assertNotNull(shadowOf(notes).getNotification(id));
        notes.cancelAll();
        replyWhere(j -> true);
        assertNull(shadowOf(notes).getNotification(id));
        Stub.op("/op/message", "phone", phone, "text", "Merhaba");
        replyWhere(j -> j.optInt("unread") == 1);
        assertTrue(shadowOf(notes).getNotification(3).extras.getString("android.text").startsWith("1 okunmamış"));
        notes.cancelAll();
        Api.call(app, "GET", "/go/messages", null);
        replyWhere(j -> j.optInt("unread") == 0);
        assertNull(shadowOf(notes).getNotification(3));
    }
}
