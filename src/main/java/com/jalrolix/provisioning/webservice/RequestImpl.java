/*
 * Builds a service message from the SOAP call's message type, process code and name=value
 * parameters, then passes it to the handler. It then blocks on that same object until its
 * direction field reads false or sixty seconds pass. The reply's fields are written back as
 * name=value lines, and a timeout or interrupt becomes a SOAP fault.
 */
package com.jalrolix.provisioning.webservice;

import com.jalrolix.common.ViettelHandler;
import com.jalrolix.common.ViettelService;

import java.util.Enumeration;
import java.util.List;

import javax.jws.WebService;
import javax.xml.ws.WebServiceException;

/**
 * Turns each SOAP call into a <code>ViettelService</code>, hands it to the handler and waits until
 * the channel has copied the reply into it.
 */
@WebService(endpointInterface = "com.jalrolix.provisioning.webservice.Request")
public class RequestImpl implements Request {

    /**
     * Wait limit in milliseconds, also quoted in the timeout fault.
     */
    private static final long TIMEOUT = 60000;
    private ViettelHandler handler;

    public void setHandler(ViettelHandler handler) {
        this.handler = handler;
    }

    public String request(String messageType, String processCode, List<String> params) {
        ViettelService msg = new ViettelService();
        msg.setMessageType(messageType);
        msg.setProcessCode(processCode);
        if (params != null) {
            for (String param : params) {
                int pos = param.indexOf('=');
                // pos > 0 drops entries with no '=' or with an empty name, and "a=b=c" sets a to
                // "b=c".
                if (pos > 0) {
                    msg.set(param.substring(0, pos), param.substring(pos + 1));
                }
            }
        }
        // the channel's sendAsyn fills this object with the reply and marks it "direction"="false"
        msg.setProperty("resultObject", msg);
        // The handler is called inside the lock, so a thread that must take this lock to wake the
        // waiter can do so only once wait has released it.
        synchronized (msg) {
            handler.onReceive(msg);
            long end = System.currentTimeMillis() + TIMEOUT;
            long left = TIMEOUT;
            // Loops because wait can return early, and left is recomputed from the fixed deadline
            // so repeated wakeups never stretch the total past TIMEOUT.
            while (!"false".equals(msg.get("direction")) && left > 0) {
                try {
                    msg.wait(left);
                } catch (InterruptedException ex) {
                    throw new WebServiceException("interrupted while waiting for the reply");
                }
                left = end - System.currentTimeMillis();
            }
            if (!"false".equals(msg.get("direction"))) {
                throw new WebServiceException("no reply within " + TIMEOUT + " ms");
            }
        }
        StringBuffer buffer = new StringBuffer();
        Enumeration<String> keys = msg.getKeys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            buffer.append(key + "=" + msg.get(key) + "\n");
        }
        return buffer.toString();
    }
}
