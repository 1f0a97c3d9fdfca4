/*
 * Declares the message callbacks that carry no channel or session id.
 */
package com.jalrolix.common;

public interface ViettelHandler {

    public void onReceive(ViettelMsg msg);

    public void onProcessed(ViettelMsg msg);
}
