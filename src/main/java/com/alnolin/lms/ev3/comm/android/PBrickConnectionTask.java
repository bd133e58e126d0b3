/*
 * Opens a Bluetooth RFCOMM link to one brick on an AsyncTask and reports the outcome to a
 * PBrickConnectionListener. newInstance sets the adapter, brick and listener. doInBackground
 * builds a channel-1 socket through reflection, connects it and keeps its streams. After a normal
 * finish, onPostExecute hands the socket and streams to onConnected, or reports FAILED and closes
 * the socket. After a cancel, onCancelled closes the socket and reports TIMEOUT if
 * setIsTimedOut(true) came first, or onCanceled otherwise.
 */
package com.alnolin.lms.ev3.comm.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import com.alnolin.lms.ev3.comm.PBrick;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PBrickConnectionTask extends AsyncTask<Void, Void, Boolean>{
	
	private static final String TAG = PBrickConnectionTask.class.getSimpleName();

	/**
	 * Set through setIsTimedOut before cancel, and read in onCancelled to choose TIMEOUT over
	 * onCanceled.
	 */
	private boolean mIsTimedOut;
	
	public static PBrickConnectionTask newInstance(
		BluetoothAdapter bluetoothAdapter, PBrick pBrick, PBrickConnectionListener PBrickConnectionListener) {
		PBrickConnectionTask task = new PBrickConnectionTask();
		task.mPBrick = pBrick;
	        task.mBluetoothAdapter = bluetoothAdapter;
	        task.mPBrickConnectionListener = PBrickConnectionListener;
	        return task;
	    }
	
	private PBrick mPBrick;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothSocket mSocket;
	private InputStream mBluetoothInputStream;
	private OutputStream mBluetoothOutputStream;
	private PBrickConnectionListener mPBrickConnectionListener;
	
	private PBrickConnectionTask(){}

	@Override
	protected Boolean doInBackground(Void... params) {
	    BluetoothDevice pBrickDevice = mBluetoothAdapter.getRemoteDevice(mPBrick.getAddress());

		try {
		    Log.d(TAG,"Getting socket!");
			//Get a socket
			mSocket = getSocketWorkarround(pBrickDevice);

			//Connect
				Log.d(TAG,"Connecting...");
				// Blocks until the link is up or throws IOException. If reflection gave a null
				// socket, the NullPointerException here lands in the last catch and the task
				// returns false.
				mSocket.connect();
				Log.d(TAG,"Connected, getting streams");
				
				//Get the streams
				mBluetoothInputStream = mSocket.getInputStream();
				mBluetoothOutputStream = mSocket.getOutputStream();	

			return true;
		} catch (IOException e) {
			Log.e(TAG,e.getMessage());
		} catch (SecurityException e) {
		    Log.e(TAG,e.getMessage());
		} catch (IllegalArgumentException e) {
		    Log.e(TAG,e.getMessage());
		} catch (Exception e) {
		    Log.e(TAG,e.getMessage());
		}

		// Every caught exception falls through to here, and onPostExecute turns false into FAILED.
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		Log.d(TAG, "onPostExecute: " + result);
		// AsyncTask runs this on the main thread only for a task that was not cancelled; a
		// cancelled task goes to onCancelled instead.
		if(result){
			mPBrickConnectionListener.onConnected(mSocket, mBluetoothInputStream, mBluetoothOutputStream);
			
		}else{
			mPBrickConnectionListener.onFailure(PBrickConnectionCodes.FAILED);

			if(mSocket != null)
			{
				try {
					Log.w(TAG, "Closing socket!");
					mSocket.close();
				} catch (IOException e) {
					//Ignore this, we're closing anyway
				}
			}
		}

	}

	@Override
	protected void onCancelled() {
		Log.w(TAG, "Connection cancelled!");
		// The worker thread may still be blocked in connect, and closing the socket aborts that
		// call.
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
		if(mIsTimedOut)
		{
			mPBrickConnectionListener.onFailure(PBrickConnectionCodes.TIMEOUT);
		}else
		{
			mPBrickConnectionListener.onCanceled();
		}
		super.onCancelled();
	}
	
	private static BluetoothSocket getSocketWorkarround(BluetoothDevice btDevice) {
		
		BluetoothSocket socket = null;
		try {
			// Looks up the public createRfcommSocket(int) method by name and calls it with channel
			// 1. Any failure is printed and null is returned, which doInBackground then meets at
			// connect.
			Method m = btDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
			socket = (BluetoothSocket) m.invoke(btDevice, 1);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return socket;
	}
	
	public void setIsTimedOut(boolean isTimedOut)
	{
		mIsTimedOut = isTimedOut;
	}
}
