/*
 * Converts objects to and from Java serialization bytes and reads whole files into byte arrays.
 * HttpClientService chains the file read and the deserialization to load cache entries. Every
 * failure is logged and turned into a null return instead of an exception.
 */
package com.torlator.tools;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization to and from byte arrays, so objects can travel in intent extras.
 */
public class BRSerializer {
	private static final String TAG = BRSerializer.class.getSimpleName();

	/**
	 * A null object is written too and reads back as null; returns null only when writing fails.
	 */
	public static byte[] serializeToByteArray(Object object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			// Closing flushes the object stream into the byte buffer, so it must come before
			// toByteArray.
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "Failed to serialize " + object, e);
			return null;
		}
	}

	/**
	 * Returns null for null data or data that cannot be read back.
	 */
	public static Object deserializeFromByteArray(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			Object object = in.readObject();
			in.close();
			return object;
		} catch (IOException e) {
			Log.e(TAG, "Failed to deserialize", e);
		} catch (ClassNotFoundException e) {
			// A class missing from the runtime also ends up as null.
			Log.e(TAG, "Failed to deserialize", e);
		}
		return null;
	}

	/**
	 * The file's raw bytes, or null when it cannot be read.
	 */
	public static byte[] serializeFileToByteArray(String path) {
		File file = new File(path);
		// The buffer is sized from the file's length; a missing file gives length 0 and then fails
		// to open, so the method returns null.
		byte[] data = new byte[(int) file.length()];
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				in.readFully(data);
			} finally {
				in.close();
			}
			return data;
		} catch (IOException e) {
			Log.e(TAG, "Failed to read " + path, e);
			return null;
		}
	}
}
