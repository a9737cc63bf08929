package com.ixremex.esperabusmadrid;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Apache HttpClient socket factory whose two overridden createSocket methods take sockets from its
 * own SSLContext rather than the parent's.
 */
public class ExSSLSocketFactory extends SSLSocketFactory {
	/**
	 * This initializer runs before either constructor body, so the SSLContext constructor replaces
	 * this default TLS context.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public ExSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		// Server certificates are validated against the given trust store (system default when null)
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(truststore);

		sslContext.init(null, tmf.getTrustManagers(), null);
	}

	/**
	 * Uses a context the caller has already initialised. The parent gets a null trust store, but
	 * both overridden createSocket methods draw from this context.
	 */
	public ExSSLSocketFactory(SSLContext context) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
		super((KeyStore) null);
		sslContext = context;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
		// Layers TLS over an already connected socket, then checks host against the server's
		// certificate as the parent does. autoClose decides whether closing the TLS socket also
		// closes the underlying one.
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
