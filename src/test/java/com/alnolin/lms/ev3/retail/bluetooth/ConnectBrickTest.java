package com.alnolin.lms.ev3.retail.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.alnolin.lms.ev3.comm.android.PBrickAndroidConnector;
import com.alnolin.lms.ev3.protocol.Ev3Client;
import com.alnolin.lms.ev3.retail.custom.CustomControlActivity;
import com.alnolin.lms.ev3.retail.models.SelectModelActivity;
import com.alnolin.lms.ev3.retail.models.TrackerActivity;
import com.alnolin.mindstorms.robotcommander.R;
import com.torlator.ServiceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.BrickBluetooth;
import standin.Ev3Brick;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BrickBluetooth.Adapter.class, BrickBluetooth.Device.class, BrickBluetooth.Socket.class})
public class ConnectBrickTest {

	@Before
	public void setUp() {
		newProcess();
	}

	/**
	 * Each test is a new app process with Bluetooth on: the app's Bluetooth singletons start afresh
	 * on this test's application and adapter.
	 */
	public static void newProcess() {
		ReflectionHelpers.setStaticField(PairingManager.class, "instance", null);
		ReflectionHelpers.setStaticField(PBrickAndroidConnector.class, "singletonObject", null);
		ReflectionHelpers.setStaticField(Ev3Client.class, "instance", null);
		ReflectionHelpers.setStaticField(BroadcastReceiverRegistry.class, "instance", null);
		BroadcastReceiverRegistry.getInstance().registerReceivers();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@Test
	public void runButtonConnectsToTheBondedBrick() throws Exception {
		Ev3Brick brick = BrickBluetooth.bond("EV3", Ev3Brick.ADDRESS);
		CustomControlActivity pad = Robolectric.buildActivity(CustomControlActivity.class).setup().get();

		pad.findViewById(R.id.edit).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		// onConnected uploads the pad's program and starts it
		new ServiceHost().await(() -> "/mnt/ramdisk/prjs/mobile.rbf".equals(brick.getRunningProgram()));
		assertTrue(Ev3Client.getInstance().isConnected());
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void catalogRobotOpensOnceConnected() throws Exception {
		BrickBluetooth.bond("EV3", Ev3Brick.ADDRESS);
		SelectModelActivity select = Robolectric.buildActivity(SelectModelActivity.class).setup().get();

		shadowOf(select).clearNextStartedActivities();

		select.findViewById(R.id.model_image).performClick();
		new ServiceHost().await(() -> shadowOf(select).peekNextStartedActivity() != null);
		assertEquals(TrackerActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Ev3Client.getInstance().isConnected());
	}
}
