/*
 * Defines the contract for a message channel: a blocking send that returns a reply, a send without
 * a reply, handler registration, a connect/disconnect lifecycle, logon state, a receive timeout
 * and counters for requested, sent and received messages.
 */
package com.jalrolix.common;

import java.io.IOException;

import org.apache.log4j.Logger;

public interface ViettelChannel {
    /**
     * CLIENT and SERVER are the values getChannelType can return.
     */
    public static final int CLIENT = 0;
    public static final int SERVER = 1;

    public void setChannelId(int channelId);

    public long getChannelId();

    public ViettelMsg send(ViettelMsg msg) throws IOException;

    /**
     * Unlike send, this returns no reply; any answer arrives through the registered handlers.
     */
    public void sendAsyn(ViettelMsg msg) throws IOException;

    public void addHandler(ViettelChannelHandler handler);

    public void removeHandler(ViettelChannelHandler handler);

    public void connect() throws IOException;

    public void disconnect() throws IOException;

    public boolean isConnected();

    public boolean isLogged();

    public void setLogger(Logger logger);

    public void setReceiverTimeout(long timeout);

    public long getReceiverTimeout();

    public String getInfor();

    public int getChannelType();

    public long getRequestMesssage();

    public long getSentMessage();

    public long getReceivedMessage();
}
