/*
 * Merges the platform's default trust store with extra key stores into one X509 trust manager. The
 * constructor builds a TrustManagerFactory for the default store and one for each given store, and
 * keeps every X509TrustManager they yield, default first. Server chains first lose consecutive
 * certificates that repeat a serial number, then pass if any kept manager accepts them. Client
 * chains are checked by the first manager only.
 */
package com.torlator.http.ssl;

import com.torlator.util.Logger;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Given multiple {@link KeyStore}s create a {@link TrustManager} that consists of all of them
 */
public class CompositeTrustManager implements X509TrustManager {
	private static final String TAG = CompositeTrustManager.class.getSimpleName();
	protected ArrayList<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();

	protected CompositeTrustManager(KeyStore... stores) {

		ArrayList<TrustManagerFactory> tmfs = new ArrayList<TrustManagerFactory>();

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null store makes the factory use the system default trust store, so the default
			// managers always head the list.
			tmf.init((KeyStore) null);
			tmfs.add(tmf);

			for (KeyStore keyStore : stores) {
				tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				Logger.verbose(TAG, "Adding additional certs TrustManger: " + tmf.toString());
				tmf.init(keyStore);
				tmfs.add(tmf);
			}

		}
		catch (Exception e) {
			// Any lookup or init failure aborts construction with an unchecked exception.
			throw new RuntimeException(e);
		}

		for (TrustManagerFactory tmf : tmfs) {
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					Logger.verbose(TAG, "Adding X509 TrustManager " + tm.toString() + " from " + tmf.toString());
					trustManagers.add((X509TrustManager) tm);
				}
			}
		}

		// This check means the index 0 lookup in checkClientTrusted always finds a manager.
		if (trustManagers.size() == 0) {
			throw new RuntimeException("Couldn't find any X509TrustManagers");
		}

	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Index 0 holds a manager built from the default store.
		trustManagers.get(0).checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		Logger.verbose(TAG, "Checking chain with authType:" + authType);

		// Prune out consecutive certs with the same serial number first
		ArrayList<X509Certificate> certificatePath = new ArrayList<X509Certificate>();
		BigInteger previousSerial = null;

		for (X509Certificate cert : chain) {
			// previousSerial starts as null, so the first certificate is always kept. For serials
			// A, A, B the path becomes A, B.
			if (!cert.getSerialNumber().equals(previousSerial)) {
				Logger.verbose(TAG, "Chain link: " + cert.getSubjectDN());
				certificatePath.add(cert);
			}
			else {
				Logger.warn(TAG, "Discarded redundant chain link: " + cert.getSubjectDN());
			}

			// Only neighbours are compared, so A, B, A keeps all three certificates.
			previousSerial = cert.getSerialNumber();
		}

		X509Certificate[] realChain = certificatePath.toArray(new X509Certificate[certificatePath.size()]);

		for (X509TrustManager tm : trustManagers) {
			try {
				// The first manager that accepts the pruned chain ends the check. Managers are
				// tried in the order the constructor added them.
				tm.checkServerTrusted(realChain, authType);
				return; // done here
			}
			catch (CertificateException e) {
				Logger.verbose(TAG, "Cert failed with Trust Manager: " + tm.toString());
				continue; // Try next TrustManager
			}
		}

		// none of the X509TrustManagers trusted the server cert
		throw new CertificateException();
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		ArrayList<X509Certificate> certificates = new ArrayList<X509Certificate>();
		for (X509TrustManager tm : trustManagers) {
			// Issuers from all managers are joined without removing duplicates.
			certificates.addAll(Arrays.asList(tm.getAcceptedIssuers()));
		}

		return certificates.toArray(new X509Certificate[certificates.size()]);
	}

}
