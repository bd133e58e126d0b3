package com.alnolin.lms.ev3.retail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.torlator.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.StubServer;

/**
 * The start command (README), not a test: with -Dapp.start=true it starts the stand-in servers and
 * opens the app as a user does, the manifest's launcher activity under EV3Application, then runs
 * it (services, main looper, clock) through the splash; each screen the app starts is opened in
 * turn. It prints the screens and dialogs shown and stops once a screen other than the launcher
 * shows, or after a minute. Without the property it does nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        if (!Boolean.getBoolean("app.start")) {
            return;
        }
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("App: " + app.getClass().getName());
        Activity screen = open(intent);
        Activity launcher = screen;
        Dialog dialog = null;
        ServiceHost services = new ServiceHost();
        for (int ms = 0; ms < 60000 && screen == launcher; ms += 100) {
            int[] step = {0};
            services.await(() -> step[0]++ > 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()) {
                dialog = ShadowDialog.getLatestDialog();
                System.out.println("Dialog: " + (dialog instanceof AlertDialog
                        ? shadowOf((AlertDialog) dialog).getTitle() + " - " + shadowOf((AlertDialog) dialog).getMessage()
                        : dialog.getClass().getName()));
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                screen = open(next);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("Showing: " + screen.getClass().getName());
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        System.out.println("Opening: " + name);
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }
}
