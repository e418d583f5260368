package com.belbeto.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.location.LocationManager;
import android.provider.MediaStore;

import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> ui;
    private ServiceController<ShiftService> shift;

    @After public void tearDown() {
        if (shift != null) shift.destroy();
    }

    private MainActivity launch() throws Exception {
        ui = Robolectric.buildActivity(MainActivity.class).setup();
        return ui.get();
    }

    private void tap(String text) { Stub.view(ui.get(), text).performClick(); }

    private void shows(String text) throws Exception {
        Stub.until(() -> Stub.screen(ui.get()).contains(text));
    }

    @Test public void signInRefusesEmptyFieldsAndPlainHttpThenStoresTheToken() throws Exception {
        String phone = Stub.courier();
        launch();
        Stub.view(ui.get(), "Sunucu adresi").setText(Stub.url());
        Stub.view(ui.get(), "Telefon").setText(phone);
        tap("Giriş yap");
        assertTrue(Stub.screen(ui.get()).contains("Tüm alanları doldurun"));
        Stub.view(ui.get(), "Şifre").setText("wrong");
        Stub.view(ui.get(), Stub.url()).setText("http://localhost");
        tap("Giriş yap");
        assertTrue(Stub.screen(ui.get()).contains("https:// ile başlamalı"));
        Stub.view(ui.get(), "http://localhost").setText(Stub.url());
        tap("Giriş yap");
        shows("Telefon veya şifre hatalı");
        assertEquals("", Api.token(app));
        Stub.view(ui.get(), "wrong").setText("pw");
        tap("Giriş yap");
        shows("Vardiyaya başla");
        assertFalse(Api.token(app).isEmpty());
        assertEquals(Stub.url(), Api.server(app));
    }

    @Test public void signOutRetractsThePushToken() throws Exception {
        String phone = Stub.signIn(app);
        launch();
        Robolectric.setupService(Push.class).onNewToken("fcm-1");
        Stub.until(() -> "fcm-1".equals(Api.prefs(app).getString("push", "")));
        assertEquals("fcm-1", Stub.held(phone).getString("push"));
        tap("Çıkış yap");
        shows("Giriş yap");
        assertEquals("", Api.token(app));
        Stub.until(() -> Stub.held(phone).getString("push").isEmpty());
    }

    @Test public void shiftSendsLocationAndTheScreenFollows() throws Exception {
        String phone = Stub.signIn(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        launch();
        shows("Vardiyaya başla");
        tap("Vardiyaya başla");
        shows("Vardiyayı bitir");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ShiftService.class.getName(), started.getComponent().getClassName());
        shadowOf(app.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77);
        shift = Robolectric.buildService(ShiftService.class, started).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setAccuracy(10);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        Stub.op("/op/offer", "phone", phone, "merchant", "Fırın", "address", "Cadde 1", "seconds", 60);
        shows("Fırın, Cadde 1");
        Stub.until(() -> Stub.held(phone).getInt("points") == 1);
        JSONObject held = Stub.held(phone);
        assertEquals(77, held.getInt("battery"));
        assertEquals("ok", held.getString("device"));
        assertTrue(held.getBoolean("on_shift"));
    }

    @Test public void a401EndsTheSession() throws Exception {
        String phone = Stub.signIn(app);
        launch();
        shows("Vardiyaya başla");
        // Signing in elsewhere invalidates this token.
        Api.call(app, "", "POST", "/go/login", Api.json("phone", phone, "password", "pw"));
        tap("Mesajlar");
        shows("Oturum geçersiz");
        assertEquals("", Api.token(app));
        assertTrue(Stub.screen(ui.get()).contains("Giriş yap"));
    }

    @Test public void aNotificationOpensItsTab() throws Exception {
        String phone = Stub.signIn(app);
        Stub.op("/op/message", "phone", phone, "text", "Depoya uğrayın");
        launch();
        Push push = Robolectric.setupService(Push.class);
        push.onMessageReceived(new com.google.firebase.messaging.RemoteMessage.Builder("x@fcm")
                .addData("kind", "msg").build());
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3);
        ui.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        shows("Depoya uğrayın");
        assertFalse(Stub.view(ui.get(), "Mesajlar").isEnabled());
    }

    @Test public void anOfferIsAcceptedByATapUntilItRunsOut() throws Exception {
        String phone = Stub.signIn(app);
        int old = Stub.op("/op/offer", "phone", phone, "merchant", "Eski", "address", "Yol 2", "seconds", 0).getInt("no");
        int no = Stub.op("/op/offer", "phone", phone, "merchant", "Yeni", "address", "Yol 3", "seconds", 60).getInt("no");
        launch();
        shows("Yeni, Yol 3");
        tap("#" + old + " ");
        shows("Teklifin süresi doldu");
        tap("#" + no + " ");
        shows("Yeni, Yol 3 (kabul edildi)");
        assertTrue(Stub.held(phone).getJSONArray("orders").toString().contains("accepted"));
    }

    @Test public void deliverySendsTheProofPhoto() throws Exception {
        String phone = Stub.signIn(app);
        String id = Stub.op("/op/offer", "phone", phone, "merchant", "Büfe", "address", "Sokak 4",
                "seconds", 60).getString("id");
        Api.call(app, "POST", "/go/order", Api.json("id", id, "action", "accept"));
        launch();
        shows("Fotoğrafla teslim et");
        tap("Fotoğrafla teslim et");
        Intent camera = shadowOf(ui.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes through the content URI it was given.
        try (OutputStream out = app.getContentResolver().openOutputStream(
                camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, android.net.Uri.class))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        shadowOf(ui.get()).receiveResult(camera, MainActivity.RESULT_CANCELED, null);
        Thread.sleep(300);
        assertEquals("accepted", Stub.held(phone).getJSONArray("orders").getJSONObject(0).getString("status"));
        shadowOf(ui.get()).receiveResult(camera, MainActivity.RESULT_OK, null);
        shows("Görev yok");
        JSONObject o = Stub.held(phone).getJSONArray("orders").getJSONObject(0);
        assertEquals("delivered", o.getString("status"));
        assertEquals(4, o.getInt("photo"));
    }
}
