/*
 * Test base that starts object channels on loopback, puts them into channel groups with fixed
 * accounts and handlers, and records the channels it starts so that closeChannels disconnects each
 * of them after a test. It also offers polling helpers with a ten-second limit, a keystore
 * generator for the TLS tests, and a raw HTTP SOAP caller that leaves the status code in
 * soapStatus.
 */
package com.jalrolix.common;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.junit.After;

/**
 * Starts channels on loopback the way Server and Client join them, and closes them after each test.
 */
public abstract class ChannelTestSupport {

	/**
	 * Plain password of the prm account, which the server keeps only as its digest.
	 */
	protected static final String PASSWORD = "secret";
	protected final Logger logger = Logger.getLogger("test");
	/**
	 * Filled by startServerGroup and connectClient, and by tests that connect a channel
	 * themselves.
	 */
	protected final ArrayList<ViettelChannel> started = new ArrayList<ViettelChannel>();
	protected int soapStatus;

	@After
	public void closeChannels() throws Exception {
		for (ViettelChannel channel : started) {
			channel.disconnect();
		}
	}

	/**
	 * Binding port 0 makes the system pick a free port, which is closed again so that a channel
	 * can bind it.
	 */
	protected static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** A server group as Server.main builds it; account prm may log in from 127.0.0.*, other from 127.0.0.1. */
	protected ChannelGroup startServerGroup(ViettelChannel... members) throws Exception {
		ArrayList<ClientInfor> accounts = new ArrayList<ClientInfor>();
		accounts.add(new ClientInfor("prm", PasswordService.getInstance().encrypt(PASSWORD), new String[]{"127.0.0.*"}));
		accounts.add(new ClientInfor("other", PasswordService.getInstance().encrypt("pw2"), new String[]{"127.0.0.1"}));
		ChannelGroup group = new ChannelGroup();
		for (ViettelChannel member : members) {
			// Only object server channels get the authenticator; other members join the group as
			// given.
			if (member instanceof ObjectServerChannel) {
				((ObjectServerChannel) member).setAuthenticator(new Authenticator(accounts));
			}
			group.addChannel(member);
		}
		group.setLogger(logger);
		group.connect();
		group.addHandler(new Server.Handler(group));
		started.add(group);
		return group;
	}

	/** A client in its own group, as Client joins it; the messages its handler receives go to replies. */
	protected ObjectClientChannel connectClient(int port, String user, String password, boolean syn,
			final BlockingQueue<ViettelMsg> replies) throws Exception {
		ObjectClientChannel client = new ObjectClientChannel("127.0.0.1", port, user, password, syn);
		client.setLogger(logger);
		ChannelGroup group = new ChannelGroup();
		group.addChannel(client);
		group.addHandler(new ViettelHandlerAdapter() {
			@Override
			public void onReceive(ViettelMsg msg, long channelId) {
				replies.add(msg);
			}
		});
		// The client itself is recorded, not its group, so closeChannels disconnects the client
		// channel.
		started.add(client);
		group.connect();
		return client;
	}

	protected ObjectClientChannel connectClient(int port) throws Exception {
		// Default login: prm with the right password, asynchronous, with replies going to a queue
		// no caller reads.
		return connectClient(port, "prm", PASSWORD, false, new LinkedBlockingQueue<ViettelMsg>());
	}

	protected static ViettelMsg take(BlockingQueue<ViettelMsg> queue) throws InterruptedException {
		// poll returns null after ten seconds, and the assertion turns that into a failure instead
		// of a hang.
		ViettelMsg msg = queue.poll(10, TimeUnit.SECONDS);
		assertTrue("no message within 10 s", msg != null);
		return msg;
	}

	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Checks every 20 ms; the deadline is tested only after a false result, so a condition
		// that is already true always passes.
		while (!condition.call()) {
			assertTrue("condition not met within 10 s", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	protected static void waitClosed(final ObjectClientChannel client) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !client.isConnected();
			}
		});
	}

	/** Makes the keystore that the test sslconfig names, with the JDK's keytool. */
	protected static void makeKeystore() throws Exception {
		// An existing file is reused, so the key pair is made once per working directory.
		if (new File("test-keystore.jks").exists()) {
			return;
		}
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"channel", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "30", "-keystore",
				"test-keystore.jks", "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		// keytool exits with 0 on success, and inheritIO sends its output to the test's console.
		assertTrue(p.waitFor() == 0);
	}

	/** Posts a SOAP request to the address of etc/SOAP.cfg and returns the answer or the fault. */
	protected String soapCall(String param) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8384/Request").openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		OutputStream out = http.getOutputStream();
		out.write(("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><ws:request xmlns:ws=\"http://webservice.provisioning.jalrolix.com/\">"
				+ "<messageType>0200</messageType><processCode>300000</processCode><param>" + param
				+ "</param></ws:request></soap:Body></soap:Envelope>").getBytes("UTF-8"));
		out.close();
		soapStatus = http.getResponseCode();
		// A non-200 answer, such as a SOAP fault, is read from the error stream, where
		// getInputStream would throw.
		InputStream in = soapStatus == 200 ? http.getInputStream() : http.getErrorStream();
		// The \A delimiter makes next() return the whole stream as one token.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}
}
