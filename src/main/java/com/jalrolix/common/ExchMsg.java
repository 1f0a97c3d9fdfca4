/*
 * Generic exchange message that adds an exchange id and type, a synchronous flag, a description,
 * original text and a request/response direction on top of OriginalViettelMsg. getResponse builds
 * the reply from the routing fields and properties, and toString renders the message as XML-like
 * text.
 */
package com.jalrolix.common;

import java.util.Enumeration;

/**
 * Is a generic form of message to facilitate data exchange.
 * 
 */
public class ExchMsg extends OriginalViettelMsg {
	private static final long serialVersionUID = 20091403111401L;

	private String exchId;
	private String exchType;
	private boolean synchronous;
	private String description;
	private String original;
	/**
	 * A new message starts as false, so it counts as a response until set.
	 */
	private boolean direction; //true:request, false:response,
	
	public boolean getDirection() {
		return direction;
	}
	
	public void setDirection(boolean val) {
		direction = val;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String val) {
		description = val;
	}
	
	public String getExchId() {
		return exchId;
	}

	public void setExchId(String val) {
		exchId = val;
	}

	public String getExchType() {
		return exchType;
	}

	public void setExchType(String val) {
		exchType = val;
	}

	public String getOriginal() {
		return original;
	}

	public void setOriginal(String val) {
		original = val;
	}

	public boolean isSynchronous() {
		return synchronous;
	}
	
	public void setSynchronous(boolean val) {
		synchronous = val;
	}
	
	@Override
	public ViettelMsg getResponse() {
		ExchMsg response = new ExchMsg();
		
		response.setClientId(clientId);
		response.setSystemTrace(systemTrace);
		response.setCommand(command);
		
		response.setExchId(exchId);
		response.setExchType(exchType);
		
		// Passing the properties along keeps the "channel-<group id>" entry, which a server-type
		// ChannelGroup needs to pick the member channel for the reply.
		response.setProperties(properties);
		
		return response;		
	}
	
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();

		buff.append("<ExchMsg Id='" + getId());
		buff.append("'");
		buff.append(" SystemTrace='" + systemTrace + "'");
		if (clientId != null)
			buff.append(" ClientId='" + clientId + "'");
		if (command != null)
			buff.append(" Command='" + command + "'");
		if (exchId != null)
			buff.append(" ExchId='" + exchId + "'");
		if (exchType != null)
			buff.append(" ExchType='" + exchType + "'");
		buff.append('>');
		buff.append("\r\n\t<TransactionTime>" + getTransactionTime()
				+ "</TransactionTime>");

		if (error != null)
			buff.append("\r\n\t<Error>" + error + "</Error>");
		if (description != null)
			buff.append("\r\n\t<Description>" + description + "</Description>");

		Object value;
		String key;

		// Each field entry becomes a <key>value</key> line; entries with a null key or value are
		// skipped.
		if (fields.size() > 0) {
			Enumeration<String> keys = getKeys();
			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				value = get(key);
				if (key != null && value != null)
					buff.append("\r\n\t<" + key + ">" + value + "</" + key
							+ ">");
			}
		}

		if (original != null)
			buff.append("\r\n\t<Original>" + original + "</Original>");

		buff.append("\r\n</ExchMsg>");
		return buff.toString();
	}
}
