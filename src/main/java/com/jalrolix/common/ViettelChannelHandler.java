/*
 * Declares the callbacks a channel fires for connection, logon, logoff and message events, each
 * tagged with the session it belongs to.
 */
package com.jalrolix.common;

public interface ViettelChannelHandler extends ViettelHandler {

    public void onConnected(long sessionId);

    public void onDisconnected(long sessionId);

    public void onLoggedOn(String username, long sessionId);

    public void onLoggedOff(String username, long sessionId);

    /**
     * Session-tagged forms of the ViettelHandler callbacks, which are inherited alongside them.
     */
    public void onReceive(ViettelMsg request, long sessionId);

    public void onProcessed(ViettelMsg request, long sessionId);
}
