package com.jalrolix.common;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * ChannelGroup implements a collection of <code>ViettelChannel</code>.
 * 
 *
 */
public class ChannelGroup extends AbstractViettelChannel{
	/**
	 * Set of actual channels.
	 */
	protected final Set<ViettelChannel> channels = Collections.synchronizedSet(new HashSet<ViettelChannel>());
	

	/**
	 * Represents event-based mechanism used to transfer messages to a working module
	 */
	private ViettelChannelHandler handler;
	
	/**
	 * Default constructor for <code>ChannelGroup</code>.
	 */
	public ChannelGroup(){
		// This single handler is attached to every member in addChannel and relays the members'
		// events to this group's own handlers.
		handler = new GroupChannelHandler(); 
		// registerAgent appends this group's id, giving a name such as
		// "channels:type=ChannelGroup-3".
		registerAgent("channels:type="+getClass().getSimpleName());
	}

	@Override
	public String getInfor() {
		StringBuffer buffer = new StringBuffer("ChannelGroup");		
		for(ViettelChannel channel : channels.toArray(new ViettelChannel[0])){
			buffer.append("\r\n");
			buffer.append(channel.getInfor());
		}
		return buffer.toString();
	}

	
	
	/**
	 * Adds new channel into the group.
	 * @param channel
	 * @return false if the channel is null or a channel with the same channel ID is already managed by the group.
	 */
	public boolean addChannel(ViettelChannel channel){
		if(channel == null)
			return false;
		//check and add channel
		if(findChannel(channel.getChannelId()) != null)
			return false;
		
		// The relay handler is attached before the channel joins the set. Members are compared by
		// id, not by object, so two objects with the same id cannot both join.
		channel.addHandler(handler);
		return channels.add(channel);
	}
	
	/**
	 * retriev the collection of channels that the group is managing
	 * iteration over the collection must be synchronized externally
	 * @return collection of channels managed by the group
	 */
	public Set<ViettelChannel> getChannels(){
		return channels;
	}

	
	/**
	 * Removes managed channel from the group.
	 * 
	 * @param channelId channelId of the channel to be removed.
	 * @return If the specified channel (or any channel that has the same channel ID) was still managed by the group.
	 */
	public boolean removeChannel(long channelId){
		// Looks the channel up by id first, so whichever member carries that id is removed.
		// The relay handler that addChannel attached is detached with it.
		ViettelChannel channel = findChannel(channelId);
		if(channel != null){
			channel.removeHandler(handler);
			return channels.remove(channel);
		}
		return false;
	}
	
	/**
	 * Finds managed channel in the group.
	 * 
	 * @param channelId channelId of the channel to be found.
	 * @return the channel if found, nulll otherwise.
	 */
	private ViettelChannel findChannel(long channelId){
		// Iterating a synchronized set requires holding its lock. The scan is linear and returns
		// the first channel with the id.
		synchronized (channels) {
			Iterator<ViettelChannel> iterator = channels.iterator();
			ViettelChannel channel;
			while(iterator.hasNext()){
				channel = iterator.next();
				if(channel.getChannelId() == channelId)
					return channel;
			}
			return null;
		}
	}
	
	/**
	 * Chooses and sends <code>ViettelMsg</code> through one of group's channel.<br>
	 * If the message carries a channel property, that channel will used to send the message.<br>
	 * Otherwise, the channel with the fewest requests will be used instead.<br>
	 * Send procedure is blocked until response is got.
	 * 
	 * @param request message to be sent
	 * @return response of the submitted message.
	 * @throws IOException if an error occurs
	 */
	public ViettelMsg send(ViettelMsg request) throws IOException{
		// Passive groups (type 1) can only reply. The target must come from the "channel-<group
		// id>" property that GroupChannelHandler.onReceive puts on incoming messages, and its value
		// must be a Long. Active groups use that property when present and otherwise choose a
		// member themselves.
		ViettelChannel channel;
		long gChannelId;
		//load balance 
		if(getChannelType() == SERVER){ //passive 
			// find and send 
			if(!request.hasProperty("channel-"+getChannelId())){
				throw new IOException("message without channel properties");
			}
			gChannelId = ((Long)request.getProperty("channel-"+getChannelId())).longValue();			
			channel = findChannel(gChannelId);
			if(channel == null){
				throw new IOException("channel ["+gChannelId+"] not found");
			}
			return channel.send(request);
		}else{ // active 
			if(request.hasProperty("channel-"+getChannelId())){
				gChannelId = ((Long)request.getProperty("channel-"+getChannelId())).longValue();
				channel = findChannel(gChannelId);
				if(channel != null) 
					return channel.send(request);
				else{
					throw new IOException("channel ["+gChannelId+"] not found");
				}
			}else{
				channel = null;
				// find the less work load channel 
				long reqMsg = Long.MAX_VALUE;
				// The strict < keeps the first member found with the lowest reqSend, so HashSet
				// order decides ties. An empty group leaves channel null, and the send throws.
				synchronized (channels) {	
					for(ViettelChannel c : channels){
						if(c.getRequestMesssage() <  reqMsg){
							reqMsg = c.getRequestMesssage();
							channel = c;
						}
					}
				}
				if(channel != null){
					return channel.send(request);
				}else
					throw new IOException("no channel found.");
			}
		}	
	}

	/**
	 * Routes exactly as send does but returns without waiting for a response.
	 */
	public void sendAsyn(ViettelMsg request) throws IOException{
		ViettelChannel channel;
		long gChannelId;
		//load balance 
		if(getChannelType() == SERVER){ //passive 
			// find and send
			
			if(!request.hasProperty("channel-"+getChannelId())){
				throw new IOException("message without channel properties");
			}
			gChannelId = ((Long)request.getProperty("channel-"+getChannelId())).longValue();			
			channel = findChannel(gChannelId);
			if(channel == null){
				throw new IOException("channel ["+gChannelId+"] not found");
			}
			channel.sendAsyn(request);
		}else{ // active 
			if(request.hasProperty("channel-"+getChannelId())){
				gChannelId = ((Long)request.getProperty("channel-"+getChannelId())).longValue();
				channel = findChannel(gChannelId);
				if(channel != null) 
					channel.sendAsyn(request);
				else{
					throw new IOException("channel ["+gChannelId+"] not found");
				}
			}else{
				channel = null;
				// find the less work load channel 
				long reqMsg = Long.MAX_VALUE;
				synchronized (channels) {	
					for(ViettelChannel c : channels){
						if(c.getRequestMesssage() <  reqMsg){
							reqMsg = c.getRequestMesssage();
							channel = c;
						}
					}
				}
				if(channel != null){
					channel.sendAsyn(request);
				}else
					throw new IOException("message without channel properties");
			}
		}
		
	}
	
	/**
	 * Connect to all channels.
	 */
	public void connect() throws IOException{
		synchronized (channels) {			
			for(ViettelChannel channel : channels){
				// The child name holds the group's class and id, and registerAgent then appends
				// the child's own id, e.g.
				// "channels:type=ChannelGroup-3,name=ObjectClientChannel-5". Each child is
				// registered before it connects.
				String objectName = "channels:type="+getClass().getSimpleName()+"-"+getChannelId()+",name="+channel.getClass().getSimpleName();
				if(channel instanceof AbstractViettelChannel){
					((AbstractViettelChannel) channel).registerAgent(objectName);
				}
				channel.connect();
			}			
		}
	}
	
	/**
	 * Disconnect from all channels.
	 */
	public void disconnect() throws IOException{
		// A copy of the set, not its lock: a member's disconnect waits for its sessions to close, and a
		// handler still at work on one of them may route its reply through findChannel.
		for(ViettelChannel channel : channels.toArray(new ViettelChannel[0])){
			// Mirrors connect: each child is disconnected first, then unregistered under the
			// same name. An IOException from one member ends the loop, so the members after it
			// stay connected and registered.
			channel.disconnect();
			String objectName = "channels:type="+getClass().getSimpleName()+"-"+getChannelId()+",name="+channel.getClass().getSimpleName();
			if(channel instanceof AbstractViettelChannel){
				((AbstractViettelChannel) channel).unregisterAgent(objectName);
			}
		}
	}
	
	/**
	 * Sets the <code>Logger</code> associated with the connection.
	 * 
	 * @param logger <code>Logger</code> used to log trace of the connection
	 */
	@Override
	public void setLogger(Logger logger){
		super.setLogger(logger);
		for(ViettelChannel channel : channels.toArray(new ViettelChannel[0])){
			channel.setLogger(logger);
			
		}
		
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Uses the same base name as the constructor, so the group's own MBean is the one removed.
		unregisterAgent("channels:type="+getClass().getSimpleName());
		super.finalize();
	}
	
	/**
	 * Define the Adapter for handling channel' events.
	 * @see ViettelHandlerAdapter
	 */
	class GroupChannelHandler extends ViettelHandlerAdapter{
		
		/**
		 * Every callback holds the handlers lock for its whole loop, so addHandler or
		 * removeHandler called from another thread waits until all handlers have run.
		 */
		@Override
		public void onConnected(long channelId) {
			debug("channel group on connected:"+channelId);
			synchronized (handlers) {
				for(ViettelChannelHandler handler : handlers){
					handler.onConnected(channelId);
				}
				
			}
		}

		@Override
		public void onDisconnected(long channelId) {
			debug("channel group on disconnected:"+channelId);
			synchronized (handlers) {
				for(ViettelChannelHandler handler : handlers){
					handler.onDisconnected(channelId);
				}
			}
		}

		@Override
		public void onLoggedOff(String username, long channelId) {
			debug("channel group on logged off["+username+","+channelId+"]");
			synchronized (handlers) {
				for(ViettelChannelHandler handler : handlers){
					handler.onLoggedOff(username, channelId);
				}
			}
		}

		@Override
		public void onLoggedOn(String username, long channelId) {
			debug("channel group on logged on["+username+","+channelId+"]");
			synchronized (handlers) {
				for(ViettelChannelHandler handler : handlers){
					handler.onLoggedOn(username, channelId);
				}
			}
		}

		@Override
		public void onProcessed(ViettelMsg msg, long channelId) {
			debug("channel group on processed["+channelId+"] msg:"+msg);
			synchronized (handlers) {
				for(ViettelChannelHandler handler : handlers){
					handler.onProcessed(msg, channelId);
				}
			}
		}

		@Override
		public void onReceive(ViettelMsg msg, long channelId) {
			
			debug("channel group on received["+channelId+"] msg:"+msg);
			// Tags the message with the member it arrived on, under a key that holds this group's
			// id. A reply passed back to send or sendAsyn then reaches the same member, since
			// ExchMsg.getResponse passes properties on. Nested groups each add their own key.
			msg.setProperty("channel-"+getChannelId(), Long.valueOf(channelId));
			
			synchronized (handlers) {
				for(ViettelChannelHandler handler : handlers){
					handler.onReceive(msg, channelId);
				}
				
			}
		
		}
		
	}

}
