/*
 * Runs real exchanges between object client and server channels on loopback. It covers
 * asynchronous and synchronous requests, echo, failed logins, logging in again after the server
 * kills a session, a payload that is not a message, group routing by tag and by load, a group
 * disconnect racing a handler's reply, and TLS. The server group's extra handler fills
 * serverReceived and the client's handler fills replies; take reads either with a ten-second
 * limit.
 */
package com.jalrolix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.junit.Test;

public class ObjectChannelTest extends ChannelTestSupport {

	private final BlockingQueue<ViettelMsg> serverReceived = new LinkedBlockingQueue<ViettelMsg>();
	private final BlockingQueue<ViettelMsg> replies = new LinkedBlockingQueue<ViettelMsg>();

	/**
	 * This handler sits beside the answering handler that startServerGroup adds, so each request
	 * is both recorded here and answered.
	 */
	private ObjectServerChannel startServer(boolean ssl) throws Exception {
		ObjectServerChannel server = new ObjectServerChannel(freePort());
		server.setSslSupport(ssl);
		startServerGroup(server).addHandler(new ViettelHandlerAdapter() {
			@Override
			public void onReceive(ViettelMsg msg, long channelId) {
				serverReceived.add(msg);
			}
		});
		return server;
	}

	/**
	 * Builds an account-view request whose system trace lets a test match its reply.
	 */
	private static ExchMsg request(long trace) {
		ExchMsg request = new ExchMsg();
		request.setSystemTrace(trace);
		request.setCommand("IN_VIEWACNTINFO");
		request.set("MSISDN", "840000000000");
		return request;
	}

	@Test
	public void asyncRequestIsAnsweredThroughTheGroups() throws Exception {
		ObjectServerChannel server = startServer(false);
		ObjectClientChannel client = connectClient(server.getPort(), "prm", PASSWORD, false, replies);
		assertTrue(client.isLogged());
		// Also requires that the unsafe TLS renegotiation system property is not set to true in
		// this JVM.
		assertFalse("unsafe TLS renegotiation", "true".equals(System.getProperty("sun.security.ssl.allowUnsafeRenegotiation")));
		ExchMsg request = request(12154648L);
		// Properties stay with the sender, so the server side must not see this one.
		request.setProperty("local", "stays here");
		client.sendAsyn(request);

		ViettelMsg received = take(serverReceived);
		assertEquals("840000000000", received.get("MSISDN"));
		// The client id comes from the login, not from the request, and the received message
		// carries the peer IP as property ip.
		assertEquals("prm", received.getClientId());
		assertFalse("properties are transient", received.hasProperty("local"));
		assertEquals("127.0.0.1", received.getProperty("ip"));

		ViettelMsg reply = take(replies);
		// Error 0 together with the same trace and command shows that this is the answer to the
		// request.
		assertEquals("0", reply.getError());
		assertEquals(12154648L, reply.getSystemTrace());
		assertEquals("IN_VIEWACNTINFO", reply.getCommand());
	}

	@Test
	public void wrongPasswordFailsTheConnect() throws Exception {
		ObjectServerChannel server = startServer(false);
		try {
			connectClient(server.getPort(), "other", "wrong", false, replies);
			fail("login accepted");
		} catch (IOException ex) {
			// The reason ClientInfor writes at login reaches the client in the IOException
			// message.
			assertTrue(ex.getMessage(), ex.getMessage().contains("The password is null or invalid"));
		}
	}

	@Test
	public void synchronousSendReturnsTheReply() throws Exception {
		ObjectServerChannel server = startServer(false);
		ObjectClientChannel client = connectClient(server.getPort(), "prm", PASSWORD, true, replies);
		ViettelMsg reply = client.send(request(0));
		assertEquals("0", reply.getError());
		assertEquals("prm", reply.getClientId());
		// Trace 0 was sent, so a positive trace means the channel assigned one.
		assertTrue("a system trace is given", reply.getSystemTrace() > 0);
		try {
			client.sendAsyn(request(0));
			fail("sendAsyn on a synchronous channel");
		} catch (IOException expected) {
		}
	}

	@Test
	public void echoIsAnsweredByTheServerChannel() throws Exception {
		ObjectServerChannel server = startServer(false);
		ObjectClientChannel client = connectClient(server.getPort(), "prm", PASSWORD, true, replies);
		ExchMsg echo = new ExchMsg();
		echo.setCommand("ECHO");
		assertEquals("ECHO", client.send(echo).getCommand());
		// The queue stays empty because the server channel answers the echo itself.
		assertTrue("the handlers never see an echo", serverReceived.isEmpty());
	}

	@Test
	public void asyncClientLogsInAgainAfterTheServerClosedItsSession() throws Exception {
		ObjectServerChannel server = startServer(false);
		final ObjectClientChannel client = connectClient(server.getPort(), "prm", PASSWORD, false, replies);
		// killAllSessions is invoked through the channel's own DynamicMBean method, without the
		// MBean server.
		assertEquals(true, server.invoke("killAllSessions", new Object[0], new String[0]));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !client.isLogged();
			}
		});
		// sendAsyn on a client whose session was closed logs in again before sending, so isLogged
		// is true right after.
		client.sendAsyn(request(7));
		assertTrue(client.isLogged());
		assertEquals(7L, take(replies).getSystemTrace());

		// The private connector is read by reflection to check that reconnect disposes of it.
		Field field = ObjectClientChannel.class.getDeclaredField("connector");
		field.setAccessible(true);
		NioSocketConnector old = (NioSocketConnector) field.get(client);
		server.invoke("killAllSessions", new Object[0], new String[0]);
		waitClosed(client);
		client.reconnect();
		assertTrue(client.isLogged());
		assertTrue("the connector of the closed session is disposed", old.isDisposed());
	}

	@Test
	public void serverClosesASessionThatSendsAnotherClassThanAMessage() throws Exception {
		ObjectServerChannel server = startServer(false);
		NioSocketConnector connector = new NioSocketConnector();
		// A bare MINA connector with the same serialization codec sends a list, which is
		// serializable but is not a message.
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new ObjectSerializationCodecFactory()));
		connector.setHandler(new IoHandlerAdapter());
		try {
			IoSession session = connector.connect(new InetSocketAddress("127.0.0.1", server.getPort()))
					.awaitUninterruptibly().getSession();
			session.write(new ArrayList<String>(Arrays.asList("not a message")));
			// The close future completing within ten seconds shows that the server closed the
			// session.
			assertTrue("session still open", session.getCloseFuture().awaitUninterruptibly(10000));
		} finally {
			connector.dispose();
		}
	}

	@Test
	public void groupRoutesByTagThenByLoadAndPassiveGroupNeedsATag() throws Exception {
		ObjectServerChannel server = startServer(false);
		ObjectClientChannel busy = connectClient(server.getPort());
		ObjectClientChannel idle = connectClient(server.getPort(), "other", "pw2", false, replies);
		ChannelGroup group = new ChannelGroup();
		group.addChannel(busy);
		group.addChannel(idle);
		// addChannel returns false for a channel id already in the group.
		assertFalse("same id twice", group.addChannel(idle));
		busy.sendAsyn(request(1));
		assertEquals("prm", take(serverReceived).getClientId());

		// busy has already sent one message, so the group picks idle, whose account is other.
		group.sendAsyn(request(2));
		assertEquals("least loaded member", "other", take(serverReceived).getClientId());

		ExchMsg tagged = request(3);
		// A property named channel- plus the group id, holding a member's id, routes the message
		// to that member.
		tagged.setProperty("channel-" + group.getChannelId(), busy.getChannelId());
		group.sendAsyn(tagged);
		assertEquals("tagged member", "prm", take(serverReceived).getClientId());

		ExchMsg unknown = request(4);
		// An id of -1 names no member, so the send fails.
		unknown.setProperty("channel-" + group.getChannelId(), Long.valueOf(-1));
		try {
			group.sendAsyn(unknown);
			fail("unknown member");
		} catch (IOException expected) {
		}
		// As a SERVER-type group it refuses messages that carry no routing property.
		group.setChannelType(ViettelChannel.SERVER);
		try {
			group.sendAsyn(request(5));
			fail("passive group sent an untagged message");
		} catch (IOException ex) {
			assertEquals("message without channel properties", ex.getMessage());
		}

		final BlockingQueue<Long> relayed = new LinkedBlockingQueue<Long>();
		group.addHandler(new ViettelHandlerAdapter() {
			@Override
			public void onConnected(long channelId) {
				relayed.add(channelId);
			}
		});
		// After removal the group no longer relays the member's connect events, so the handler
		// sees nothing when idle reconnects.
		assertTrue(group.removeChannel(idle.getChannelId()));
		idle.reconnect();
		assertTrue("a removed member's events reach the group", relayed.isEmpty());
	}

	@Test
	public void groupDisconnectsWhileAHandlerIsReplyingThroughIt() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		ObjectServerChannel server = new ObjectServerChannel(freePort());
		final ChannelGroup group = startServerGroup(server);
		group.addHandler(new ViettelHandlerAdapter() {
			@Override
			public void onReceive(ViettelMsg msg, long channelId) {
				try {
					// The handler holds the request until release is counted down, so the group
					// disconnect starts while a reply is still pending.
					release.await();
					group.sendAsyn(msg.getResponse());
				} catch (Exception ex) {
					// the session may be closed by now
				}
			}
		});
		connectClient(server.getPort()).sendAsyn(request(1));
		// The sleeps give the request time to reach the handler and the disconnect time to begin
		// before release.
		Thread.sleep(300);
		Thread disconnect = new Thread() {
			public void run() {
				try {
					group.disconnect();
				} catch (IOException ex) {
				}
			}
		};
		disconnect.start();
		Thread.sleep(300);
		release.countDown();
		disconnect.join(10000);
		// The disconnect must finish within ten seconds of the reply being released.
		assertFalse("group disconnect hangs", disconnect.isAlive());
	}

	@Test
	public void exchangeRunsOverTls() throws Exception {
		makeKeystore();
		ObjectServerChannel server = startServer(true);
		try {
			// A plain client cannot log in to a TLS server.
			connectClient(server.getPort());
			fail("a plain client logged in to a TLS server");
		} catch (IOException expected) {
		}
		ObjectClientChannel client = new ObjectClientChannel("127.0.0.1", server.getPort(), "prm", PASSWORD, true);
		client.setSslSupport(true);
		// Recorded by hand because it is not made through connectClient.
		started.add(client);
		client.connect();
		assertEquals("0", client.send(request(9)).getError());
	}
}
