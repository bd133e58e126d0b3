/*
 * Tests the app's start path. Each test opens the launcher through AppStart, advances services and
 * the main looper with AppStart.run, and then checks which screen comes next or which dialog is
 * shown. The app downloads its config from StubServer's /config.xml context, and answer rewrites
 * that config per test by text replacement of the file on disk. tearDown closes every screen and
 * restores a plain 200 answer, so no test leaves changed config or open activities behind.
 * LaunchActivity.configStatus is the static flag that launch waits on.
 */
package com.alnolin.lms.ev3.retail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.alnolin.lms.ev3.retail.camera.CameraActivity;
import com.alnolin.lms.ev3.retail.custom.CustomControlActivity;
import com.alnolin.lms.ev3.retail.custom.ModelDatabase;
import com.alnolin.lms.ev3.retail.models.SelectModelActivity;
import com.alnolin.lms.ev3.retail.terms.TermsAndConditionsActivity;
import com.alnolin.mindstorms.robotcommander.R;
import com.torlator.ServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StubServer;

/** The app from its launcher intent: splash, remote config, model selection, menu and info. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Robolectric's application; package-manager and started-activity lookups all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost services = new ServiceHost();
    /**
     * Set fresh in setUp; answer registers its handlers on it.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        // Screens are closed before the default answer is registered again.
        AppStart.closeAll();
        answer(200);
    }

    /** The config server answers with the status and the stand-in config, with each pair's first text replaced by its second. */
    private void answer(int status, String... replacements) {
        // The handler reads config.xml on every request, so a replacement applies to each load
        // until answer is called again.
        server.context("/config.xml", exchange -> {
            String xml = new String(Files.readAllBytes(new File(StubServer.WWW, "config.xml").toPath()), StandardCharsets.UTF_8);
            // replacements are taken in pairs of find and replace, so their count must be even.
            // String.replace swaps every occurrence. For example "<killswitch>0" and
            // "<killswitch>1" change every such element in the served text.
            for (int i = 0; i < replacements.length; i += 2) {
                xml = xml.replace(replacements[i], replacements[i + 1]);
            }
            StubServer.respond(exchange, status, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
        });
    }

    /** Opens the app from its launcher intent and runs it until the config load has ended (the clock stands). */
    private void launch() throws Exception {
        AppStart.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Waits only until configStatus leaves NOT_LOADED, for either a loaded or an error result.
        // Moving on to the next screen is left to AppStart.run.
        services.await(() -> LaunchActivity.configStatus != ConfigurationStatus.CONFIGURATION_STATUS_NOT_LOADED);
    }

    private AlertDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A latest dialog that is closed fails here. One that is not an AlertDialog fails at the
        // cast.
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private Intent click(View view) {
        // performClick runs the listener, and idling runs what it posted. The returned intent is
        // consumed, or is null if nothing was started.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launcherReachesModelSelectionWhosePagesOpenTheirScreens() throws Exception {
        // A 4 by 4 PNG is stored as a model before launch. This gives the pager a third page whose
        // model id can be checked on the intent.
        Bitmap preview = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        preview.compress(Bitmap.CompressFormat.PNG, 100, png);
        long saved = new ModelDatabase(app).insertModel(png.toByteArray());

        launch();
        // The splash's 1.1 s, then the intermediate screen's 1 s.
        assertNull(AppStart.run(services, 2000));
        // run stops at the first started screen, so 3000 is only a ceiling.
        Intent next = AppStart.run(services, 3000);
        assertEquals(SelectModelActivity.class.getName(), next.getComponent().getClassName());
        FragmentActivity select = (FragmentActivity) AppStart.open(next);
        // Model selection asks for both permissions in a single request.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(select).getLastRequestedPermission().requestedPermissions);
        ViewPager pager = select.findViewById(R.id.model_pager);
        // The third page comes from the model saved above.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Tracker", pager.getAdapter().getPageTitle(0));
        assertEquals("Custom control", pager.getAdapter().getPageTitle(1));

        pager.setCurrentItem(1);
        Intent pad = click(select.findViewById(R.id.model_image));
        assertEquals(CustomControlActivity.class.getName(), pad.getComponent().getClassName());
        // The built-in custom page opens an empty pad, with no model id.
        assertFalse(pad.hasExtra("extra_model_id"));
        pager.setCurrentItem(2);
        Intent model = click(select.findViewById(R.id.model_preview));
        assertEquals(CustomControlActivity.class.getName(), model.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the comparison with the saved row id.
        assertEquals(saved, model.getLongExtra("extra_model_id", -1));
        // No brick is paired: the connection starts by asking for one, under the pairing tutorial.
        pager.setCurrentItem(0);
        click(select.findViewById(R.id.model_image));
        assertNotNull(select.getSupportFragmentManager().findFragmentByTag("BluetoothSelectDeviceDialog"));
        // The help button in the device dialog opens the connect help page that the local server
        // provides.
        Intent help = click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_help));
        assertEquals("http://localhost/info/connect-help.html", help.getDataString());
    }

    @Test
    public void leavingTheSplashBeforeTheConfigAnswersLetsTheNextStartLoadIt() throws Exception {
        // The splash is opened and closed at once, while its config request is still unanswered.
        AppStart.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        AppStart.closeAll();
        // The answer reaches the closed splash.
        assertNull(AppStart.run(services, 1000));
        // A second launch must still load the config and reach model selection after the first
        // splash was closed mid-load.
        launch();
        Intent next = AppStart.run(services, 5000);
        assertEquals(SelectModelActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void killSwitchBlocksTheAppAndHoldsWhenTheConfigServerIsDown() throws Exception {
        // Only the kill switch element of the served config changes.
        answer(200, "<killswitch>0", "<killswitch>1");
        launch();
        // No screen follows within 5 s, because the dialog stops the path.
        assertNull(AppStart.run(services, 5000));
        AlertDialog blocking = shownDialog();
        assertEquals("This version of the app can no longer be used.", shadowOf(blocking).getMessage());
        // It cannot be cancelled and its positive button is hidden, so the dialog offers no way
        // past.
        assertFalse(shadowOf(blocking).isCancelable());
        assertEquals(View.GONE, blocking.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        AppStart.closeAll();
        // From here every config request fails with status 500.
        answer(500);
        // Nor is the config in the HTTP cache any more: the stored kill switch alone holds.
        for (File cached : app.getCacheDir().listFiles()) {
            cached.delete();
        }
        launch();
        assertNull(AppStart.run(services, 5000));
        // The load ended in error. The dialog differs from the first one, so the second launch
        // built it itself.
        assertEquals(ConfigurationStatus.CONFIGURATION_STATUS_LOADED_ERROR, LaunchActivity.configStatus);
        assertTrue(shownDialog() != blocking);
        assertEquals("This version of the app can no longer be used.", shadowOf(shownDialog()).getMessage());
    }

    @Test
    public void higherMinimumVersionShowsTheUpdateDialog() throws Exception {
        // Only the minimum version in the served config changes.
        answer(200, "<minimumversion>1.0.0", "<minimumversion>1.1.0");
        launch();
        assertNull(AppStart.run(services, 5000));
        AlertDialog update = shownDialog();
        assertEquals("A newer version of the app is needed. Please update it.", shadowOf(update).getMessage());
        // The positive button opens the app's play_store_url as a view intent.
        Intent store = click(update.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app.getString(R.string.play_store_url), store.getDataString());
    }

    @Test
    public void menuOpensBluetoothSettingsCameraAndInfoWithTheConfigsLinks() throws Exception {
        launch();
        // run returns model selection's intent once the config has loaded, and open shows that
        // screen.
        Activity select = AppStart.open(AppStart.run(services, 5000));
        // Each menu tap creates a dialog, so the latest dialog is looked up again after every tap.
        click(select.findViewById(R.id.menu));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_bluetooth)).getAction());
        click(select.findViewById(R.id.menu));
        Intent camera = click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera));
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The share info shows on the camera's first opening only.
        assertNotNull(((FragmentActivity) AppStart.open(camera)).getSupportFragmentManager().findFragmentByTag(CameraActivity.DIALOG_SHARE_INFO));
        assertNull(((FragmentActivity) AppStart.open(camera)).getSupportFragmentManager().findFragmentByTag(CameraActivity.DIALOG_SHARE_INFO));
        click(select.findViewById(R.id.menu));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_info));
        // The info dialog is kept so that both of its links are clicked on the same dialog.
        Dialog info = ShadowDialog.getLatestDialog();
        Intent privacy = click(info.findViewById(R.id.txt_privacy));
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://localhost/info/privacy.html", privacy.getDataString());
        assertEquals(TermsAndConditionsActivity.class.getName(), click(info.findViewById(R.id.txt_terms)).getComponent().getClassName());
    }
}
