package com.jalrolix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The wait for a reply that never comes. ProgramsTest makes the answered call.
 */
public class WebserviceChannelTest extends ChannelTestSupport {

	@Test
	public void handlerThatNeverRepliesGivesASoapFault() throws Exception {
		WebserviceServerChannel ws = new WebserviceServerChannel();
		ws.setLogger(logger);
		ws.addHandler(new ViettelHandlerAdapter());
		started.add(ws);
		ws.connect();
		String answer = soapCall("MSISDN=1");
		// SOAP over HTTP reports a fault with status 500.
		assertEquals(500, soapStatus);
		// The reply body is the failure message, so a mismatch shows the whole fault text.
		assertTrue(answer, answer.contains("soap:Fault") && answer.contains("no reply within 60000 ms"));
	}
}
