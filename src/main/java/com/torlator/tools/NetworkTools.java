/*
 * Static helpers an Android app uses around HTTP. They read the active network from
 * ConnectivityManager to tell whether any link, or a fast enough one, is up. They also append
 * encoded query parameters to a URL, form a user agent from package and device data, and build a
 * multipart/form-data body in memory as a ByteArrayEntity. The methods share no state, and the
 * multipart builder takes its file parts as BRMultipartPostDataParameter values.
 */
package com.torlator.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Network state checks, URL building, the user agent and multipart bodies.
 */
public class NetworkTools {

	/**
	 * One part of a multipart post: data, or the path of a file in fileName to read it from.
	 */
	public static class BRMultipartPostDataParameter implements Serializable {
		/**
		 * A fixed serialVersionUID keeps serialized parts readable as long as the fields stay the
		 * same.
		 */
		private static final long serialVersionUID = 1L;

		public String fieldName;
		public String fileName;
		public String contentType;
		public byte[] data;
	}

	/**
	 * Returns null when the system gives no ConnectivityManager or there is no active network, and
	 * both callers treat null as disconnected.
	 */
	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * True on WiFi, Ethernet or a mobile network faster than 2G.
	 */
	public static boolean is3GOrBetterConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		if (info == null || !info.isConnected()) {
			return false;
		}
		// Any connected type other than TYPE_MOBILE counts as fast, not only WiFi and Ethernet.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return true;
		}
		switch (info.getSubtype()) {
		// These subtypes, including an unknown one, count as too slow; every other subtype falls
		// to the default and counts as fast.
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Appends the parameters, URL-encoded, as a query string; null or no parameters leave the URL
	 * as it is.
	 */
	public static String buildURL(String url, Map<String, String> parameters) {
		// url is not read on this path, so a null url with no parameters comes back as null.
		if (parameters == null || parameters.isEmpty()) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		// A URL that already has a query gets & before the first new pair, so p?a=1 with b mapped
		// to "x y" becomes p?a=1&b=x%20y.
		char separator = url.contains("?") ? '&' : '?';
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			// Keys and values are both encoded, and the pairs follow the map's iteration order.
			sb.append(separator).append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue()));
			separator = '&';
		}
		return sb.toString();
	}

	/**
	 * For example "com.example.app/1.0 (Android 14; Pixel)".
	 */
	public static String getUserAgentString(Context context) {
		String version = "";
		try {
			// If the package lookup fails, version stays empty and the result reads name/ (Android
			// ...).
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("NetworkTools", "No package info", e);
		}
		return context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/**
	 * A multipart/form-data body: the post parameters as fields, then each part with its file
	 * name and content type, then the closing boundary.
	 */
	public static HttpEntity dataForMultipartFormPostWithParameters(Map<String, String> postParameters,
			List<BRMultipartPostDataParameter> parts, String boundary) {
		// The whole body is built in memory before the entity is made, so memory use grows with
		// the total size of all fields and part data.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (postParameters != null) {
			for (String name : postParameters.keySet()) {
				// Header text and values are turned into bytes with the platform default charset,
				// and a null value in postParameters throws here.
				write(out, String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n", boundary, name).getBytes());
				write(out, postParameters.get(name).getBytes());
				write(out, "\r\n".getBytes());
			}
		}
		// parts must not be null, unlike postParameters, and every part is written after all plain
		// fields.
		for (BRMultipartPostDataParameter part : parts) {
			write(out, String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n"
					+ "Content-Type: %s\r\n\r\n", boundary, part.fieldName, part.fileName, part.contentType).getBytes());
			// A part with null data still gets its headers and an empty body; only data is written
			// here, and fileName appears only in the header.
			if (part.data != null) {
				write(out, part.data);
			}
			write(out, "\r\n".getBytes());
		}
		// The closing delimiter adds -- after the boundary, so with boundary B the body ends with
		// --B--.
		write(out, String.format("--%s--\r\n", boundary).getBytes());
		return new ByteArrayEntity(out.toByteArray());
	}

	/**
	 * ByteArrayOutputStream.write with an offset and length declares no IOException, so the
	 * builder needs no try blocks.
	 */
	private static void write(ByteArrayOutputStream out, byte[] bytes) {
		out.write(bytes, 0, bytes.length);
	}
}
