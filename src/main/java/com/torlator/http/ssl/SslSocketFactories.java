/*
 * Builds a TLS socket factory that trusts the platform defaults plus a BKS key store read from a
 * raw resource. The store's password comes from a string resource.
 */
package com.torlator.http.ssl;

import android.content.Context;

import com.torlator.util.Logger;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SslSocketFactories {
	public static final String TAG = SslSocketFactories.class.getSimpleName();

	public static SSLSocketFactory createSocketFactory(Context ctx, int certResId, int ksResId, int ksPassword) {
		try {

			KeyStore trustStore = KeyStore.getInstance("BKS");
			InputStream trustStoreStream = ctx.getResources().openRawResource(ksResId);
			try {
				// The password argument is a string resource id, and it is resolved here.
				trustStore.load(trustStoreStream, ctx.getString(ksPassword).toCharArray());
			}
			catch (Exception e) {
				Logger.error(TAG, "Failed to load keystore.", e);
			}
			finally {
				trustStoreStream.close();
			}

			SSLContext ctxs = SSLContext.getInstance("TLS");
			CompositeTrustManager multiTrustManager = new CompositeTrustManager(trustStore);
			// Passing null key managers and a null random source lets SSLContext use its defaults,
			// so no client certificate is offered.
			ctxs.init(null, new TrustManager[] { multiTrustManager }, null);
			return ctxs.getSocketFactory();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
