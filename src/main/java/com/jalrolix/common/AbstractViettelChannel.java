package com.jalrolix.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

import org.apache.log4j.Logger;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;

import utils.AgentMX;

/**
 * Abstract class for Channel.
 * User must explicitly call to register/unregister agent
 * @see AgentMX#registerAgent(String)
 * @see AgentMX#unregisterAgent(String)
 *
 */
public abstract class AbstractViettelChannel extends AgentMX implements ViettelChannel {
	
	/**
	 * Last id handed out. It is shared by all channel instances and changed only inside
	 * getChannelIds.
	 */
	private static long CHANNEL_ID = 0;
	/**
	 * Message containing authentication success.
	 */
	public final static String AUTHEN_SUCCESS = "0";
	/**
	 * Message containing authentication failure.
	 */
	public final static String AUTHEN_FAILURE = "1"; 
	
	/**
	 * Handlers that are registered with the Channel.
	 * Note: Iteration over the handlers is not synchronized internally, 
	 *       so it is the responsibility of the user to externally synchronize
	 *       on handlers while iterating.
	 */
	protected final Set<ViettelChannelHandler> handlers = Collections.synchronizedSet(new HashSet<ViettelChannelHandler>());
	
	/**
	 * Logger
	 */
	protected Logger logger;
	/**
	 * Configuration indicating client/server SSL support or not.
	 */
	protected boolean sslSupport;

	/**
	 * Taken from the shared counter in the constructor, so ids are unique per process unless
	 * setChannelId replaces them. ChannelGroup looks members up, and rejects duplicates, by this
	 * id.
	 */
	protected long channelId;
	/**
	 * Timeout for receiving messages.
	 */
	protected long receiverTimeout = 60000;	
	
	/**
	 * Guards only the logger reference, so setLogger cannot swap it while a log call is using it.
	 */
	protected Object lock = new Object(); 
	
	/**
	 * Message counters are updated by subclasses and read here without locking. ChannelGroup picks
	 * the member with the lowest reqSend when a message carries no channel tag.
	 */
	protected long reqSend; 
	protected long sent;
	protected long received;
	
	/**
	 * Channel Type.
	 * 0 : Client
	 * 1 : Server 
	 */
	protected int channelType;
	/**
	 * Current channel is connecting indicator. 
	 */
	protected boolean connected;
	protected boolean logged;

	/**
	 * The codec of the object channels. It decodes only the message classes and the field values
	 * they carry (strings, booleans, Integer and Long numbers, dates); any other class is refused.
	 */
	protected static ObjectSerializationCodecFactory messageCodec() {
		ObjectSerializationCodecFactory factory = new ObjectSerializationCodecFactory();
		factory.accept("com.jalrolix.common.*", "java.util.Hashtable", "java.util.Date", "java.lang.Boolean",
				"java.lang.Number", "java.lang.Integer", "java.lang.Long");
		return factory;
	}

	/**
	 * Synchronized so concurrent constructors never receive the same id. The first id handed out
	 * is 1.
	 */
	private static final synchronized long getChannelIds(){
		CHANNEL_ID = increase(CHANNEL_ID, 1);
		return CHANNEL_ID; 
	}
	
	public AbstractViettelChannel() {
		super();
		channelId = getChannelIds();
	}
	
	/**
	 * Adds num to val but returns 0 instead of reaching Long.MAX_VALUE. With val = Long.MAX_VALUE
	 * - 1 and num = 1 the test holds and the result is 0.
	 */
	protected static long increase(long val, long num ){
		if(Long.MAX_VALUE - num <= val)
			return 0;
		return val+num;
	}
	
	/**
	 * Replaces the generated id. Nothing here keeps the new value unique.
	 */
	public void setChannelId(int val){
		this.channelId = val;
	}
	
	public boolean isConnected(){
		return connected;
	}

	public boolean isLogged() {
		return logged;
	}

	public void addHandler(ViettelChannelHandler hander){
		handlers.add(hander);
	}
	
	public void removeHandler(ViettelChannelHandler hander){
		handlers.remove(hander);
	}

	/**
	 * @see ViettelChannel#setChannelType(int)
	 */
	public void setChannelType(int type){
		this.channelType = type;
	}
	
	/**
	 * @see ViettelChannel#getChannelType()
	 */
	public int getChannelType(){
		return channelType;
	}
	
	/**
	 * Sets the <code>Logger</code> associated with the connection.
	 * 
	 * @param logger <code>Logger</code> used to log trace of the connection
	 */
	public void setLogger(Logger logger) {
		synchronized (lock) {
			this.logger = logger;			
		}
	}

	/**
	 * Logs <code>message</code> at DEBUG level if a logger is set.
	 * 
	 * @param message message to be logged
	 */
	protected void debug(String message) {
		synchronized (lock) {
			if(logger != null)
				logger.debug(message);			
		}
	}

	/**
	 * Logs <code>message</code> at INFO level if a logger is set.
	 * 
	 * @param message message to be logged
	 */
	protected void info(String message) {
		synchronized (lock) {
			if(logger != null)
				logger.info(message);			
		}
	}

	/**
	 * Logs <code>message</code> at WARN level if a logger is set.
	 * 
	 * @param message message to be logged
	 */
	protected void warn(String message) {
		
		synchronized (lock) {
			if(logger != null)
				logger.warn(message);			
		}	
	}

	/**
	 * Logs at ERROR level. The message is dropped while no logger is set.
	 */
	protected void error(String message) {
		synchronized (lock) {
			if(logger != null)
				logger.error(message);
		}	
	}

	protected void error(String message, Throwable ex) {
		synchronized (lock) {
			if(logger != null)
				logger.error(message, ex);
		}
	}
	
	/**
	 * Sets the timeout for message receivng.
	 * 
	 * @param timeout the timeout for message receivng.
	 */
	public void setReceiverTimeout(long timeout) {
		this.receiverTimeout = timeout;
	}

	/**
	 * Retrieves the timeout for message receivng of client.
	 * 
	 * @return the timeout for message receivng.
	 */
	public long getReceiverTimeout() {
		return this.receiverTimeout;
	}

	/**
	 * Retrieves the channelId of the client.
	 * 
	 * @return the channel Id
	 */
	public long getChannelId() {
		return this.channelId;
	}

	/**
	 * Returns the current value of SSL Support of the channel.
	 * @return boolean
	 */
	public boolean isSslSupport() {
		return sslSupport;
	}

	/**
	 * Sets the value of SSL Support indicator of the channel.
	 * @param val -- true if the channel supports SSL <br> 
	 * 						false if the channel does not supports SSL
	 */
	public void setSslSupport(boolean val) {
		sslSupport = val;
	}

	/**
	 * Retrieves the number of messages received by the client.
	 * 
	 * @return the number of messages received
	 */
	public long getReceivedMessage() {
		return received;
	}
	
	/**
	 * Retrieves the number of request messages of the channel.
	 * 
	 * @return the number of request messages
	 */
	public long getRequestMesssage() {
		return reqSend;
	}

	/**
	 * Retrieves the number of messages sent by the client.
	 * 
	 * @return the number of messages sent
	 */
	public long getSentMessage() {
		return sent;
	}
	
	/**
	 * The channel id is appended so several instances of one class get distinct MBean names; base
	 * "x" on channel 7 becomes "x-7". Failures are logged, never thrown, so the caller carries on
	 * even when registration fails.
	 */
	@Override
	public void registerAgent(String objName) {
		objName = objName + "-"+getChannelId();
		try {
			super.registerAgent(objName);
		} catch (MalformedObjectNameException ex) {
			error("register service agent error");
			error("exception:" + ex.toString());
		} catch (InstanceAlreadyExistsException ex) {
			error("register service agent error");
			error("exception:" + ex.toString());
		} catch (MBeanRegistrationException ex) {
			error("register service agent error");
			error("exception:" + ex.toString());
		} catch (NotCompliantMBeanException ex) {
			error("register service agent error");
			error("exception:" + ex.toString());
		}
	}
	
	/**
	 * Must be given the same base name as registerAgent, since the id suffix is appended the same
	 * way. Failures are only logged.
	 */
	@Override
	public void unregisterAgent(String objName) {
		objName = objName + "-"+getChannelId();
		try {
			super.unregisterAgent(objName);
		} catch (MalformedObjectNameException ex) {
			info("unregister agent error");
			error("exception:" + ex.toString());
		} catch (InstanceNotFoundException ex) {
			info("unregister agent error");
			error("exception:" + ex.toString());
		} catch (MBeanRegistrationException ex) {
			info("unregister agent error");
			error("exception:" + ex.toString());
		}
	}
	
	/**
	 * A null name is rejected with RuntimeOperationsException before any lookup. connect and
	 * disconnect are handled here, with their IOException wrapped in MBeanException. Every other
	 * name, getInfor included, goes to super.invoke.
	 */
	@Override
	public Object invoke(String operationName, Object params[], String signature[]) throws MBeanException,
																							ReflectionException {
		if (operationName == null)
			throw new RuntimeOperationsException(new IllegalArgumentException("Operation name cannot be null"),
												 "Cannot invoke a null operation in " + dClassName);
		if (operationName.equals("connect")) {
			try {
				connect();
				return null;
			} catch (IOException ex) {
				throw new MBeanException(ex);
			} 
		}
		if (operationName.equals("disconnect")) {
			try {
				disconnect();
				return null;
			} catch (IOException ex) {
				throw new MBeanException(ex);
			} 
		}
		return super.invoke(operationName, params, signature);
	}

	/**
	 * None of the three operations takes parameters, so one empty array is shared between them.
	 */
	protected MBeanOperationInfo[] buildOperations(){
		ArrayList<MBeanOperationInfo> operations = new ArrayList<MBeanOperationInfo> ();
		MBeanParameterInfo[] params = new MBeanParameterInfo[0];
		operations.add(new MBeanOperationInfo("connect", "connect channel", params, "void", MBeanOperationInfo.ACTION));
		operations.add(new MBeanOperationInfo("disconnect", "disconnect channel", params, "void", MBeanOperationInfo.ACTION));
		operations.add(new MBeanOperationInfo("getInfor", "get channel information", params,"java.lang.String",MBeanOperationInfo.INFO));
		
		return operations.toArray(new MBeanOperationInfo[operations.size()]);
	}
}
