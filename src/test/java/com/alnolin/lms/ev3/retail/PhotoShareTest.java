/*
 * Covers the photo path from app start through camera, preview, share and sign-in. startApp starts
 * GalleryServer, signs the user out, launches LaunchActivity and waits in next for model selection
 * before ending the splash. next is the driver the tests share: it advances services and the main
 * looper 100 ms at a time until the app starts an activity that has a component, then asserts the
 * class and sets it up. Capture runs against the PhoneCamera shadow. The share tests start from a
 * JPEG written by openShare and check what GalleryServer stored or which error dialog showed.
 */
package com.alnolin.lms.ev3.retail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alnolin.lms.ev3.retail.camera.CameraActivity;
import com.alnolin.lms.ev3.retail.camera.PreviewPhotoActivity;
import com.alnolin.lms.ev3.retail.models.SelectModelActivity;
import com.alnolin.lms.ev3.retail.share.ShareActivity;
import com.alnolin.lms.ev3.retail.user.LegoUserAuth;
import com.alnolin.lms.ev3.retail.user.SignInActivity;
import com.alnolin.mindstorms.robotcommander.R;
import com.torlator.ServiceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.GalleryServer;
import standin.PhoneCamera;

/** The photo job from the app's start: camera, preview, share to the gallery, sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneCamera.class, PhoneCamera.Display.class})
public class PhotoShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost services = new ServiceHost();
    private GalleryServer gallery;
    private SelectModelActivity models;

    /** Opens the app from the launcher: splash and config load, then model selection. */
    @Before
    public void startApp() throws Exception {
        gallery = GalleryServer.start();
        // Tests start signed out, so the first share has to go through sign-in.
        LegoUserAuth.getInstance().logout();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Built directly rather than through AppStart, so closing it below is left to this method.
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup();
        models = next(SelectModelActivity.class);
        // The splash is ended only after model selection has opened.
        launch.pause().stop().destroy();
    }

    @Test
    public void captureOpensPreview() throws Exception {
        models.findViewById(R.id.menu).performClick();
        // The menu dialog shows after the looper idles, so its camera button is looked up only
        // then.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera).performClick();
        CameraActivity camera = next(CameraActivity.class);
        // Opening the camera records that the share info dialog has been shown.
        assertTrue(EV3Application.hasShownShareInfoDialog(app));
        SurfaceView preview = camera.findViewById(R.id.camera_preview);
        // The SurfaceView has no real surface. Emitting surfaceChanged at the view's size lets the
        // activity start the preview.
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, preview.getWidth(), preview.getHeight());
        // The activity's camera is read from its field by reflection.
        Camera device = ReflectionHelpers.getField(camera, "mCamera");
        assertTrue(shadowOf(device).isPreviewing());

        // The flash button toggles. The first click selects it and sets FLASH_MODE_ON, and the
        // second sets FLASH_MODE_OFF.
        camera.findViewById(R.id.btn_flash).performClick();
        assertTrue(camera.findViewById(R.id.btn_flash).isSelected());
        assertEquals(Camera.Parameters.FLASH_MODE_ON, device.getParameters().getFlashMode());
        camera.findViewById(R.id.btn_flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, device.getParameters().getFlashMode());

        camera.findViewById(R.id.btn_capture).performClick();
        PreviewPhotoActivity photo = next(PreviewPhotoActivity.class);
        // The path arrives as a Uri extra, whose path names the saved file.
        File file = new File(((Uri) photo.getIntent().getParcelableExtra(PreviewPhotoActivity.EXTRA_PATH)).getPath());
        byte[] jpeg = Files.readAllBytes(file.toPath());
        // FF D8 is the JPEG start-of-image marker, so the file holds a JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap shown = ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertEquals(600, shown.getWidth());
        assertEquals(800, shown.getHeight());

        photo.findViewById(R.id.btn_trash).performClick();
        // Trash returns to the camera.
        assertEquals(CameraActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareSignsInThenReachesGallery() throws Exception {
        ShareActivity share = openShare();
        // Share is enabled only once all three fields are filled; openShare checked that it was
        // off with two.
        assertTrue(share.findViewById(R.id.btn_share).isEnabled());
        // A tap beside the fields, with no view focused, hides no keyboard and leaves the screen as it is.
        long t = SystemClock.uptimeMillis();
        share.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        share.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        // Signed out, so the tap starts sign-in instead of an upload.
        share.findViewById(R.id.btn_share).performClick();

        SignInActivity signIn = next(SignInActivity.class);
        // The WebView is the first child of the last FrameLayout in the content view.
        WebView page = (WebView) ((FrameLayout) signIn.getContentView().getChildAt(signIn.getContentView().getChildCount() - 1)).getChildAt(0);
        assertEquals("http://dev.corp.shop.example/account/login", shadowOf(page).getLastLoadedUrl());
        // The user signs in on the account page: it sets the session cookie and the page loads again.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        // From here GalleryServer accepts the session for this user name.
        gallery.signIn("alice");
        // Passing the last URL to the client's own shouldOverrideUrlLoading replays the page load
        // through it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, shadowOf(page).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        // Sign-in finishes itself and shows the logged-in toast.
        assertTrue(signIn.isFinishing());
        assertEquals(app.getString(R.string.you_are_now_logged_in_), ShadowToast.getTextOfLatestToast());

        share.findViewById(R.id.btn_share).performClick();
        // The second tap uploads; await runs until the share screen is finishing.
        services.await(share::isFinishing);
        assertEquals("Project shared!", ShadowToast.getTextOfLatestToast());
        // The one stored project carries the entered fields, plus the photo as mainImage of type
        // image/jpeg.
        GalleryServer.Project project = gallery.projects.get(0);
        assertEquals("alice", project.owner.name);
        assertEquals("Tracker", project.title);
        assertEquals("Drives on treads", project.description);
        assertEquals("robot, tracker", project.tags);
        assertEquals("mainImage", project.images.get(0).name);
        assertEquals("image/jpeg", project.images.get(0).contentType);
        // The bytes match what openShare wrote, so the photo is uploaded unchanged.
        assertArrayEquals(PhoneCamera.jpeg(800, 600), project.images.get(0).data);
    }

    @Test
    public void shareFailuresShowTheirMessages() throws Exception {
        ShareActivity share = openShare();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved and then cleared. With no network, the tap shows
        // share_network_unavailable straight away.
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        share.findViewById(R.id.btn_share).performClick();
        assertEquals(app.getString(R.string.share_network_unavailable), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

        // The saved network is restored, so the next tap gets as far as the request.
        shadowOf(network).setActiveNetworkInfo(connected);
        // Signed in with a session the gallery does not know (expired): it refuses the upload.
        LegoUserAuth.getInstance().processCookies(".ASPXAUTH=expired-session");
        share.findViewById(R.id.btn_share).performClick();
        // The error comes after the request, so await polls until the latest dialog carries
        // share_network_error.
        services.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && app.getString(R.string.share_network_error).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        // The screen stays open for another try, and the gallery stored nothing.
        assertFalse(share.isFinishing());
        assertTrue(gallery.projects.isEmpty());
    }

    /** A photo in the preview, shared on: the share screen with its three fields filled in. */
    private ShareActivity openShare() throws Exception {
        // The photo is written to the app cache as if it had just been captured.
        File file = new File(app.getCacheDir(), "photo.jpg");
        Files.write(file.toPath(), PhoneCamera.jpeg(800, 600));
        Intent intent = new Intent(app, PreviewPhotoActivity.class).putExtra(PreviewPhotoActivity.EXTRA_PATH, Uri.fromFile(file));
        // The preview is built only to press share; its controller is not kept or closed.
        Robolectric.buildActivity(PreviewPhotoActivity.class, intent).setup().get().findViewById(R.id.btn_share).performClick();
        ShareActivity share = next(ShareActivity.class);
        ((EditText) share.findViewById(R.id.edit_name)).setText("Tracker");
        ((EditText) share.findViewById(R.id.edit_desc)).setText("Drives on treads");
        // With a name and a description but no tags, share stays off.
        assertFalse(share.findViewById(R.id.btn_share).isEnabled());
        ((EditText) share.findViewById(R.id.edit_tags)).setText("robot, tracker");
        return share;
    }

    /**
     * Runs services, main looper and clock until the app starts one of its screens; opens it.
     * System screens (the permission request) are left unanswered.
     */
    private <T extends Activity> T next(Class<T> type) throws Exception {
        // A one-element array, so the lambda can hand back the intent it found.
        Intent[] started = {null};
        services.await(() -> {
            // Each check advances the clock by 100 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Intents without a component, such as the permission request, are drained and
            // skipped. The loop stops at the first intent with a component or when none remain.
            while ((started[0] = shadowOf(app).getNextStartedActivity()) != null && started[0].getComponent() == null) { }
            return started[0] != null;
        });
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        // The activity is set up from the started intent, so it gets that intent's extras.
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }
}
