package com.belbeto.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));
    private final Push push = Robolectric.setupService(Push.class);

    private void receive(String kind, String no) {
        push.onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("kind", kind).addData("no", no).build());
    }

    private void shown(int id, String title, String tab) {
        Notification n = notes.getNotification(id);
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(tab, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("tab"));
    }

    @Test public void nothingIsShownWhileSignedOut() {
        receive("task", "7");
        receive("msg", "0");
        assertEquals(0, notes.size());
    }

    @Test public void taskAlertsOnceAndGoneReplacesIt() {
        Api.prefs(app).edit().putString("token", "t").commit();
        receive("task", "7");
        receive("task", "7");
        assertEquals(1, notes.size());
        shown(107, "Yeni görev #7", "tasks");
        receive("gone", "7");
        assertNull(notes.getNotification(107));
        shown(4, "Görev kaldırıldı #7", "tasks");
    }

    @Test public void msgAlertsOnlyOffShift() {
        Api.prefs(app).edit().putString("token", "t").commit();
        ShiftService.running = true;
        receive("msg", "0");
        assertEquals(0, notes.size());
        ShiftService.running = false;
        receive("msg", "0");
        shown(3, "Operatörden mesaj", "msg");
    }

    @Test public void lostWarnsOnlyWhenTheServerHasTheCourierOnShift() throws Exception {
        Stub.signIn(app);
        receive("lost", "0");
        assertEquals(0, notes.size());
        Api.call(app, "POST", "/go/shift", Api.json("on", true));
        receive("lost", "0");
        shown(5, "Konumunuz alınamıyor", "tasks");
        assertEquals("Konum iznini açın", notes.getNotification(5).extras.getString(Notification.EXTRA_TEXT));
    }
}
