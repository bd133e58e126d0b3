/*
 * Tests connecting the app to EV3 bricks through shadowed Bluetooth. BrickBluetooth bonds Ev3Brick
 * objects or places them nearby, then a test taps the app's connect control and uses host.await to
 * poll for the brick's running program, a dialog fragment or a started screen. newProcess and
 * endProcess reset the app's Bluetooth singletons by reflection, so each test acts as a new
 * process. CustomControlActivityTest calls them too. choose picks a brick in the device dialog by
 * its listed name.
 */
package com.alnolin.lms.ev3.retail.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.alnolin.lms.ev3.comm.PBrick;
import com.alnolin.lms.ev3.comm.android.PBrickAndroidConnector;
import com.alnolin.lms.ev3.protocol.Ev3Client;
import com.alnolin.lms.ev3.retail.custom.CustomControlActivity;
import com.alnolin.lms.ev3.retail.models.SelectModelActivity;
import com.alnolin.lms.ev3.retail.models.TrackerActivity;
import com.alnolin.mindstorms.robotcommander.R;
import com.torlator.ServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.BrickBluetooth;
import standin.Ev3Brick;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BrickBluetooth.Adapter.class, BrickBluetooth.Device.class, BrickBluetooth.Socket.class})
public class ConnectBrickTest {
	// The program path the pad uploads and starts. A brick running it shows that the whole
	// connection finished.
	private static final String PROGRAM = "/mnt/ramdisk/prjs/mobile.rbf";
	private final ServiceHost host = new ServiceHost();

	@Before
	public void setUp() {
		newProcess();
	}

	@After
	public void tearDown() {
		endProcess();
	}

	/**
	 * Each test is a new app process with Bluetooth on: the app's Bluetooth singletons start afresh
	 * on this test's application and adapter.
	 */
	public static void newProcess() {
		Application app = RuntimeEnvironment.getApplication();
		// Receivers are registered only when none handles bond-state changes on this application.
		// When none does, endProcess first drops the old registry so that registerReceivers works
		// on a new one.
		if (!shadowOf(app).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED))) {
			endProcess();
			BroadcastReceiverRegistry.getInstance().registerReceivers();
		}
		// Cleared so that getInstance builds each singleton again on this test's application and
		// adapter.
		ReflectionHelpers.setStaticField(PairingManager.class, "instance", null);
		ReflectionHelpers.setStaticField(PBrickAndroidConnector.class, "singletonObject", null);
		ReflectionHelpers.setStaticField(Ev3Client.class, "instance", null);
		// Bluetooth is turned on last, after the singletons are cleared.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** The process ends: the next test's application makes its own Bluetooth singletons. */
	public static void endProcess() {
		ReflectionHelpers.setStaticField(PairingManager.class, "instance", null);
		ReflectionHelpers.setStaticField(PBrickAndroidConnector.class, "singletonObject", null);
		ReflectionHelpers.setStaticField(Ev3Client.class, "instance", null);
		// Only endProcess clears the registry, so newProcess registers receivers again only after
		// it.
		ReflectionHelpers.setStaticField(BroadcastReceiverRegistry.class, "instance", null);
	}

	@Test
	public void runButtonConnectsToTheBondedBrick() throws Exception {
		Ev3Brick brick = BrickBluetooth.bond("EV3", Ev3Brick.ADDRESS);
		CustomControlActivity pad = Robolectric.buildActivity(CustomControlActivity.class).setup().get();

		pad.findViewById(R.id.edit).performClick();
		// A progress dialog shows while the connection runs.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		// onConnected uploads the pad's program and starts it
		host.await(() -> PROGRAM.equals(brick.getRunningProgram()));
		assertTrue(Ev3Client.getInstance().isConnected());
		// The progress dialog is dismissed once the program runs.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void catalogRobotOpensOnceConnected() throws Exception {
		BrickBluetooth.bond("EV3", Ev3Brick.ADDRESS);
		SelectModelActivity select = Robolectric.buildActivity(SelectModelActivity.class).setup().get();
		// Activities started during setup are cleared, so the next one found is the tracker.
		shadowOf(select).clearNextStartedActivities();

		select.findViewById(R.id.model_image).performClick();
		host.await(() -> shadowOf(select).peekNextStartedActivity() != null);
		assertEquals(TrackerActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Ev3Client.getInstance().isConnected());
	}

	@Test
	public void severalBondedAreListedAndTheChosenOneConnects() throws Exception {
		BrickBluetooth.bond("EV3", Ev3Brick.ADDRESS);
		// With a second bonded brick, the app lists both instead of connecting to one.
		Ev3Brick chosen = BrickBluetooth.bond("Second", "00:16:53:40:00:02");
		CustomControlActivity pad = Robolectric.buildActivity(CustomControlActivity.class).setup().get();

		pad.findViewById(R.id.edit).performClick();
		choose("Second", 2);
		host.await(() -> PROGRAM.equals(chosen.getRunningProgram()));
	}

	@Test
	public void foundBricksArePairedWithPin1234_aFailingBondShowsPairingFailed() throws Exception {
		// The first nearby brick expects a different PIN from the second, so bonding with it fails
		// and bonding with the second succeeds.
		BrickBluetooth.nearby("Changed", "00:16:53:40:00:02", "4321");
		Ev3Brick brick = BrickBluetooth.nearby("EV3", Ev3Brick.ADDRESS, "1234");
		CustomControlActivity pad = Robolectric.buildActivity(CustomControlActivity.class).setup().get();

		pad.findViewById(R.id.edit).performClick();
		choose("Changed", 2);
		host.await(() -> pad.getSupportFragmentManager().findFragmentByTag("BluetoothPairingFailedDialog") != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Idling clears the dismissed dialog before the connection is asked for again.
		shadowOf(Looper.getMainLooper()).idle();
		pad.findViewById(R.id.edit).performClick();
		choose("EV3", 2);
		host.await(() -> PROGRAM.equals(brick.getRunningProgram()));
	}

	@Test
	public void failedSocketShowsConnectionFailedWhoseRetryTriesAgain_otherModeShowsWrongMode() throws Exception {
		Ev3Brick brick = BrickBluetooth.bond("EV3", Ev3Brick.ADDRESS);
		// A switched-off brick makes the first socket fail. iOS mode makes the later attempt reach
		// a brick in the wrong mode.
		BrickBluetooth.setSwitchedOn(Ev3Brick.ADDRESS, false);
		brick.setIosMode(true);
		CustomControlActivity pad = Robolectric.buildActivity(CustomControlActivity.class).setup().get();

		pad.findViewById(R.id.edit).performClick();
		host.await(() -> pad.getSupportFragmentManager().findFragmentByTag("ConnectionFailedDialog") != null);

		// The brick is switched on before Retry, so the retry connects and meets the wrong mode.
		BrickBluetooth.setSwitchedOn(Ev3Brick.ADDRESS, true);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.await(() -> pad.getSupportFragmentManager().findFragmentByTag("BluetoothWrongModeDialog") != null);
	}

	@Test
	public void aReplacedAttemptLeavesTheNewerConnectionAlone() throws Exception {
		BrickBluetooth.bond("EV3", Ev3Brick.ADDRESS);
		PBrick brick = PairingManager.getInstance().getPairedEv3s().iterator().next();
		PBrickAndroidConnector connector = PBrickAndroidConnector.getInstance();

		// Two connects to the same brick, the second replacing the first.
		connector.connect(brick, null);
		connector.connect(brick, null);
		host.await(() -> connector.isConnected());
		// The sleep and the idle give the replaced attempt time to end and post its result. The
		// connector must still hold the newer connection to the same brick.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(connector.isConnected());
		assertSame(brick, connector.getPBrick());
	}

	/** Picks the brick of this name in the device selection dialog, which lists this many. */
	private static void choose(String name, int listed) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter bricks = dialog.getListView().getAdapter();
		assertEquals(listed, bricks.getCount());
		for (int i = 0; i < bricks.getCount(); i++) {
			// An item matches on its text's first line, the name followed by a newline, so a name
			// that merely starts with the given one does not match.
			if (bricks.getItem(i).toString().startsWith(name + "\n")) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		// Reached only when no listed brick has that name.
		throw new AssertionError(name + " not listed");
	}
}
