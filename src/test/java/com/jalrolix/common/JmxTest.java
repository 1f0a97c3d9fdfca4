/*
 * Checks the channel MBeans as a JMX client would: the group and its members are registered under
 * channels: names built from their ids, answer getInfor and attribute reads, reject unknown names,
 * and drop out when the group disconnects. Other tests find and kill sessions by user, IP and id,
 * enforce a per-user login quota, and read a client channel's attributes.
 */
package com.jalrolix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.junit.Before;
import org.junit.Test;

/**
 * The channels' MBeans, used through the platform MBean server as a JMX client uses them.
 */
public class JmxTest extends ChannelTestSupport {

	private final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
	private ObjectServerChannel server;
	private ChannelGroup group;
	private ObjectName serverName;
	private ObjectClientChannel client;

	@Before
	public void startServer() throws Exception {
		server = new ObjectServerChannel(freePort());
		group = startServerGroup(server);
		// Member names carry the group's id as their type; for example, group 3 with server 5
		// gives channels:type=ChannelGroup-3,name=ObjectServerChannel-5.
		serverName = new ObjectName("channels:type=ChannelGroup-" + group.getChannelId() + ",name=ObjectServerChannel-"
				+ server.getChannelId());
	}

	private Object call(String operation, Object... params) throws Exception {
		String[] signature = new String[params.length];
		for (int i = 0; i < params.length; i++) {
			// Long arguments get the primitive long signature and every other argument gets
			// String, so call("setQuota", "prm", 1L) passes {java.lang.String, long}.
			signature[i] = params[i] instanceof Long ? "long" : "java.lang.String";
		}
		return mbs.invoke(serverName, operation, params, signature);
	}

	/** Logs a new client in and returns the hex id of its server session. */
	private String connectAndGetId() throws Exception {
		String before = (String) call("getAllSessions");
		client = connectClient(server.getPort());
		String after = (String) call("getAllSessions");
		// Session ids appear as "(0x" + hex + ":" in the listing, and the id missing from the
		// listing taken before the login belongs to the new client.
		Matcher m = Pattern.compile("\\(0x([0-9a-fA-F]+):").matcher(after);
		while (m.find()) {
			if (!before.contains(m.group())) {
				return m.group(1);
			}
		}
		// No new id means the login left no visible session; the listing is shown as the failure.
		throw new AssertionError(after);
	}

	@Test
	public void groupAndMembersAreRegisteredAndAnswerGetInfor() throws Exception {
		ObjectName groupName = new ObjectName("channels:type=ChannelGroup-" + group.getChannelId());
		assertTrue(mbs.isRegistered(groupName));
		assertTrue(mbs.isRegistered(serverName));
		assertTrue(((String) mbs.invoke(groupName, "getInfor", null, null)).contains("Object Server Channel"));
		assertTrue(((String) call("getInfor")).startsWith("Object Server Channel"));
		assertEquals(server.getPort(), mbs.getAttribute(serverName, "port"));
		try {
			call("noSuchOperation");
			fail("unknown operation");
		} catch (ReflectionException expected) {
		}
		try {
			mbs.getAttribute(serverName, "noSuchAttribute");
			fail("unknown attribute");
		} catch (AttributeNotFoundException expected) {
		}
		client = connectClient(server.getPort());
		// Disconnecting the server through JMX closes its sessions and stops it accepting logins
		// until connect is invoked.
		call("disconnect");
		waitClosed(client);
		try {
			connectClient(server.getPort());
			fail("disconnected server accepted a client");
		} catch (IOException expected) {
		}
		call("connect");
		connectClient(server.getPort());
		group.disconnect();
		assertFalse(mbs.isRegistered(serverName));
	}

	@Test
	public void sessionsAreFoundAndKilledByUserIpAndId() throws Exception {
		String hex = connectAndGetId();
		long id = Long.parseLong(hex, 16);
		assertTrue(((String) call("getSessions", "prm")).endsWith("Number of sessions: 1"));
		assertTrue(((String) call("getSessions", "127.0.0.1")).endsWith("Number of sessions: 1"));
		// The same single session matches by user name, by IP and by decimal id.
		assertTrue(((String) call("getSessions", String.valueOf(id))).endsWith("Number of sessions: 1"));
		assertTrue(((String) call("getUserInfos")).contains("[UserId:prm,"));
		assertEquals(true, call("killSessions", "0x" + hex));
		waitClosed(client);
		// A killed id no longer matches, so false shows that nothing was closed.
		assertEquals("already killed", false, call("killSessions", String.valueOf(id)));

		// The remaining kills use the decimal id, the user name and the IP in turn, each after a
		// fresh login.
		assertEquals(true, call("killSessions", String.valueOf(Long.parseLong(connectAndGetId(), 16))));
		waitClosed(client);
		connectAndGetId();
		assertEquals(true, call("killSessions", "prm"));
		waitClosed(client);
		connectAndGetId();
		assertEquals(true, call("killSessions", "127.0.0.1"));
		waitClosed(client);
		assertTrue(((String) call("getAllSessions")).startsWith("Number of sessions: 0"));
	}

	@Test
	public void quotaRefusesALoginOverTheLimit() throws Exception {
		connectClient(server.getPort());
		// With one prm session already open, a quota of 1 refuses the next prm login.
		assertEquals(true, call("setQuota", "prm", Long.valueOf(1)));
		assertEquals("prm: 1\n", call("getQuotaList"));
		try {
			connectClient(server.getPort());
			fail("second session over the quota");
		} catch (IOException expected) {
		}
		assertEquals(true, call("removeQuota", "prm"));
		connectClient(server.getPort());
		// Removing the quota lets the second login through, giving two prm sessions.
		assertTrue(((String) call("getSessions", "prm")).endsWith("Number of sessions: 2"));
	}

	@Test
	public void clientChannelAttributes() throws Exception {
		client = connectClient(server.getPort());
		// The client's group part of the name is not built here, so the name is matched by pattern
		// and the first hit is taken.
		ObjectName clientName = mbs.queryNames(new ObjectName("channels:name=ObjectClientChannel-" + client.getChannelId()
				+ ",*"), null).iterator().next();
		assertEquals("127.0.0.1", mbs.getAttribute(clientName, "Host"));
		assertEquals(server.getPort(), mbs.getAttribute(clientName, "Port"));
		assertEquals("prm", mbs.getAttribute(clientName, "Username"));
		// The attribute exists but must not equal the plain password.
		assertFalse("password shown", PASSWORD.equals(mbs.getAttribute(clientName, "Password")));
		assertEquals(false, mbs.getAttribute(clientName, "Synchronous"));
		assertEquals(true, mbs.getAttribute(clientName, "Retryable"));
		assertEquals(60000L, mbs.getAttribute(clientName, "ReceiverTimeout"));
		// The unknown name is dropped, so two requested names give one attribute.
		assertEquals(1, mbs.getAttributes(clientName, new String[]{"Host", "Nope"}).size());
	}
}
