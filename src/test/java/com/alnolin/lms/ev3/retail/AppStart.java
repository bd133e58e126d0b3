/*
 * Runs the app under Robolectric the way the system would, for the start command and for the other
 * test classes. open builds and sets up the activity an intent names. run advances services and
 * the main looper in 100 ms steps and returns the next activity the app asked to start. closeAll
 * tears down every activity that open built. All opened controllers go into one static list, so
 * closeAll reaches screens opened from any test class. start links these in a loop that checks for
 * a new dialog and a new screen after each step.
 */
package com.alnolin.lms.ev3.retail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.torlator.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.BrickBluetooth;
import standin.Ev3Brick;
import standin.StubServer;

/**
 * The start command (README), not a test: surefire runs it only with -Dtest=AppStart. It starts the
 * stand-in servers and opens the app as a user does, the manifest's launcher activity under
 * EV3Application, then runs it (services, main looper, clock) through the splash; each screen the
 * app starts is opened in turn. It prints the screens and dialogs shown and stops once a screen
 * other than the launcher shows, or after a minute. Its open/run/closeAll do the system's part for
 * the tests too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BrickBluetooth.Adapter.class, BrickBluetooth.Device.class, BrickBluetooth.Socket.class})
public class AppStart {
    // Static, so it outlives one test instance: it holds, in opening order, every controller open
    // has built since the last closeAll.
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Test
    public void start() throws Exception {
        StubServer.start();
        // Bluetooth is on and the phone is bonded with one EV3 brick, the stand-in.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BrickBluetooth.bond("EV3", Ev3Brick.ADDRESS);
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("App: " + app.getClass().getName());
        // getLaunchIntentForPackage resolves the manifest's launcher activity, so the loop starts
        // from the screen a user would see first.
        Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity launcher = screen;
        Dialog dialog = null;
        ServiceHost services = new ServiceHost();
        // The loop ends as soon as open returns a different activity object than the launcher. The
        // counter only bounds it, at 600 steps of 100 ms.
        for (int ms = 0; ms < 60000 && screen == launcher; ms += 100) {
            Intent next = run(services, 100);
            // While no dialog has been shown, both sides are null and the check stops at the first
            // test. After that, only a new dialog that is still showing is printed, and only once.
            if (ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()) {
                dialog = ShadowDialog.getLatestDialog();
                // AlertDialogs are printed as title and message read through their shadow; other
                // dialogs by class name.
                System.out.println("Dialog: " + (dialog instanceof AlertDialog
                        ? shadowOf((AlertDialog) dialog).getTitle() + " - " + shadowOf((AlertDialog) dialog).getMessage()
                        : dialog.getClass().getName()));
            }
            if (next != null) {
                screen = open(next);
            }
        }
        // Two more seconds of main-looper time let the new screen's posted work run before its
        // name is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("Showing: " + screen.getClass().getName());
    }

    /** Creates and shows the screen the intent names, as the system does. */
    static Activity open(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        System.out.println("Opening: " + name);
        // setup takes the activity through create, start and resume as a launch would. The class
        // is loaded from the intent's component name, so the intent must name a component.
        screens.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup());
        // The controller just added is the last in the list; its activity is returned.
        return screens.get(screens.size() - 1).get();
    }

    /**
     * Runs the app's started services and main looper, 100 ms of clock a step, for ms or until it
     * starts a screen; returns that screen's intent, or null.
     */
    static Intent run(ServiceHost services, int ms) throws Exception {
        Intent next = null;
        // Each pass is one 100 ms step and the loop stops at the first started activity. A call
        // with ms 2000 runs at most 20 steps.
        for (int t = 0; t < ms && next == null; t += 100) {
            int[] step = {0};
            // step lives in an array so the lambda can change it. The condition is false on its
            // first check and true on every later one, so await returns by its second check.
            services.await(() -> step[0]++ > 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedActivity takes the intent off the queue, so each started screen is
            // returned once only.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next;
    }

    /** Ends every screen opened, as the system does when the app is closed. */
    static void closeAll() {
        for (ActivityController<? extends Activity> screen : screens) {
            // Lifecycle order after the resume that open ran.
            screen.pause().stop().destroy();
        }
        // Clearing stops a later closeAll from destroying the same activities twice.
        screens.clear();
    }
}
