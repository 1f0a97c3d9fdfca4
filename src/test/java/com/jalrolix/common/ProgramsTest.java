/*
 * Runs the server and client programs through their main methods and waits for the client's
 * success text on standard output. It then sends a SOAP request, checks that its field comes back
 * along with direction=false, and checks that the web service channel's MBean counted one message
 * each way.
 */
package com.jalrolix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * Server and Client as their main methods start them, on their fixed ports 8383 and 8384.
 */
public class ProgramsTest extends ChannelTestSupport {

	@Test
	public void clientGetsTheServersReplyAndSoapCallsAreAnswered() throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Standard output is captured to see the client's result, and it is restored in finally
		// even when the wait fails.
		System.setOut(new PrintStream(out, true));
		try {
			Server.main(new String[0]);
			Client.main(new String[0]);
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return out.toString().contains("Thanh cong");
				}
			});
		} finally {
			System.setOut(stdout);
		}

		String answer = soapCall("MSISDN=840000000000");
		assertEquals(answer, 200, soapStatus);
		assertTrue(answer, answer.contains("MSISDN=840000000000\n") && answer.contains("direction=false\n"));

		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName ws = mbs.queryNames(new ObjectName("channels:name=WebserviceServerChannel-*,*"), null).iterator().next();
		String infor = (String) mbs.invoke(ws, "getInfor", null, null);
		assertTrue(infor, infor.contains("Sent:1") && infor.contains("Received:1"));
	}
}
