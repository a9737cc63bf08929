/*
 * Checks ExSSLSocketFactory in two ways: built on an SSLContext, its sockets carry that context's
 * protocols; built on a KeyStore, it layers TLS over an already open plain socket, trusts the
 * store's certificate and checks the host name. For the second part, a TLS server using the key in
 * localhost.p12 accepts connections on a loopback port in a daemon thread.
 */
package com.ixremex.esperabusmadrid;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExSSLSocketFactoryTest {

	@Test
	public void handsOutTlsSocketsFromItsOwnContext() throws Exception {
		// A TLSv1.2 context leaves TLSv1.3 off, where the parent's default context has it on.
		SSLContext tls12 = SSLContext.getInstance("TLSv1.2");
		// Null managers and random source make the context take the installed providers' defaults.
		tls12.init(null, null, null);
		SSLSocket own = (SSLSocket) new ExSSLSocketFactory(tls12).createSocket();
		assertFalse(asList(own.getEnabledProtocols()).contains("TLSv1.3"));

		// The server's certificate is for localhost, and the factory trusts it.
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(getClass().getResourceAsStream("/localhost.p12"), "secret".toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "secret".toCharArray());
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(keys.getKeyManagers(), null, null);
		ExSSLSocketFactory factory = new ExSSLSocketFactory(store);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Port 0 picks a free port; a backlog of 2 fits the two connections made below.
		try (ServerSocket server = serverContext.getServerSocketFactory().createServerSocket(0, 2, loopback)) {
			Thread serving = new Thread(() -> {
				while (!server.isClosed()) {
					try (SSLSocket s = (SSLSocket) server.accept()) {
						s.startHandshake();
						// Reads one byte so that each connection stays open until the client
						// closes it; failures, such as a refused handshake, are swallowed and the
						// loop accepts the next connection.
						s.getInputStream().read();
					} catch (IOException e) {
					}
				}
			});
			serving.setDaemon(true);
			serving.start();
			int port = server.getLocalPort();
			try (Socket plain = new Socket(loopback, port)) {
				// With autoClose true, closing the layered socket must also close plain, as the
				// next assert checks.
				Socket layered = factory.createSocket(plain, "localhost", port, true);
				assertTrue(layered instanceof SSLSocket);
				layered.close();
				assertTrue(plain.isClosed());
			}
			try (Socket plain = new Socket(loopback, port)) {
				// The certificate names localhost, so asking for example.org must end in an
				// SSLException.
				factory.createSocket(plain, "example.org", port, true);
				fail("a certificate for another host was accepted");
			} catch (SSLException expected) {
			}
		}
	}
}
