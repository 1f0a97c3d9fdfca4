/*
 * Defines the message contract shared by the channels: routing header values, a transient-style
 * property table reached by key, and named fields. A reply is derived from a request through
 * getResponse.
 */
package com.jalrolix.common;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public interface ViettelMsg extends Serializable {

    public ViettelMsg getResponse();

    public void clearProperties();

    public Enumeration<String> getPropertyKeys();

    public Object getProperty(String key);

    public boolean hasProperty(String key);

    /**
     * The boolean reports whether the value was stored. OriginalViettelMsg returns false when the
     * key already exists.
     */
    public boolean setProperty(String key, Object value);

    public void setProperties(Hashtable<String, Object> params);

    public String getClientId();

    public void setClientId(String clientId);

    public String getCommand();

    public void setCommand(String command);

    public long getSystemTrace();

    public void setSystemTrace(long systemTrace);

    public Enumeration<String> getKeys();

    public long getId();

    public Date getTransactionTime();

    public void setTransactionTime(Date date);

    public String getError();

    public void setError(String error);

    /**
     * Fields are the named payload entries, listed by getKeys. Properties are a separate table.
     */
    public void set(String name, Object val);

    public Object get(String name);
}
