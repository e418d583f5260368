package com.belbeto.go;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The run command's host (README): launches MainActivity under Robolectric, plays the user's
 *  steps from -Dsteps and prints the screen's text after each. Not one of the tests. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user allows what the app asks for.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(app, a, "start");
        for (String step : System.getProperty("steps", "").split(";")) {
            int eq = step.indexOf('=');
            if (eq > 0) Stub.view(a, step.substring(0, eq)).setText(step.substring(eq + 1));
            else if (!step.isEmpty()) Stub.view(a, step).performClick();
            else continue;
            settle(app, a, step);
        }
    }

    /** Lets replies come in for three seconds while fake time runs on, creating a service that
     *  the app started, as Android would; then prints the screen. */
    private static void settle(Application app, Activity a, String step) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        Stub.until(() -> {
            Intent s = shadowOf(app).getNextStartedService();
            if (s != null) Robolectric.buildService(ShiftService.class, s).create();
            return System.currentTimeMillis() > end;
        });
        System.out.println("--- " + step + "\n" + Stub.screen(a));
    }
}
