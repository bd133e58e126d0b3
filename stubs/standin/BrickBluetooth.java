// Stand-in for the Bluetooth side of EV3 bricks near the phone, as Robolectric shadows (see the class comment).
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the Bluetooth side of EV3 bricks under Robolectric: bricks switched on near the
 * phone, on Robolectric's Bluetooth shadows. A socket the app opens to a brick's address and
 * connects while the phone is bonded with it leads to that brick's {@link Ev3Brick}; discovery
 * finds the bricks in range (DISCOVERY_STARTED, ACTION_FOUND, DISCOVERY_FINISHED after 12 s);
 * bonding asks the app for the PIN (ACTION_PAIRING_REQUEST) and bonds when it is the brick's, else
 * fails (ACTION_BOND_STATE_CHANGED). A test registers the three shadows with
 * {@code @Config(shadows = {BrickBluetooth.Adapter.class, BrickBluetooth.Device.class, BrickBluetooth.Socket.class})}
 * and sets the bricks up with {@link #bond} and {@link #nearby}.
 */
public class BrickBluetooth {

	/** A brick in range and bonded with the phone (as pairing it in the system settings does). */
	public static Ev3Brick bond(String name, String address) {
		Ev3Brick brick = nearby(name, address, "1234");
		adapter().bonded(address);
		((Device) Shadow.extract(adapter().device(address))).setBondState(BluetoothDevice.BOND_BONDED);
		return brick;
	}

	/** A brick in range, not bonded, that bonds with this PIN. */
	public static Ev3Brick nearby(String name, String address, String pin) {
		Adapter adapter = adapter();
		((Device) Shadow.extract(adapter.device(address))).setName(name);
		Ev3Brick brick = new Ev3Brick();
		adapter.bricks.put(address, brick);
		adapter.pins.put(address, pin);
		return brick;
	}

	/** Switches the brick at this address off or on: switched off it answers no socket, scan or bond. */
	public static void setSwitchedOn(String address, boolean on) {
		if (on) {
			adapter().off.remove(address);
		} else {
			adapter().off.add(address);
		}
	}

	private static Adapter adapter() {
		return (Adapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter());
	}

	private static void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	/** The phone's adapter: knows the bricks in range and finds them in discovery. */
	@Implements(BluetoothAdapter.class)
	public static class Adapter extends ShadowBluetoothAdapter {
		@RealObject
		BluetoothAdapter realAdapter;
		final Map<String, Ev3Brick> bricks = new HashMap<String, Ev3Brick>();
		final Map<String, String> pins = new HashMap<String, String>();
		final Set<String> off = new HashSet<String>();
		private final Handler handler = new Handler(Looper.getMainLooper());
		private final Runnable finished = new Runnable() {
			@Override
			public void run() {
				cancelDiscovery();
			}
		};

		BluetoothDevice device(String address) {
			return realAdapter.getRemoteDevice(address);
		}

		void bonded(String address) {
			Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(getBondedDevices());
			bonded.add(device(address));
			setBondedDevices(bonded);
		}

		Ev3Brick brick(String address) {
			return off.contains(address) ? null : bricks.get(address);
		}

		@Implementation
		protected boolean startDiscovery() {
			super.startDiscovery();
			send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
			for (String address : bricks.keySet()) {
				if (brick(address) != null) {
					BluetoothDevice device = device(address);
					// Here ACTION_FOUND carries only the device and its name, while Android's own
					// broadcast always carries EXTRA_CLASS as well and may add EXTRA_RSSI.
					send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
							.putExtra(BluetoothDevice.EXTRA_NAME, device.getName()));
				}
			}
			handler.postDelayed(finished, 12000);
			// Always true in this shadow, even with the adapter off; Android's startDiscovery
			// returns false unless the adapter is on, and so does cancelDiscovery below.
			return true;
		}

		@Implementation
		protected boolean cancelDiscovery() {
			handler.removeCallbacks(finished);
			super.cancelDiscovery();
			send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			return true;
		}
	}

	/** A remote device: bonding with a brick in range asks the app for the PIN. */
	@Implements(BluetoothDevice.class)
	public static class Device extends ShadowBluetoothDevice {
		@RealObject
		BluetoothDevice realDevice;

		@Implementation
		protected boolean createBond() {
			if (getBondState() != BluetoothDevice.BOND_NONE) {
				return false;
			}
			bondState(BluetoothDevice.BOND_BONDING);
			if (adapter().brick(realDevice.getAddress()) == null) {
				bondState(BluetoothDevice.BOND_NONE);
			} else {
				send(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, realDevice)
						.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN));
			}
			return true;
		}

		/** The app's answer to the PIN request: the bond is made if the brick has this PIN. */
		@Implementation
		protected boolean setPin(byte[] pin) {
			super.setPin(pin);
			if (getBondState() == BluetoothDevice.BOND_BONDING) {
				String address = realDevice.getAddress();
				if (adapter().brick(address) != null && Arrays.equals(pin, adapter().pins.get(address).getBytes())) {
					adapter().bonded(address);
					bondState(BluetoothDevice.BOND_BONDED);
				} else {
					bondState(BluetoothDevice.BOND_NONE);
				}
			}
			return true;
		}

		private void bondState(int state) {
			int previous = getBondState();
			setBondState(state);
			send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, realDevice)
					.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
					.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
		}
	}

	/** A socket to a remote device: connected to a bonded brick in range, its streams are the brick's link. */
	@Implements(BluetoothSocket.class)
	public static class Socket extends ShadowBluetoothSocket {
		@RealObject
		BluetoothSocket realSocket;
		private InputStream in;
		private OutputStream out;

		@Implementation
		protected void connect() throws IOException {
			BluetoothDevice device = realSocket.getRemoteDevice();
			Ev3Brick remote = adapter().brick(device.getAddress());
			if (remote == null || device.getBondState() != BluetoothDevice.BOND_BONDED) {
				throw new IOException("read failed, socket might closed or timeout, read ret: -1");
			}
			super.connect();
			remote.reconnect();
			in = remote.getInputStream();
			out = remote.getOutputStream();
		}

		@Implementation
		protected InputStream getInputStream() {
			return in != null ? in : super.getInputStream();
		}

		@Implementation
		protected OutputStream getOutputStream() {
			return out != null ? out : super.getOutputStream();
		}

		@Implementation
		protected void close() throws IOException {
			super.close();
			if (in != null) {
				in.close();
				out.close();
			}
		}
	}
}
