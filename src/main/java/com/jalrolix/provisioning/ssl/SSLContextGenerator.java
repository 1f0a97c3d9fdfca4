package com.jalrolix.provisioning.ssl;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ResourceBundle;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the TLS context of the object channels from the keystore named in the
 * <code>sslconfig</code> bundle. The keystore serves as key store and trust store.
 */
public class SSLContextGenerator {

	public SSLContext getSslContext() throws Exception {
		ResourceBundle rb = ResourceBundle.getBundle("com.jalrolix.provisioning.ssl.sslconfig");
		char[] password = rb.getString("keystorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// A relative keystoreFile is resolved against the working directory of the process.
		FileInputStream in = new FileInputStream(rb.getString("keystoreFile"));
		try {
			// The same password opens the store and, at kmf.init, its private keys, so every key
			// entry must use the store password.
			keyStore.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Trust anchors come from this same keystore, so a peer is accepted only if its chain ends
		// in a certificate stored here.
		tmf.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		// A null SecureRandom makes the context use its default source.
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}
}
