/*
 * Network-free checks of the login and message rules. ClientInfor tests the user, then the
 * password, then the IP against patterns that may hold a * octet, and Authenticator tries the
 * accounts in turn. The password digest must be repeatable, responses copy routing fields but not
 * the error, service messages derive reply types, and MsgUtils builds pipe-separated concise
 * strings.
 */
package com.jalrolix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

/**
 * The login and message rules that the channels rest on.
 */
public class RulesTest {

	/**
	 * One response object is reused, and each validate overwrites its description.
	 */
	private final ViettelMsg response = new OriginalViettelMsg();

	@Test
	public void clientInforChecksUserPasswordAndIpInOrder() {
		// The bad and null patterns are left out of the failure text, which lists only the two
		// well-formed ones.
		ClientInfor infor = new ClientInfor("prm", "digest", new String[]{"127.0.0.*", "bad", null, "10.0.0.1"});
		assertFalse(infor.validate("nobody", "digest", "127.0.0.1", response));
		assertEquals("The user is null or not exist in the system", response.get("description"));
		assertFalse(infor.validate("prm", "other", "127.0.0.1", response));
		assertEquals("The password is null or invalid", response.get("description"));
		// localhost is not a dotted IP, so it fails before any pattern is compared.
		assertFalse(infor.validate("prm", "digest", "localhost", response));
		assertEquals("The ip is is invalid", response.get("description"));
		assertFalse(infor.validate("prm", "digest", "10.0.0.9", response));
		assertEquals("Access Denied! The ip 10.0.0.9 is not in [127.0.0.*,10.0.0.1]", response.get("description"));
		// Octets are compared as text, so 010 does not equal 10.
		assertFalse("octets compare as text", infor.validate("prm", "digest", "010.0.0.1", response));
		assertTrue("wildcard octet", infor.validate("prm", "digest", "127.0.0.42", response));
		assertEquals("Successfull!", response.get("description"));
		assertTrue(infor.validate("prm", "digest", "10.0.0.1", response));
	}

	@Test
	public void authenticatorTakesTheFirstMatchAndReportsTheLastFailure() {
		ArrayList<ClientInfor> accounts = new ArrayList<ClientInfor>();
		accounts.add(new ClientInfor("a", "pa", new String[]{"127.0.0.1"}));
		accounts.add(new ClientInfor("b", "pb", new String[]{"127.0.0.1"}));
		Authenticator authenticator = new Authenticator(accounts);
		assertTrue(authenticator.validate("b", "pb", "127.0.0.1", response));
		// Here a is given b's password, and the reported reason, unknown user, comes from the last
		// account tried, b.
		assertFalse(authenticator.validate("a", "pb", "127.0.0.1", response));
		assertEquals("reason of the last entry", "The user is null or not exist in the system",
				response.get("description"));

		ViettelMsg untouched = new OriginalViettelMsg();
		// With no accounts, validate fails without writing a description.
		assertFalse(new Authenticator().validate("a", "pa", "127.0.0.1", untouched));
		assertNull(untouched.get("description"));
	}

	@Test
	public void passwordDigestIsStableAndOneWay() {
		String digest = PasswordService.getInstance().encrypt("secret");
		assertEquals(digest, PasswordService.getInstance().encrypt("secret"));
		assertFalse(digest.equals(PasswordService.getInstance().encrypt("Secret")));
		assertFalse(digest.contains("secret"));
	}

	@Test
	public void responsesKeepTheRoutingProperties() {
		ExchMsg request = new ExchMsg();
		request.setClientId("prm");
		request.setSystemTrace(5);
		request.setExchId("x1");
		request.setError("9");
		request.setProperty("channel-3", Long.valueOf(4));
		// The reply keeps the channel-3 routing property, the client id, the trace and the
		// exchange id.
		ExchMsg reply = (ExchMsg) request.getResponse();
		assertEquals(Long.valueOf(4), reply.getProperty("channel-3"));
		assertEquals("prm", reply.getClientId());
		assertEquals(5, reply.getSystemTrace());
		assertEquals("x1", reply.getExchId());
		assertNull("error is not copied", reply.getError());
		// setProperty returns false and keeps 4 when the property already exists.
		assertFalse("setProperty keeps the first value", reply.setProperty("channel-3", Long.valueOf(8)));
	}

	@Test
	public void serviceMessageTypesAndSynchronousFlag() {
		ViettelService service = new ViettelService();
		service.setMessageType("0200");
		service.setProcessCode("300000");
		assertEquals("0200", service.getRequestMsgType());
		ViettelService reply = (ViettelService) service.getResponse();
		// A four-digit request type gets its reply type, so 0200 becomes 0201.
		assertEquals("0201", reply.getMessageType());
		assertEquals("300000", reply.getProcessCode());
		service.setMessageType("02000");
		assertEquals("only four-digit types change", "02000", service.getReponseMsgType());

		assertFalse(service.isSynchronous());
		service.set("ServiceSynchronous", "TRUE");
		assertTrue(service.isSynchronous());
		// Only the string TRUE sets the flag; an Integer 1 leaves it false.
		service.set("ServiceSynchronous", Integer.valueOf(1));
		assertFalse(service.isSynchronous());
		service.setSynchronous();
		assertTrue(service.isSynchronous());
	}

	@Test
	public void conciseStrings() throws Exception {
		ExchMsg msg = new ExchMsg();
		msg.setSystemTrace(12);
		msg.setCommand("CMD");
		msg.setTransactionTime(new Date(0));
		msg.set("k", "v");
		String time = MsgUtils.getTransactionTime(msg);
		// Fields are split by |: trace 12, an empty field, CMD, two empty fields, the time, two
		// empty fields, then k=v.
		assertEquals("12||CMD|||" + time + "|||k=v", MsgUtils.toConciseString(msg));
		msg.setTransactionTime(new SimpleDateFormat("MM/dd/yyyy HH:mm").parse("01/02/2026 13:04"));
		// 13:04 prints as 13 rather than 01, and milliseconds are shown.
		assertEquals("afternoon on a 24-hour clock", "01/02/2026 13:04:00.000", MsgUtils.getTransactionTime(msg));

		ViettelService service = new ViettelService();
		service.setClientId("prm");
		service.setMessageType("0200");
		service.setTransactionTime(new Date(0));
		service.setError("0");
		service.set("detail", "hidden");
		// The unset process code prints as null, and the detail field is not included.
		assertEquals("0|prm|0200|null|" + time + "|0", MsgUtils.toConciseString(service));
	}
}
