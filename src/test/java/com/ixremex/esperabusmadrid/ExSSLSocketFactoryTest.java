package com.ixremex.esperabusmadrid;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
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
		tls12.init(null, null, null);
		SSLSocket own = (SSLSocket) new ExSSLSocketFactory(tls12).createSocket();
		assertFalse(asList(own.getEnabledProtocols()).contains("TLSv1.3"));

		InetAddress loopback = InetAddress.getLoopbackAddress();
		try (ServerSocket server = new ServerSocket(0, 1, loopback);
				Socket plain = new Socket(loopback, server.getLocalPort())) {
			Socket layered = new ExSSLSocketFactory((KeyStore) null).createSocket(plain, "localhost", server.getLocalPort(), true);
			assertTrue(layered instanceof SSLSocket);
			layered.close();
			assertTrue(plain.isClosed());
		}
	}
}
