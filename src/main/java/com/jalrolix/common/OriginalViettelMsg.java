/*
 * Implements a serializable message made of header values (client id, system trace, command,
 * transaction time, error) and two string-keyed tables. The fields table is serialized with the
 * message. The properties table is transient and stays in the local process. Every instance takes
 * an id from one shared synchronized counter when it is constructed and again when it is
 * deserialized. getResponse builds a reply that carries the header and the properties forward, and
 * the table getters hand out copies.
 */
package com.jalrolix.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class OriginalViettelMsg
        implements ViettelMsg {

    private static final long serialVersionUID = 20091403111400L;
    /**
     * Shared by all instances and only read or changed inside the synchronized getMsgIds, so two
     * messages never draw the same value until the counter wraps.
     */
    private static long MSG_ID = 0; //Static field to generate msg ids
    protected transient Hashtable<String, Object> properties;
    protected Hashtable<String, Object> fields;
    /**
     * Deserialization skips this initializer, so readObject must assign the id itself.
     */
    private transient long id = getMsgIds();
    protected String clientId;
    protected long systemTrace;
    protected String command;
    protected Date transactionTime;
    protected String error;

    public OriginalViettelMsg() {
        super();
        properties = new Hashtable<String, Object>();
        fields = new Hashtable<String, Object>();

    }

    /**
     * The reply copies client id, system trace, command and properties. It does not copy fields,
     * error or transaction time, and it draws its own new id.
     */
    public ViettelMsg getResponse() {
        ViettelMsg response = new OriginalViettelMsg();
        response.setClientId(clientId);
        response.setSystemTrace(systemTrace);
        response.setCommand(command);
        response.setProperties(properties);
        return response;
    }

    private static final synchronized long getMsgIds() {
        // Resets before the post-increment so the counter never overflows to a negative value: at
        // Long.MAX_VALUE it becomes 0, returns 0 and stores 1.
        if (MSG_ID == Long.MAX_VALUE) {
            MSG_ID = 0;
        }
        return MSG_ID++;
    }

    public void clearProperties() {
        properties.clear();
    }

    public Enumeration<String> getPropertyKeys() {
        return properties.keys();
    }

    public boolean hasProperty(String key) {
        return properties.containsKey(key);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    /**
     * First write wins: an existing key keeps its value and false is returned. A null key or value
     * makes Hashtable throw NullPointerException.
     */
    public boolean setProperty(String key, Object value) {
        if (properties.containsKey(key)) {
            return false;
        }
        properties.put(key, value);
        return true;
    }

    /**
     * Replaces the whole table rather than merging into it.
     */
    public void setProperties(Hashtable<String, Object> params) {
        properties.clear();
        properties.putAll(params);
    }

    public Hashtable<String, Object> getProperties() {
        // Shallow copy: callers may change the table without touching this message, but the value
        // objects themselves are shared.
        Hashtable newTable = new Hashtable<String, Object>();
        newTable.putAll(properties);

        return newTable;
    }

    public void setFields(Hashtable<String, Object> params) {
        fields.clear();
        fields.putAll(params);
    }

    public Hashtable<String, Object> getFields() {
        Hashtable newTable = new Hashtable<String, Object>();
        newTable.putAll(fields);

        return newTable;
    }

    private void readObject(ObjectInputStream in)
            throws ClassNotFoundException, IOException {


        in.defaultReadObject();


        // A deserialized message gets a fresh id
        id = getMsgIds();
        // Properties are transient, so the received message starts with an empty table
        properties = new Hashtable<String, Object>();


    }

    /**
     * Return the client id associated with the answered message
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Set the client id that is allocated to an incoming message
     * @param clientId
     */
    public void setClientId(String clientId) {

        this.clientId = clientId;

    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String val) {
        this.command = val;
    }

    public long getSystemTrace() {
        return systemTrace;
    }

    public void setSystemTrace(long systemTrace) {
        this.systemTrace = systemTrace;
    }

    public Enumeration<String> getKeys() {
        return fields.keys();
    }

    public long getId() {
        return id;
    }

    /**
     * Returns a copy, so the caller cannot change the stored time. If no time was ever set, it
     * returns the current time, so two calls can give different values.
     */
    public Date getTransactionTime() {
        if (transactionTime != null) {
            return new Date(transactionTime.getTime());
        }

        return new Date();
    }

    /**
     * A null date is ignored, so a time once set cannot be cleared. The incoming date is copied
     * and not kept.
     */
    public void setTransactionTime(Date date) {
        if (date != null) {
            if (transactionTime != null) {

                transactionTime.setTime(date.getTime());

            } else {
                transactionTime = new Date(date.getTime());
            }
        }
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void set(String name, Object val) {
        // Null values are skipped because Hashtable rejects them, so set(name, null) leaves any
        // existing value in place instead of removing it.
        if (val == null) {
            return;
        }
        fields.put(name, val);
    }

    public void remove(String name) {
        if (name == null) {
            return;
        }
        fields.remove(name);
    }

    public Object get(String name) {
        return fields.get(name);
    }

    /**
     * Returns the value of the first name that has one, or "None" if none do. For example, with
     * names {"a","b"} and only "b" set to "x", the result is "x". A non-String value throws
     * ClassCastException.
     */
    public String get(String[] names) {
        String result = "None";
        for (int i = 0; i < names.length; i++) {
            String value = (String) get(names[i]);
            if (value != null) {
                result = value;
                break;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("<Original Id=" + id);
        buff.append(",SystemTrace=" + systemTrace);
        if (clientId != null) {
            buff.append(", ClientId=" + clientId);
        }
        if (command != null) {
            buff.append(", Command=" + command);
        }
        buff.append('>');
        buff.append("\r\n\t<Transaction Time>" + this.getTransactionTime() + "</Transaction Time>");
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

                // The element is written as <key>value<key/>, which differs from the </key>
                // closing form that ViettelService uses.
                buff.append("\r\n\t<" + key + ">" + value + "<" + key + "/>");
            }
        }
        buff.append("\r\n</Original>");
        return buff.toString();
    }
}
