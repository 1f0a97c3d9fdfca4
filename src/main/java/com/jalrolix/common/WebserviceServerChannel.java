/*
 * Connects an Apache CXF SOAP endpoint to the channel model. Incoming calls reach RequestImpl,
 * whose handler counts them and passes them to every registered channel handler. A reply returns
 * through sendAsyn. The reply's properties must hold a ViettelService under "resultObject". The
 * reply's fields and properties are copied into it, "direction" is set, and any thread waiting on
 * that object is woken. The counters are only changed while holding this instance's lock.
 */
package com.jalrolix.common;

import com.jalrolix.provisioning.webservice.Request;
import com.jalrolix.provisioning.webservice.RequestImpl;

import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;

public class WebserviceServerChannel extends AbstractViettelChannel {

    /**
     * Created by the first connect and kept afterwards, so a later connect reuses it.
     */
    org.apache.cxf.endpoint.Server server;
    RequestImpl requestImplementor;

    public WebserviceServerChannel() {
        super();
        requestImplementor = new RequestImpl();
        requestImplementor.setHandler(new WebServiceHandler());
    }

    public String getInfor() {
        StringBuffer buffer = new StringBuffer("Webservice Server Channel");
        buffer.append("\r\nRequest Send:" + reqSend);
        buffer.append("\r\nSent:" + sent);
        buffer.append("\r\nReceived:" + received);
        return buffer.toString();
    }

    public ViettelMsg send(ViettelMsg request) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void sendAsyn(ViettelMsg request) throws IOException {
        synchronized (this) {
            reqSend = increase(reqSend, 1);
        }
        logger.info("ws channel get request:" + request);
        // The result object reaches the reply because getResponse copies the request's properties.
        if (request.getProperty("resultObject") == null) {
            logger.error("there is no result Object ");
            return;
        }

        if (!(request.getProperty("resultObject") instanceof ViettelService)) {
            logger.error("result Object is not instance of ViettelService");
            return;
        }
        
        ViettelMsg resultObject = (ViettelMsg)request.getProperty("resultObject");
        // Blanked with an empty string because set ignores null. The loop below then copies this
        // blank value into the result's fields.
        request.set("resultObject", "");
        Enumeration<String> e = request.getKeys();
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            resultObject.set(key, request.get(key));
        }
        Enumeration<String> e1 = request.getPropertyKeys();
        while (e1.hasMoreElements()) {
            String key = e1.nextElement();
            // setProperty keeps existing keys, so any property the result already holds wins over
            // the reply's value.
            resultObject.setProperty(key, request.getProperty(key));
        }

        resultObject.set("direction", "false");
        logger.info("resultObject notify");
        // notifyAll must be called while holding that object's monitor, or it throws
        // IllegalMonitorStateException.
        synchronized (resultObject) {
            resultObject.notifyAll();
        }
        synchronized (this) {
            sent = increase(sent, 1);
        }
    }

    /**
     * Reads the endpoint address from the "Request" key of ../etc/SOAP.cfg, a path relative to the
     * working directory. A read failure is logged and rethrown, and the reader is closed in every
     * case.
     */
    public void connect() throws IOException {
        String serviceAddress;
        FileReader fr = null;
        try {
            fr = new FileReader("../etc/SOAP.cfg");
            Properties prop = new Properties();
            prop.load(fr);
            serviceAddress = prop.getProperty("Request");
            

        } catch (IOException ex) {
            logger.error("fail to read SOAP file config", ex);
            throw ex;
        } finally {
            if (fr != null) {
                fr.close();
            }
        }
        JaxWsServerFactoryBean svrFactory = new JaxWsServerFactoryBean();
        svrFactory.setServiceClass(Request.class);
        svrFactory.setAddress(serviceAddress);
        svrFactory.setServiceBean(requestImplementor);
        svrFactory.getInInterceptors().add(new LoggingInInterceptor());
        svrFactory.getOutInterceptors().add(new LoggingOutInterceptor());
        // The first call creates and keeps the server. Later calls pass the existing server to the
        // factory instead of making a new one.
        if (server == null) {
            server = svrFactory.create();
        } else {
            svrFactory.setServer(server);
            svrFactory.create();
        }
    }

    public void disconnect() throws IOException {
        // Does nothing if connect never created a server. The reference is kept, so a later
        // connect reuses it.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Dispatches like WebServiceHandler.onReceive but does not increase the received counter.
     */
    public void messageReceived(ViettelMsg request) {
        synchronized (handlers) {
            for (ViettelChannelHandler handler : handlers) {
                handler.onReceive(request, getChannelId());
            }
        }
    }

    /**
     * Set as the RequestImpl handler in the constructor, so each SOAP request enters the channel
     * through the untagged onReceive.
     */
    class WebServiceHandler extends ViettelHandlerAdapter {

        @Override
        public void onReceive(ViettelMsg request) {
            // Locks the outer channel, the same lock sendAsyn uses for its counters.
            synchronized (WebserviceServerChannel.this) {
                received = increase(received, 1);
            }
            // Holds the handlers lock while iterating, as messageReceived does.
            synchronized (handlers) {
                for (ViettelChannelHandler handler : handlers) {
                    handler.onReceive(request, getChannelId());
                }
            }
        }
    }
}
