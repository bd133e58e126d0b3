/*
 * Drives TrackerActivity end to end against a simulated EV3 brick bonded over shadowed Bluetooth.
 * A shared ServiceHost runs started services and the main looper while tests wait. Tests reach the
 * screen through the model selection screen, the way a user would. They check which files are
 * uploaded and how, that the program starts and stops, how touches on the treads and the tool
 * buttons change the program's globals, and that a brick in iOS mode is refused and can be used
 * once it leaves that mode. Each test is framed by ConnectBrickTest.newProcess and endProcess.
 */
package com.alnolin.lms.ev3.retail.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnolin.lms.ev3.protocol.Ev3Client;
import com.alnolin.lms.ev3.protocol.FileEntry;
import com.alnolin.lms.ev3.retail.bluetooth.ConnectBrickTest;
import com.alnolin.mindstorms.robotcommander.R;
import com.torlator.ServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.BrickBluetooth;
import standin.Ev3Brick;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BrickBluetooth.Adapter.class, BrickBluetooth.Device.class, BrickBluetooth.Socket.class})
public class TrackerActivityTest {
	// The brick folder that the Tracker files are put into; assertions build the file paths they
	// expect from it.
	private static final String PROJECT = "/home/root/lms2012/prjs/tracker/";
	private final ServiceHost host = new ServiceHost();
	// Every screen opened through tapTracker is added here so tearDown can find the ones a test
	// left open.
	private final List<ActivityController<TrackerActivity>> screens = new ArrayList<>();

	@Before
	public void setUp() {
		ConnectBrickTest.newProcess();
	}

	@After
	public void tearDown() {
		// Screens end with the process, so no drive timer of theirs sends on the next test's link.
		for (ActivityController<TrackerActivity> screen : screens) {
			// leave() already destroys its screen, so only screens still alive are paused, stopped
			// and destroyed here.
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
		ConnectBrickTest.endProcess();
	}

	/** Taps Tracker on model selection and opens the screen that it starts. */
	private ActivityController<TrackerActivity> tapTracker() throws Exception {
		SelectModelActivity select = Robolectric.buildActivity(SelectModelActivity.class).setup().get();
		// Drops any activities recorded during setup, so the peek below sees only the one started
		// by the click.
		shadowOf(select).clearNextStartedActivities();
		select.findViewById(R.id.model_image).performClick();
		// The start can come only after the services and the looper have done their work, so this
		// polls through host rather than reading the result at once.
		host.await(() -> shadowOf(select).peekNextStartedActivity() != null);
		// The activity is built from the recorded intent, so the screen receives whatever extras
		// model selection put into it.
		screens.add(Robolectric.buildActivity(TrackerActivity.class, shadowOf(select).getNextStartedActivity()).setup());
		return screens.get(screens.size() - 1);
	}

	/** Opens Tracker from model selection on the bonded brick; returns once its program is started. */
	private ActivityController<TrackerActivity> open(Ev3Brick brick) throws Exception {
		// Taking the count first means the wait below needs a new start, not one left from an
		// earlier open of the same brick.
		int started = brick.getStartedPrograms().size();
		ActivityController<TrackerActivity> tracker = tapTracker();
		// The wait also requires the latest dialog to be closed, so control returns only after the
		// screen has finished showing what it put up while starting.
		host.await(() -> brick.getStartedPrograms().size() > started && !ShadowDialog.getLatestDialog().isShowing());
		return tracker;
	}

	private void leave(ActivityController<TrackerActivity> tracker) throws Exception {
		tracker.get().findViewById(R.id.close).performClick();
		// Moves the main looper 3 s forward so that delayed work posted by the close runs before
		// the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(tracker.get().isFinishing());
		tracker.pause().stop().destroy();
	}

	@Test(timeout = 30000)
	public void opensUploadingChangedFilesOnlyStartsAndLeaves() throws Exception {
		Ev3Brick brick = BrickBluetooth.bond("EV3", Ev3Brick.ADDRESS);
		// A file whose contents differ is put at the project's stop.rsf before opening, so the
		// brick does not already match the app's copy.
		brick.putFile(PROJECT + "stop.rsf", "changed".getBytes());
		// the archive goes up, unpacks into the project folder and is deleted; the program starts
		ActivityController<TrackerActivity> tracker = open(brick);

		assertEquals(1, brick.getUnpackedArchives().size());
		assertEquals(Arrays.asList(PROJECT + "tracker.rbf"), brick.getStartedPrograms());
		assertFalse(brick.getFiles().containsKey("/home/root/lms2012/prjs/tracker.raf"));
		// Each brick listing and each non-.raf tool file becomes "name modified". Equal sizes plus
		// containment means that, after the upload, every shipped file is on the brick with the
		// app's modified time.
		List<String> listed = new ArrayList<String>();
		for (FileEntry entry : Ev3Client.getInstance().listFiles(PROJECT)) {
			listed.add(entry.getName() + " " + entry.getModified());
		}
		List<String> shipped = new ArrayList<String>();
		for (ProgramFile file : tracker.get().getToolFiles()) {
			if (!file.getFileName().endsWith(".raf")) {
				shipped.add(file.getFileName() + " " + file.getModified());
			}
		}
		assertEquals(shipped.size(), listed.size());
		assertTrue(listed.containsAll(shipped));

		leave(tracker);
		// Leaving must stop the program on the brick and close the client connection.
		host.await(() -> brick.getRunningProgram() == null);
		assertFalse(Ev3Client.getInstance().isConnected());

		// the second start, on the brick switched on again, finds every file there
		Ev3Brick again = BrickBluetooth.bond("EV3", Ev3Brick.ADDRESS);
		// A second simulated brick on the same address gets every file the first one ended with,
		// standing for the brick switched on again.
		for (Map.Entry<String, byte[]> file : brick.getFiles().entrySet()) {
			again.putFile(file.getKey(), file.getValue());
		}
		open(again);
		// Nothing needs sending this time, so no archive is unpacked and the program simply runs.
		assertEquals(0, again.getUnpackedArchives().size());
		assertEquals(PROJECT + "tracker.rbf", again.getRunningProgram());
	}

	@Test(timeout = 30000)
	public void drivesAndUsesTools() throws Exception {
		Ev3Brick brick = BrickBluetooth.bond("EV3", Ev3Brick.ADDRESS);
		TrackerActivity activity = open(brick).get();

		// left tread half way forward, right tread half way back, then both let go
		View treads = activity.findViewById(R.id.track_control);
		// Touch positions are given as fractions of the control's size, so the quarter and
		// three-quarter points stay inside it whatever its layout size is.
		float w = treads.getWidth(), h = treads.getHeight();
		touch(treads, MotionEvent.ACTION_DOWN, w / 4, h / 4);
		// The second finger comes down as pointer index 1, encoded into the action above
		// ACTION_POINTER_INDEX_SHIFT, while the first stays where it was.
		touch(treads, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, w / 4, h / 4, w * 3 / 4, h * 3 / 4);
		// The two tread values are read from program globals 1 and 2.
		host.await(() -> brick.getProgramGlobals()[1] == 50 && brick.getProgramGlobals()[2] == -50);
		touch(treads, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, w / 4, h / 4, w * 3 / 4, h * 3 / 4);
		touch(treads, MotionEvent.ACTION_UP, w / 4, h / 4);
		// Once both fingers are up, both tread values fall back to 0 and global 0 must read 11.
		host.await(() -> brick.getProgramGlobals()[0] == 11 && brick.getProgramGlobals()[1] == 0 && brick.getProgramGlobals()[2] == 0);

		// the grabber's grab; the blender's spin, which disables its button until the tool changes
		ViewPager pager = activity.findViewById(R.id.pager_tools);
		ViewFlipper flipper = activity.findViewById(R.id.flipper_tools);
		TextView label = activity.findViewById(R.id.tool_label);
		View next = activity.findViewById(R.id.btn_next_tool);
		View spinCw = activity.findViewById(R.id.btn_spin_cw);
		// One step forward reaches the grabber, whose grab button sets global 0 to 7.
		next.performClick();
		activity.findViewById(R.id.btn_grab).performClick();
		host.await(() -> brick.getProgramGlobals()[0] == 7);
		next.performClick();
		next.performClick();
		// Pager and flipper must stay on the same index; index 3 is the blender, the last tool, so
		// the next button is hidden there.
		assertEquals(3, pager.getCurrentItem());
		assertEquals(3, flipper.getDisplayedChild());
		assertEquals(activity.getString(R.string.tool_blender), label.getText().toString());
		assertEquals(View.GONE, next.getVisibility());
		// Spinning sets global 0 to 8 and disables the spin button.
		spinCw.performClick();
		host.await(() -> brick.getProgramGlobals()[0] == 8);
		assertFalse(spinCw.isEnabled());

		// Stepping back to the shooter at index 2 brings the next button back and enables spin
		// again.
		activity.findViewById(R.id.btn_prev_tool).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals(activity.getString(R.string.tool_shooter), label.getText().toString());
		assertEquals(View.VISIBLE, next.getVisibility());
		assertTrue(spinCw.isEnabled());
	}

	@Test(timeout = 30000)
	public void aBrickInIosModeShowsWrongModeThenLeadsBack() throws Exception {
		Ev3Brick brick = BrickBluetooth.bond("EV3", Ev3Brick.ADDRESS);
		// The brick in iOS mode is reached through tapTracker rather than open(), because no
		// program start is expected.
		brick.setIosMode(true);
		TrackerActivity tracker = tapTracker().get();
		// The wrong-mode notice is found by its fragment tag.
		host.await(() -> tracker.getSupportFragmentManager().findFragmentByTag("BluetoothWrongModeDialog") != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// After 3 s of idling, nothing has been started, the client is not connected and the
		// screen is still open until the user answers.
		assertTrue(brick.getStartedPrograms().isEmpty());
		assertFalse(Ev3Client.getInstance().isConnected());
		assertFalse(tracker.isFinishing());

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(tracker.isFinishing());

		// The same brick, once out of iOS mode, opens normally and runs the program.
		brick.setIosMode(false);
		open(brick);
		assertEquals(PROJECT + "tracker.rbf", brick.getRunningProgram());
	}

	// Builds one MotionEvent from x,y pairs, with pointer ids 0 to n-1 in order, and sends it to
	// the view; an odd trailing value is ignored.
	private static void touch(View view, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down and event time are both now; meta state, button state, device id, edge flags,
		// source and flags are 0, and both precisions are 1.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
