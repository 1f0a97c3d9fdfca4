/*
 * Demo client: main starts one Sender thread per array slot. Each Sender wraps an object client
 * channel in a ChannelGroup that relays the channel's events to Handler, connects it, and sends
 * one request without waiting for the reply. Handler prints what arrives.
 */
package com.jalrolix.common;

import java.io.IOException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class Client {

	public static void main(String[] args) throws IOException, InterruptedException {
		
		BasicConfigurator.configure();
		Sender [] senders = new Sender[1];
		for(int i = 0; i< senders.length; i++)
			senders[i] = new Sender();		
		for(int i = 0; i< senders.length; i++)
			new Thread(senders[i]).start();
		
	}
	
	static class Sender implements Runnable{
		
		public void run() {
			try{
				ObjectClientChannel client = new ObjectClientChannel("localhost", 8383, "prm", "<password>", false);
				
				Logger logger = Logger.getLogger("client");
				client.setLogger(logger);
	
				ChannelGroup group = new ChannelGroup();
				group.addChannel(client);
				// The handler is added to the group, not the client; the relay handler that
				// addChannel put on the client forwards the client's events here.
				group.addHandler(new Handler());
				group.connect();
				System.out.println("connected to client");
				
				ExchMsg request;
				
				request = new ExchMsg();
				request.setSystemTrace(12154648L);
				request.setCommand("IN_VIEWACNTINFO");
				request.set("MSISDN", "840000000000");
				
				// Sent on the member channel directly, so the group's routing by channel property
				// is not used.
				client.sendAsyn(request);
			}catch (IOException ex) {
				ex.printStackTrace();
			}
			
		}
		
	}
	
	static class Handler extends ViettelHandlerAdapter {
		
		@Override
		public void onReceive(ViettelMsg msg, long channelId) {
			System.out.println("on Receiver :" + msg);	
			if(msg.getError().equals("0")){
				System.out.println("Thanh cong");
			}else{
				System.out.println("That bai");
			}			
		}
		
		@Override
		public void onProcessed(ViettelMsg msg, long channelId) {
			System.out.println("on Sent :" + msg);
		}
		
	}

}
