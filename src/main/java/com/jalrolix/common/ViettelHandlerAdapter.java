/*
 * Gives an empty body to every callback from both handler interfaces, so a subclass overrides only
 * the events it needs. Server.Handler overrides the session-tagged pair, and
 * WebserviceServerChannel's handler overrides the untagged onReceive.
 */
package com.jalrolix.common;

public class ViettelHandlerAdapter implements ViettelChannelHandler {

    @Override
    public void onConnected(long sessionId) {
    }

    @Override
    public void onDisconnected(long sessionId) {
    }

    @Override
    public void onLoggedOn(String username, long sessionId) {
    }

    @Override
    public void onLoggedOff(String username, long sessionId) {
    }

    @Override
    public void onReceive(ViettelMsg msg) {
    }

    @Override
    public void onProcessed(ViettelMsg msg) {
    }

    @Override
    public void onReceive(ViettelMsg msg, long sessionId) {
    }

    @Override
    public void onProcessed(ViettelMsg msg, long sessionId) {
    }
}
