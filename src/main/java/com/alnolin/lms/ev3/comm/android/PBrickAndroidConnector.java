package com.alnolin.lms.ev3.comm.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.alnolin.lms.ev3.comm.EV3CommUtils;
import com.alnolin.lms.ev3.comm.EV3Connection;
import com.alnolin.lms.ev3.comm.PBrick;
import com.alnolin.lms.ev3.comm.PBrickType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;

/**
 * Singelton class that creates BluetoothSocket connections to Lego Mindstorms PBricks on Android devices.
 * This class uses {@link android.bluetooth.BluetoothSocket}. The PBrickConnector object must be obtained by using {@link com.alnolin.lms.ev3.comm.android.PBrickAndroidConnector#getInstance()}.
 *
 */
public class PBrickAndroidConnector implements EV3Connection, PBrickConnectionListener {
	
	/** Defines general connection timeout for Android platform.*/
	public static final int CONNECTION_TIMEOUT_MS = 15000;

	/**
	 * Only one instance exists per process, so connection state, streams and the scan callback are
	 * shared by every caller.
	 */
	private static final String TAG = "PBrickAndroidConnector";
	
	private PBrickDiscoveryCallback mCallback;
	private IntentFilter mDiscoveryFilter;
	private BluetoothAdapter mBluetoothAdapter;
	private Context mReceiverContext;
	
	private static PBrickAndroidConnector singletonObject = null;
	
	private PBrickConnectionTask mConnectionTask;
	private PBrick mPBrick;
	private BluetoothSocket mSocket;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	private boolean mConnected;
	private PBrickConnectionListener mPBrickConnectionListner;
	private Thread mTimeoutTimerThread;
	
	/**
	 * Gets an instance to the singelton class.
	 * 
	 * @return An instance to the singelton class
	 */
	public static synchronized PBrickAndroidConnector getInstance() {
		if (singletonObject == null) {
			singletonObject = new PBrickAndroidConnector();
		}
		return singletonObject;
	}

	// Private constructor prevents instantiation from other classes
	private PBrickAndroidConnector() {}
	
	/**
	 * Prevents cloning.
	 * @throws CloneNotSupportedException
	 */
	 @Override 
	 public Object clone() throws CloneNotSupportedException { 
	  throw new CloneNotSupportedException(); 
	 } 
	
	/**
	 * Gets an ArrayList of PBricks from the paired devices.
	 *  
	 * @return An ArrayList of PBricks from the paired devices
	 */
	public ArrayList<PBrick> getPairedPBricks() {
		ArrayList<PBrick> pBricks = new ArrayList<PBrick>();
		
		// The adapter is fetched lazily and stays null on devices without Bluetooth, so the result
		// is then empty.
		if (mBluetoothAdapter == null) mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					String address = device.getAddress();
					// Paired devices whose address gives no PBrick type are skipped.
					PBrickType type = EV3CommUtils.getPBrickType(address);
					if (type != null) {
						pBricks.add(new PBrick(type, device.getName(), address));
					}
				}
			}
		}
		
		return pBricks;
	}
	
	private IntentFilter getDiscoveryFilter() {
		// The filter is built once and reused on every scan.
		if (mDiscoveryFilter == null) {
			mDiscoveryFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			mDiscoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			mDiscoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		}
		return mDiscoveryFilter;
	}
	
	/**
	 * Begins a PBrick scan. The operation will keep scanning until the {@link com.alnolin.lms.ev3.comm.android.PBrickAndroidConnector#stopPBrickScan() stopPBrickScan} method is called. 
	 * 
	 * @param context The context to be used
	 * @param callback A PBrickDiscoveryCallback from the client to be notified when a PBrick is discovered 
	 */
	public void startPBrickScan(Context context, PBrickDiscoveryCallback callback) {
		// A null callback starts nothing. The adapter is fetched lazily if not yet set.
		mCallback = callback;
		if (mCallback != null) {
			// The receiver is registered once per scan and unregistered in stopPBrickScan.
			if (mReceiverContext != null) mReceiverContext.unregisterReceiver(discoveryReceiver);
			mReceiverContext = context;
			context.registerReceiver(discoveryReceiver, getDiscoveryFilter());
			if (mBluetoothAdapter == null) mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter != null && !mBluetoothAdapter.isDiscovering()) mBluetoothAdapter.startDiscovery();
		}
	}
	
	/**
	 * Stops a PBrick scan. This method should be called after the {@link com.alnolin.lms.ev3.comm.android.PBrickAndroidConnector#startPBrickScan(Context, PBrickDiscoveryCallback) startPBrickScan} 
	 * method to stop the scan.
	 */
	public void stopPBrickScan() {
		// This cancels discovery and unregisters the receiver registered by startPBrickScan.
		if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) mBluetoothAdapter.cancelDiscovery();
		if (mReceiverContext != null) {
			mReceiverContext.unregisterReceiver(discoveryReceiver);
			mReceiverContext = null;
		}
	}
	
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            String address = device.getAddress();
	            String name = device.getName();
	            PBrickType type = EV3CommUtils.getPBrickType(address);
	            // Devices that report no name yet are not passed on.
	            if (type != null && name != null) {
	            	if (mCallback != null) {
	            		mCallback.PBrickDiscovered(new PBrick(type, name, address));
	            	}
	            }
	        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
	        	if (mCallback != null) {
	            		mCallback.scanStarted();
	            	}
	        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
	        	if (mCallback != null) {
	            		mCallback.scanStopped();
	            	}
	        }
	    }
	};
	
	/**
	 * Initiates a connection to a PBrick using a Bluetooth serial link.
	 * 
	 * @param pBrick The desired PBrick to connect
	 * @param listener A PBrickConnectionListener from the client to be notifies for the connection status
	 * @return A PBrickConnectionTask to be used as a return value
	 */
	public PBrickConnectionTask connect(PBrick pBrick, PBrickConnectionListener listener) {


		// Cancels any running attempt first, so only one task can report through this connector.
		if(mConnectionTask != null){
			mTimeoutTimerThread.interrupt();
			mConnectionTask.cancel(true);
			mConnectionTask = null;
		}
		
		// An open link is closed before the new brick is recorded. disconnect ends in
		// resetToDisconnected, which clears mPBrick.
		if (isConnected()){
			disconnect();
		}
		
		mPBrick = pBrick;
		mPBrickConnectionListner = listener;

		if (mBluetoothAdapter == null) mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		mConnectionTask = PBrickConnectionTask.newInstance(mBluetoothAdapter, pBrick, this);
		
		mConnectionTask.execute();
		
		// A new timeout thread is started for each attempt. onConnected and resetToDisconnected
		// interrupt it to stop the timeout.
		mTimeoutTimerThread = new Thread(mTimeoutTimer);
		mTimeoutTimerThread.start();
		
		return mConnectionTask;
	}
	
	/* (non-Javadoc)
	 * @see com.alnolin.lms.ev3.comm.EV3Connection#disconnect()
	 */
	@Override
	public int disconnect() {
		// flush runs on the output stream here, before either stream is closed.
		if(mInputStream != null)
		{
			try
			{
				// Assumes the output stream is set whenever the input stream is; both are assigned
				// together in onConnected.
				mOutputStream.flush();
				mInputStream.close();
				
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				//Ignore this, we're closing anyway
			}
		}
		
		if(mOutputStream != null)
		{
			try {
				mOutputStream.close();
			} catch (IOException e) {
			       Log.e(TAG, e.getMessage());
				//Ignore this, we're closing anyway
			}
		}

		if(mSocket != null)
		{
			try {
				Log.w(TAG, "Closing socket!");
				mSocket.close();
			} catch (IOException e) {
			       Log.w(TAG, e.getMessage());
				//Ignore this, we're closing anyway
			}
		}
		
		// Also notifies the client listener even if nothing was open. The return value is always
		// 0.
		onDisconnected();
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see com.alnolin.lms.ev3.comm.EV3Connection#isConnected()
	 */
	@Override
	public boolean isConnected() {
		return mConnected;
	}
	
	/* (non-Javadoc)
	 * @see com.alnolin.lms.ev3.comm.EV3Connection#getPBrick()
	 */
	@Override
	public PBrick getPBrick() {
		return mPBrick;
	}
	
	/* (non-Javadoc)
	 * @see com.alnolin.lms.ev3.comm.EV3Connection#getInputStream()
	 */
	@Override
	public InputStream getInputStream() {
		return mInputStream;
	}
	
	/* (non-Javadoc)
	 * @see com.alnolin.lms.ev3.comm.EV3Connection#getOutputStream()
	 */
	@Override
	public OutputStream getOutputStream() {
		return mOutputStream;
	}

	/* (non-Javadoc)
	 * @see com.alnolin.lms.ev3.comm.android.PBrickConnectionListener#onConnected(BluetoothSocket, InputStream, OutputStream)
	 */
	@Override
	public void onConnected(BluetoothSocket socket, InputStream bluetoothInputStream, 
			OutputStream bluetoothOutputStream)
	{
		Log.d(TAG, "onConnected");
		// Stops the timeout so a late wakeup cannot cancel this now-established link.
		mTimeoutTimerThread.interrupt();
		mSocket = socket;
		mInputStream = bluetoothInputStream;
		mOutputStream = bluetoothOutputStream;
		mConnected = true;
		if(mPBrickConnectionListner != null)
		{
			mPBrickConnectionListner.onConnected(socket, bluetoothInputStream, bluetoothOutputStream);
		}
	}

	/* (non-Javadoc)
	 * @see com.alnolin.lms.ev3.comm.android.PBrickConnectionListener#onFailure(PBrickConnectionCodes)
	 */
	@Override
	public void onFailure(PBrickConnectionCodes code)
	{
		Log.d(TAG, "onFailure");
		resetToDisconnected();
		if(mPBrickConnectionListner != null)
		{
			mPBrickConnectionListner.onFailure(code);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.alnolin.lms.ev3.comm.android.PBrickConnectionListener#onDisconnected()
	 */
	@Override
	public void onDisconnected()
	{
		Log.d(TAG, "onDisconnected");
		resetToDisconnected();
		if(mPBrickConnectionListner != null)
		{
			mPBrickConnectionListner.onDisconnected();
		}
		
	}
	
	@Override
	public void onCanceled()
	{
		Log.d(TAG, "onCanceled");
		// An attempt that a newer connect replaced reports here too: it leaves the newer one alone.
		if (mConnectionTask == null || !mConnectionTask.isCancelled()) {
			return;
		}
		resetToDisconnected();
		if(mPBrickConnectionListner != null)
		{
			mPBrickConnectionListner.onCanceled();
		}
		
	}
	
	private void resetToDisconnected()
	{
		// The timer thread is created only in connect, so it may still be null here.
		if (mTimeoutTimerThread != null) mTimeoutTimerThread.interrupt();
		mConnectionTask = null;
		mConnected = false;
		// The streams and socket fields are not cleared here.
		mPBrick = null;		
	}

	/**
	 * Callback interface for Bluetooth discovery. Implement this to notify the user about the discovery status.
	 */
	public interface PBrickDiscoveryCallback {
		/**
		 * Implement this method to keep track of the received PBricks from the inquiry. This method might be called multiple times.
		 * 
		 * @param brick A discovered PBrick from the inquiry.
		 */
		public void PBrickDiscovered(PBrick brick);
		/**
		 * This method is called when the scan becomes active.
		 */
		public void scanStarted();
		/**
		 * This method is called when the scan becomes inactive.
		 */
		public void scanStopped();
	}
	
	/**
	 * Sleeps for CONNECTION_TIMEOUT_MS and then cancels the pending task, marking it timed out so
	 * the task reports TIMEOUT instead of a cancel.
	 */
	private Runnable mTimeoutTimer = new Runnable()
	{
		@Override
		public void run()
		{
			try {
				//Do the timeout
				Thread.sleep(CONNECTION_TIMEOUT_MS);

					Log.w(TAG, "Timeout expired!");
					// mConnectionTask is null once the attempt ended, so a late wakeup does
					// nothing.
					if(mConnectionTask != null) { 

						Log.w(TAG, "Canceling...");
						mConnectionTask.setIsTimedOut(true);
						mConnectionTask.cancel(true);
					}	
			} catch (InterruptedException e) {
				Log.w(TAG, "Timeout canceled!");
			}
		}
	};
	
	

}
