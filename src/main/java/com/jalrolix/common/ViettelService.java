/*
 * Extends the base message with a message type and a process code. The reply type is formed by
 * changing the last character of a four-character type to "1". The error doubles as the response
 * code. The synchronous flag and the description live in the fields table, so they travel when the
 * message is serialized.
 */
package com.jalrolix.common;

import java.util.Enumeration;

public class ViettelService extends OriginalViettelMsg {

    private static final long serialVersionUID = 20091403111402L;
    /**
     * Not transient, so it is serialized along with the fields.
     */
    protected String messageType;
    protected String processCode;

    public ViettelService() {
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String msgType) {
        this.messageType = msgType;
    }

    public String getProcessCode() {
        return processCode;
    }

    public void setProcessCode(String processCode) {
        this.processCode = processCode;
    }

    /**
     * Forces the last character to "0": "0201" gives "0200". Null values, or values whose length
     * is not 4, are returned unchanged.
     */
    public String getRequestMsgType() {
        if (messageType != null && messageType.length() == 4) {
            return messageType.substring(0, 3) + "0";
        }

        return messageType;
    }

    /**
     * Forces the last character to "1": "0200" gives "0201". Other lengths and null pass through
     * unchanged.
     */
    public String getReponseMsgType() {
        if (messageType != null && messageType.length() == 4) {
            return messageType.substring(0, 3) + "1";
        }

        return messageType;
    }

    public void setSynchronous() {
        set("ServiceSynchronous", true);
    }

    /**
     * Accepts a Boolean, or a String equal to "true" ignoring case, which covers a value set as
     * text. A missing value or any other type counts as false.
     */
    public boolean isSynchronous() {
        Object obj = get("ServiceSynchronous");
        if (obj == null) {
            return false;
        }
        if (obj instanceof String) {
            if (obj.toString().equalsIgnoreCase("true")) {
                return true;
            } else {
                return false;
            }
        } else if (obj instanceof Boolean) {
            return (Boolean) obj;
        } else {
            return false;
        }
    }

    @Override
    public ViettelMsg getResponse() {
        ViettelService response = new ViettelService();
        response.setClientId(clientId);
        response.setSystemTrace(systemTrace);
        response.setCommand(command);
        response.setProperties(properties);
        response.setMessageType(this.getReponseMsgType());
        response.setProcessCode(processCode);
        return response;
    }

    public String getResponseCode() {
        return this.getError();
    }

    public void setResponseCode(String responseCode) {
        setError(responseCode);
    }

    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("<Service Id='" + getId() + "'");
        buff.append(" Message Type='" + this.messageType + "'");
        buff.append(" Process Code='" + this.processCode + "'");
        buff.append(" SystemTrace='" + systemTrace + "'");
        if (clientId != null) {
            buff.append(" ClientId='" + clientId + "'");
        }
        if (command != null) {
            buff.append(" Command='" + command + "'");
        }
        buff.append('>');
        buff.append("\r\n\t<TransactionTime>" + this.getTransactionTime() + "</TransactionTime>");
        if (error != null) {
            buff.append("\r\n\t<Error>" + error + "</Error>");
        }
        if (fields.size() > 0) {
            Enumeration<String> e = getKeys();
            while (e.hasMoreElements()) {
                String key = e.nextElement();
                Object value = get(key);
                if (key == null || value == null) {
                    continue;
                }

                buff.append("\r\n\t<" + key + ">" + value + "</" + key + ">");
            }
        }
        buff.append("\r\n</Service>");
        return buff.toString();
    }

    public void setDescription(String des) {
        set("description", des);
    }

    public String getDescription() {
        return (String) get("description");
    }
}
