/*
 * Runs the server side of a Viettel message channel: a MINA NIO acceptor that takes TCP
 * connections, decodes objects with the inherited codec and passes them on to the registered
 * handlers once a client has logged in. connect builds the filter chain (SSL first when enabled,
 * then MDC, then codec) and binds the port. IOSessionHandler.messageReceived stamps timeout and
 * session-id properties on each incoming ViettelMsg, answers ECHO at once, checks AUTHEN against
 * the authenticator and the per-IP and per-user quotas, and forwards other messages only from
 * logged-in sessions. sendAsyn sends replies back through the session id that messageReceived
 * stored on the request. The sessions, ssInfors and sessionQuota maps are shared by the handler
 * callbacks and by the JMX operations in invoke, which list sessions, close them and manage
 * quotas.
 */
package com.jalrolix.common;

import com.jalrolix.provisioning.ssl.SSLContextGenerator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;
import javax.net.ssl.SSLContext;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.MdcInjectionFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class ObjectServerChannel extends AbstractViettelChannel {

    /**
     * Holds only sessions whose AUTHEN succeeded, keyed by MINA session id. Entries are removed
     * when a session closes or is killed, and all of them are cleared by disconnect.
     */
    private Hashtable<Long, IoSession> sessions = new Hashtable<Long, IoSession>();
    /**
     * Per-user counters keyed by username or client id. Entries are created on demand by
     * getSessionInfor and nothing in this class removes them, so users who have logged out still
     * appear in getUserInfos.
     */
    private final Map<String, SessionInfor> ssInfors = Collections.synchronizedMap(new HashMap<String, SessionInfor>());
    /**
     * Formats SessionInfor.connectedTime when a login is reported to the handlers.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");
    /**
     * Session limit per client IP or username. A missing key means no limit, and a value of zero
     * or below refuses every new login (see isQuota).
     */
    private final Map<String, Long> sessionQuota = Collections.synchronizedMap(new HashMap<String, Long>());
    /**
     * When this is null, AUTHEN requests go to the handlers and are not checked here.
     */
    private Authenticator authenticator;
    private NioSocketAcceptor acceptor;
    private int port;
    /**
     * Each of the global received, reqSend and sent counters has its own monitor, so updates to
     * one counter never wait on another.
     */
    private final Object lockReceived = new Object();
    private final Object lockReqSend = new Object();
    private final Object lockSent = new Object();
    /**
     * The SSL mode comes from the sslconfig resource bundle when the object is built. Changing the
     * bundle later has no effect until a new channel is created.
     */
    public ObjectServerChannel() {
        super();
        setSslSupport(getServerSslMode());
    }

    /**
     * Without this constructor or setPort, port stays 0, and binding to 0 lets the system pick a
     * free port.
     */
    public ObjectServerChannel(int port) {
        this();
        this.port = port;
         setSslSupport(getServerSslMode());
    }
    
    /**
     * Returns true only when serverSslMode is "true", ignoring case. A missing key prints a
     * warning and leaves value as "", which parses to false. The getBundle call is outside the
     * try, so a missing bundle propagates out of the constructor.
     */
    private boolean getServerSslMode(){
        
        String value = "";
        ResourceBundle rb = ResourceBundle.getBundle("com.jalrolix.provisioning.ssl.sslconfig");
        try{
           value = rb.getString("serverSslMode");
        }catch(Exception ex){
            System.out.println("warning: "+ex.getMessage());
        }
        return Boolean.parseBoolean(value);
        
    }

    /**
     * Get-or-create under the map's own monitor, so two threads asking for the same new user
     * receive the same SessionInfor instead of each putting its own.
     */
    private SessionInfor getSessionInfor(String userId) {
        synchronized (ssInfors) {
            SessionInfor infor = ssInfors.get(userId);
            if (infor == null) {
                infor = new SessionInfor(userId);
                ssInfors.put(userId, infor);
            }

            return infor;
        }
    }

    /** synchronous send message, should used in tow-ways communication
     * @param message the message
     * @return a response message corresponde to our request
     * @throws java.io.IOException
     */
    @Override
    public ViettelMsg send(ViettelMsg message) throws IOException {
        // The server only replies asynchronously, so this always throws and callers must use
        // sendAsyn.
        throw new IOException(
                "send synchronous method is not supported on server channel");
    }

    /**
     * async send message throught this channel
     * @param message message
     * @throws IOException if can't send message then throw exception
     */
    @Override
    public void sendAsyn(ViettelMsg message) throws IOException {
        //request sending counter
        synchronized (lockReqSend) {
            // Counted before the session lookup, so sends that then fail still add to reqSend.
            reqSend = increase(reqSend, 1);
        }

        // Creates the per-user entry if the client id has not been seen before.
        SessionInfor infor = getSessionInfor(message.getClientId());
        infor.requestSend = increase(infor.requestSend, 1);

        // The id comes from the "session-<channelId>" property that messageReceived set on the
        // incoming request, so an outgoing message must carry that property. Only logged-in
        // sessions are in the map, so a session that never logged in gives null and takes the
        // exception branch.
        IoSession session =
                sessions.get(message.getProperty("session-" + getChannelId()));
        if (session != null && session.isConnected()) {
            // The write is asynchronous. getException is read without waiting, so only a failure
            // already recorded when write returns is counted and thrown here.
            WriteFuture future = session.write(message);
            if (future.getException() != null) {
                infor.sendFailure = increase(infor.sendFailure, 1);

                throw new IOException("channel is closing or disconnected");
            }
        } else {
            throw new IOException("no client session[" + message.getClientId()
                    + "], may be it" + " has been closed or not connected");
        }

    }

    /**
     * connect server channel
     * @throws java.io.IOException
     */
    @Override
    public void connect() throws IOException {
        // not on lock: unbind waits for the sessions to close, and their handlers log under lock
        synchronized (this) {

            // A second connect without a disconnect in between is rejected and leaves the running
            // acceptor untouched.
            if (acceptor != null) {
                throw new IOException("The Channel has connected already");
            }

            // A fresh acceptor is built on every connect because disconnect disposes the old one.
            acceptor = new NioSocketAcceptor();
            DefaultIoFilterChainBuilder chain = acceptor.getFilterChain();
            try {
                // The SSL filter is added with addFirst, so it sits below the MDC and codec
                // filters and encrypts the bytes the codec produces.
                if (isSslSupport()) {
                    addSSLSupport(chain);
                }
            } catch (Exception ex) {
                // On SSL setup failure the new acceptor is disposed and cleared so connect can be
                // retried. Only the message of the cause is kept in the IOException.
                logger.error(ex.getMessage(), ex);
                acceptor.dispose();
                acceptor = null;
                throw new IOException(ex.getMessage());
            }
            //add log4j support to the channel
            MdcInjectionFilter mdcInjectionFilter = new MdcInjectionFilter();
            // The MDC filter comes before the codec, so the "id" and "user" properties set at
            // login are in the logging context while messages are decoded and handled.
            chain.addLast("mdc", mdcInjectionFilter);

            //add object serialize support to the channel
            ProtocolCodecFilter protocolFilter =
                    new ProtocolCodecFilter(
                    messageCodec());
            // messageCodec is inherited, so the wire format matches whatever the base channel
            // provides.
            chain.addLast("codec", protocolFilter);

            if (logger != null) {
                logger.info("the server channel openning port " + port);
            }

            // The handler is set before bind, so no accepted session can exist without one.
            acceptor.setHandler(new IOSessionHandler());
            //with port re-using
            acceptor.setReuseAddress(true);

            try {
                // Binds the port value as it is at this moment; a later setPort only affects the
                // next connect.
                acceptor.bind(new InetSocketAddress(port));
            } catch (IOException ex) {
                // a failed start keeps no acceptor, so connect can be tried again
                acceptor.dispose();
                acceptor = null;
                throw ex;
            }

            if (logger != null) {
                logger.info(
                        "the server channel connected, port "
                        + port);
            }

            // The connected and logged flags are raised only after a successful bind.
            connected = true;
            logged = true;
        }
    }

    /** SSL Configuration
     *
     * @param chain
     * @throws java.lang.Exception
     */
    private void addSSLSupport(DefaultIoFilterChainBuilder chain) throws Exception {
        // The context is taken from SSLContextGenerator each time connect runs with SSL enabled.
        // The two println calls write to standard output, not to the logger.
        SSLContext sslContext = new SSLContextGenerator().getSslContext();
        System.out.println(
                "SSLContext protocol is: " + sslContext.getProtocol());
        SslFilter sslFilter = new SslFilter(sslContext);
        chain.addFirst("sslFilter", sslFilter);
        System.out.println("SSL support is added..");
    }

    /**
     * disconnect server channel
     * @throws java.io.IOException
     */
    @Override
    public void disconnect() throws IOException {
        // Uses the same monitor as connect, so a connect and a disconnect never interleave.
        // Calling it when not connected still clears the map, logs and lowers the flags.
        synchronized (this) {
            if (acceptor != null) {
                // unbind before dispose stops accepting new clients before the acceptor's
                // resources are released.
                acceptor.unbind();
                acceptor.dispose();
                acceptor = null;
            }

            if (sessions != null) {
                sessions.clear();
            }

            info("the server channel disconnected");
            connected = false;
            logged = false;
        }
    }

    public int getPort() {
        // Guarded by the inherited lock object, not by this.
        synchronized (lock) {
            return port;
        }
    }

    public void setPort(int port) {
        synchronized (lock) {
            this.port = port;
        }
    }

    /** empty method, nothing will be done. this method will be ignored since
     * this channel works as server role
     *
     * @param channelType
     */
    @Override
    public void setChannelType(int channelType) {
    }

    /** set authentication mechanisms (autheticator) to this channel
     *
     * @param authenticator
     */
    public void setAuthenticator(Authenticator authenticator) {
        // Read without a lock in messageReceived, so a new authenticator applies to AUTHEN
        // messages that arrive after this call.
        synchronized (lock) {
            this.authenticator = authenticator;
        }
    }

    @Override
    public String getInfor() {
        // Global counters first, then one line per user from ssInfors.
        StringBuffer buffer = new StringBuffer("Object Server Channel");
        buffer.append("\r\nRequest Send:" + reqSend);
        buffer.append("\r\nSent:" + sent);
        buffer.append("\r\nReceived:" + received);
        for (SessionInfor infor : ssInfors.values()) {
            buffer.append("\r\n");
            buffer.append(infor.getInfor());
        }

        return buffer.toString();
    }

    @Override
    protected MBeanAttributeInfo[] buildAttributes() {
        ArrayList<MBeanAttributeInfo> attributes =
                new ArrayList<MBeanAttributeInfo>();

        // Port is published read-only: readable true, writable false, not an "is" getter.
        attributes.add(new MBeanAttributeInfo("port", "java.lang.Integer",
                "The listening port", true, false, false));

        return attributes.toArray(new MBeanAttributeInfo[attributes.size()]);
    }

    @Override
    public Object getAttribute(
            String attribute_name) throws AttributeNotFoundException,
            MBeanException, ReflectionException {

        // JMX requires a RuntimeOperationsException wrapping IllegalArgumentException for a null
        // name.
        if (attribute_name == null) {
            throw new RuntimeOperationsException
                    (new IllegalArgumentException
                    ("Attribute name cannot be null"),
                    "Cannot invoke a getter of " + dClassName
                    + " with null attribute name");
        }


        // The int is autoboxed to Integer, matching the type declared in buildAttributes.
        if (attribute_name.equals("port")) {
            return port;
        }

        // Names other than "port" are rejected, matching the single attribute that buildAttributes
        // publishes.
        throw new AttributeNotFoundException("Cannot find "
                + attribute_name + " attribute in " + dClassName);
    }


    @Override
    protected MBeanOperationInfo[] buildOperations() {
        // connect, disconnect and getInfor of every channel come first
        ArrayList<MBeanOperationInfo> operations =
                new ArrayList<MBeanOperationInfo>(Arrays.asList(super.buildOperations()));

        // Shared empty signature for the operations that take no arguments.
        MBeanParameterInfo[] params = new MBeanParameterInfo[]{
        };
        // One string that getSessions reads as an IP, a session id (decimal or hex with x) or a
        // username.
        MBeanParameterInfo[] getParams = new MBeanParameterInfo[]{
            new MBeanParameterInfo("ip/user/id", "java.lang.String",
            "client ip or usrname or session id")
        };

        operations.add(new MBeanOperationInfo("getSessions",
                "get session by client ip or user or session id",
                getParams, "java.lang.String",
                MBeanOperationInfo.ACTION));

        operations.add(new MBeanOperationInfo("getAllSessions", "get all sessions",
                params, "java.lang.String",
                MBeanOperationInfo.ACTION));


        operations.add(new MBeanOperationInfo("getUserInfos", "get session infomations by user",
                params, "java.lang.String",
                MBeanOperationInfo.ACTION));

        // setQuota takes a key and a limit; invoke passes the limit through toString and
        // Long.parseLong, so any value whose text is a number works.
        MBeanParameterInfo[] quotaParams = new MBeanParameterInfo[]{
            new MBeanParameterInfo("ip/user", "java.lang.String",
            "client ip or username"), new MBeanParameterInfo("max", "long",
            "max sessions")
        };

        operations.add(new MBeanOperationInfo("setQuota",
                "set max of session for client ip",
                quotaParams, "boolean",
                MBeanOperationInfo.ACTION));

        MBeanParameterInfo[] rquotaParams = new MBeanParameterInfo[]{
            new MBeanParameterInfo("ip/user", "java.lang.String",
            "client ip or username")
        };

        operations.add(new MBeanOperationInfo("removeQuota",
                "remove limited session for client ip or user",
                rquotaParams, "boolean",
                MBeanOperationInfo.ACTION));

        operations.add(new MBeanOperationInfo("removeAllQuota",
                "remove limited session for all client",
                params, "void",
                MBeanOperationInfo.ACTION));


        operations.add(new MBeanOperationInfo("getQuotaList",
                "get all client that have quota",
                params, "java.lang.String",
                MBeanOperationInfo.ACTION));


        MBeanParameterInfo[] killParams = new MBeanParameterInfo[]{
            new MBeanParameterInfo("ip/user/id", "java.lang.String",
            "client ip or username or session id")
        };

        operations.add(new MBeanOperationInfo("killSessions",
                "kill session by client ip or or user or session id",
                killParams, "boolean",
                MBeanOperationInfo.ACTION));

        operations.add(new MBeanOperationInfo("killAllSessions", "kill all sessions",
                params, "boolean",
                MBeanOperationInfo.ACTION));

        // The operations of every channel stay first, followed by the session and quota operations
        // listed here.
        return operations.toArray(new MBeanOperationInfo[operations.size()]);
    }

    @Override
    public Object invoke(String operationName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        // Same JMX rule as getAttribute: a null name is an argument error, not a reflection
        // failure.
        if (operationName == null) {
            throw new RuntimeOperationsException
                    (new IllegalArgumentException
                    ("Operation name cannot be null"),
                    "Cannot invoke a null operation in "
                    + dClassName);
        }
        // Any exception raised by an operation below is logged and returned to the JMX client as
        // its toString text instead of being thrown. This also covers a null params array reaching
        // params.length.
        try {
            if (operationName.equals("getAllSessions")) {
                return getAllSessions();
            } else if (operationName.equals("getSessions")) {
                // With no argument the param stays "". "".split gives one part, so getSessions
                // treats it as an id or username, Long.parseLong("") fails, and only sessions
                // whose "user" property equals "" would match.
                String param = "";
                if (params.length >= 1) {
                    param = params[0].toString();
                }

                return getSessions(param);
            } else if (operationName.equals("getUserInfos")) {
                return getUserInfos();
            } else if (operationName.equals("killSessions")) {
                // A missing argument returns false without touching any session.
                if (params.length >= 1) {
                    String ip = params[0].toString();
                    return killSessions(ip);
                } else {
                    return false;
                }
            } else if (operationName.equals("killAllSessions")) {
                return killAllSessions();
            } else if (operationName.equals("setQuota")) {
                if (params.length >= 2) {
                    String clientIp = params[0].toString();
                    // A limit that is not a number returns the string "invalid number" instead of
                    // a boolean, and no quota is stored.
                    long max = 0;
                    try {
                        max = Long.parseLong(params[1].toString());
                    } catch (NumberFormatException ex) {
                        return "invalid number";
                    }

                    return setQuota(clientIp, max);
                } else {
                    return false;
                }
            } else if (operationName.equals("removeQuota")) {
                if (params.length >= 1) {
                    String clientIp = params[0].toString();
                    return removeQuota(clientIp);
                } else {
                    return false;
                }

            } else if (operationName.equals("removeAllQuota")) {
                // void operation, so null is the JMX result.
                removeAllQuota();
                return null;
            } else if (operationName.equals("getQuotaList")) {
                // Names that match none of the branches fall through to the base class below.
                return getQuotaList();
            }
        } catch (Exception ex) {
            logger.warn(ex);
            return ex.toString();
        }
        // outside the try, so an unknown operation reaches the JMX client as its ReflectionException
        return super.invoke(operationName, params, signature);
    }

    /** kill all session was created by client who has ip address is param
     * @param param ip address, username or session id of client
     * @return true if kill successfully
     */
    private boolean killSessions(String param) {
        // With no logged-in sessions there is nothing to match, so the result is false.
        if (sessions.size() == 0) {
            return false;
        }
        boolean killSuccessful = false;
        // Works on a copy because session.close and sessionClosed remove entries from the live map
        // during the loop.
        ArrayList<IoSession> asessions = new ArrayList<IoSession>(
                sessions.values());
        boolean isIp = param.split("\\.").length == 4;
        for (int i = 0; i < asessions.size(); i++) {
            IoSession session = asessions.get(i);
            // if param is ip address
            if (isIp) {
                String clientIp = "";
                InetSocketAddress address =
                        (InetSocketAddress) session.getRemoteAddress();
                // An unresolved address has no IP, so its host name is compared instead.
                if (address.isUnresolved()) {
                    clientIp = address.getHostName();
                } else {
                    clientIp = address.getAddress().toString();
                    //if have remove '/' from the begin of string ip
                    if (clientIp.charAt(0) == '/') {
                        clientIp = clientIp.substring(1);
                    }
                }
                // All sessions from a matching IP are closed; this branch never breaks out of the
                // loop.
                if (clientIp.equalsIgnoreCase(param)) {
                    // Removed from the map before the immediate close; sessionClosed removes it
                    // again, which does nothing for a missing key.
                    sessions.remove(Long.valueOf(session.getId()));
                    session.close(true);
                    killSuccessful = true;
                }
            } // default param are username or session id
            else {
                boolean isUser = false;
                long sessionId = session.getId();
                long inId = 0;
                boolean isKill = false;
                try {
                    // A param that parses as a long is only ever compared as an id, so a numeric
                    // username never reaches the username branch. For example "42" closes only
                    // session 42.
                    inId = Long.parseLong(param);
                    if (sessionId == inId) {
                        isKill = true;
                    }
                } catch (Exception ex) {
                    //if param has x character, we treat it as a session hexa
                    //string
                    //say that, the param is hexa string
                    if (param.contains("x") || param.contains("X")) {
                        //determine first value not -0x0
                        int pos = 0;
                        // Skips leading '0', 'x' and 'X' characters to reach the first significant
                        // digit. "0x1F" gives pos 2 and "1F", which is compared ignoring case with
                        // Long.toHexString of the id, "1f" for id 31. A param made only of those
                        // characters never breaks, so pos stays 0 and the whole string is
                        // compared.
                        for (int j = 0; j < param.length(); j++) {
                            if (param.charAt(j) != '0' && param.charAt(j) != 'x'
                                    && param.charAt(j) != 'X') {
                                pos = j;
                                break;
                            }
                        }
                        String hexString = param.substring(pos);
                        String idHex = Long.toHexString(sessionId);
                        if (idHex.equalsIgnoreCase(hexString)) {
                            isKill = true;
                        }
                    } else // say that param is user
                    {
                        isUser = true;
                        // Reads the "user" MDC property that messageReceived sets at login, and
                        // every session in the map has been through that step.
                        String user = MdcInjectionFilter.getProperty(session,
                                "user");
                        if (user.equalsIgnoreCase(param)) {
                            isKill = true;
                        }
                    }
                }

                // An id matches one session, so the loop stops after it. A username can own
                // several sessions, so the loop goes on.
                if (isKill) {
                    sessions.remove(Long.valueOf(session.getId()));
                    session.close(true);
                    killSuccessful = true;
                    // only close one session corresponse
                    if (!isUser) {
                        break;
                    }
                }
            }
        }

        asessions.clear();
        return killSuccessful;
    }

    /**
     * close all current connect session
     */
    private boolean killAllSessions() {
        // Returns false only when no logged-in session exists, otherwise true after closing every
        // session listed in the copy.
        if (sessions.size() == 0) {
            return false;
        }

        // A copy again, because each close triggers sessionClosed, which removes from the live
        // map.
        ArrayList<IoSession> asessions = new ArrayList<IoSession>(
                sessions.values());

        for (int i = 0; i < asessions.size(); i++) {
            IoSession session = asessions.get(i);

            sessions.remove(Long.valueOf(session.getId()));
            session.close(true);
        }
        asessions.clear();
        return true;
    }

    /**
     * @return all sessions (connections) was created by client
     */
    private String getAllSessions() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Number of sessions: " + sessions.size() + "\n");
        // Iterates a copy, so sessions closing on MINA threads cannot break the iteration.
        Iterator<IoSession> iter = new ArrayList<IoSession>(sessions.values()).iterator();
        while (iter.hasNext()) {
            IoSession session = iter.next();
            // The "user" attribute is set at login before the session is put in the map, so every
            // listed session has one.
            SessionInfor ssInfo = ((SessionInfor) session.getAttribute("user"));
            buffer.append(session + ", User Info: " + ssInfo.getInfor() + "\n");
        }
        return buffer.toString();

    }

    /** get all session was created by client who has ip address is param
     * @param param ip address, username or session id of client
     * @return all sessions was created by client
     */
    private String getSessions(String param) {
        // Its output is parsed by setQuota and isQuota. Each matched session gets one line, and a
        // final "Number of sessions: N" line is always added, so splitting on "\n" and subtracting
        // one gives N. For example, two matches give three parts, so N is 2, and no match gives
        // one part, so N is 0.
        StringBuffer buffer = new StringBuffer();
        Iterator<IoSession> iter = new ArrayList<IoSession>(sessions.values()).iterator();

        // Same classification as killSessions: four dot-separated parts mean an IP, anything else
        // an id or username.
        String[] tmp = param.split("\\.");
        long nsessions = 0;
        if (tmp.length != 4) {
            // Declared outside the loop, so once any session takes the username path the loop no
            // longer stops at the first match.
            boolean isUser = false;
            while (iter.hasNext()) {
                IoSession session = iter.next();
                long sessionId = session.getId();
                long inId = 0;
                boolean isGet = false;
                try {
                    // Any long value, even one matching no session, keeps the lookup on the id
                    // path for this session.
                    inId = Long.parseLong(param);
                    if (sessionId == inId) {
                        isGet = true;
                    }
                } catch (Exception ex) {
                    //if param has x character, we treat it as a session hexa
                    //string
                    //say that, the param is hexa string
                    if (param.contains("x") || param.contains("X")) {
                        //determine first value not -0x0
                        int pos = 0;
                        // Same leading-zero and x skipping as in killSessions, so "0x1F" and "1f"
                        // select the same session.
                        for (int i = 0; i < param.length(); i++) {
                            if (param.charAt(i) != '0' && param.charAt(i) != 'x'
                                    && param.charAt(i) != 'X') {
                                pos = i;
                                break;
                            }
                        }
                        String hexString = param.substring(pos);
                        String idHex = Long.toHexString(sessionId);
                        if (idHex.equalsIgnoreCase(hexString)) {
                            isGet = true;
                        }
                    } // say that param is user
                    else {
                        isUser = true;
                        String user = MdcInjectionFilter.getProperty(session,
                                "user");
                        if (user.equalsIgnoreCase(param)) {
                            isGet = true;
                        }
                    }
                }

                // Each match adds exactly one line to the buffer, which keeps the line-count
                // arithmetic in setQuota and isQuota correct.
                if (isGet) {
                    SessionInfor ssInfo = ((SessionInfor) session.getAttribute(
                            "user"));
                    buffer.append(
                            session + ", Info: " + ssInfo.getInfor() + "\n");

                    nsessions++;
                    // a session id matches only one session
                    if (!isUser) {
                        break;
                    }
                }
            }
        } else {
            // In IP mode every session from that address is listed and counted.
            while (iter.hasNext()) {
                IoSession session = iter.next();

                String clientIp = "";
                InetSocketAddress address =
                        (InetSocketAddress) session.getRemoteAddress();
                // Same address-to-string rule as killSessions, so the two methods match the same
                // sessions for a given IP.
                if (address.isUnresolved()) {
                    clientIp = address.getHostName();
                } else {
                    clientIp = address.getAddress().toString();
                    //if have remove '/' from the begin of string ip
                    if (clientIp.charAt(0) == '/') {
                        clientIp = clientIp.substring(1);
                    }
                }
                // Comparison ignores case, which matters only for unresolved host names.
                if (clientIp.equalsIgnoreCase(param)) {

                    SessionInfor ssInfo = ((SessionInfor) session.getAttribute(
                            "user"));
                    buffer.append(
                            session + ", Info: " + ssInfo.getInfor() + "\n");

                    nsessions++;
                }
            }
        }

        // The count line ends the text without a trailing newline, so split("\n") gives exactly
        // one more part than there are matches.
        buffer.append("Number of sessions: " + nsessions);
        return buffer.toString();
    }


    /** get all informations of session (the number of connect, disconnect,
     * request send, sent, received, send failure) for every user
     * @return  user session infomations
     */
    private String getUserInfos() {
        StringBuffer buffer = new StringBuffer();
        // Lists every user ever seen since the channel was built, including ones with no open
        // session. getSessionInfor finds the existing entry and creates nothing here.
        Iterator<String> keyIter = ssInfors.keySet().iterator();
        while (keyIter.hasNext()) {
            String key = keyIter.next();
            SessionInfor ssInfo = getSessionInfor(key);
            buffer.append(ssInfo.getInfor() + "\n");
        }

        return buffer.toString();
    }

    /** set quota (limited the number of sessisons) for client who has ip
     * address is param
     * @param param user,ip address
     * @param max the number of session will be limited
     */
    private boolean setQuota(String param, long max) {

        // Four dot-separated parts mean the limit applies to an IP; anything else is matched as a
        // username when sessions are closed.
        String[] parts = param.split("\\.");
        long nCurrentSessions = 0;
        // The current count comes from getSessions, so a numeric or x-containing param is counted
        // as a session id there, while the closing loop below compares it as a username.
        String currentSessions = getSessions(param);

        // getSessions always appends its count line, so this check always passes and the count is
        // the number of parts minus one.
        if (!currentSessions.trim().equalsIgnoreCase("")) {
            nCurrentSessions = currentSessions.split("\n").length - 1;
        }

        // Excess sessions are closed only when some exist and their number is above the new limit.
        if (!(nCurrentSessions <= 0 || nCurrentSessions <= max)) {
            ArrayList<IoSession> asessions = new ArrayList<IoSession>(
                    sessions.values());
            // Closes matching sessions in the copy's iteration order until count minus max are
            // gone. With 5 sessions and max 2, three are closed. With 3 sessions and max -1, the
            // target of 4 is never reached, so all 3 are closed.
            long nremove = 0;
            for (int i = 0; i < asessions.size(); i++) {
                IoSession session = asessions.get(i);
                boolean isRemove = false;
                //param is ip
                if (parts.length == 4) {
                    String ip = "";
                    InetSocketAddress address =
                            (InetSocketAddress) session.getRemoteAddress();
                    if (address.isUnresolved()) {
                        ip = address.getHostName();
                    } else {
                        ip = address.getAddress().toString();

                        //if have remove '/' from the begin of string ip
                        if (ip.charAt(0) == '/') {
                            ip = ip.substring(1);
                        }
                    }

                    if (ip.equalsIgnoreCase(param)) {
                        isRemove = true;
                    }
                } else {
                    // A non-IP param is compared only with the "user" MDC property here.
                    String user = MdcInjectionFilter.getProperty(session,
                            "user");
                    if (user.equalsIgnoreCase(param)) {

                        isRemove = true;
                    }
                }

                if (isRemove) {
                    sessions.remove(Long.valueOf(session.getId()));
                    session.close(true);
                    nremove++;
                    if (nremove >= nCurrentSessions - max) {
                        break;
                    }
                }
            }
            asessions.clear();
        }

        // The quota is stored, or replaced, even when no session matched, and the method always
        // reports true.
        sessionQuota.put(param, max);
        return true;
    }

    /**
     * remove quota
     * @param param user,ip
     * @return true if remove successfully, else in contrast
     */
    private boolean removeQuota(String param) {
        boolean isRemove = true;
        // Returns false only when no quota was stored under exactly this key; the lookup is
        // case-sensitive.
        if (!sessionQuota.keySet().contains(param)) {
            isRemove = false;
        } else {
            sessionQuota.remove(param);
        }

        return isRemove;
    }

    /**
     * remove all quota
     */
    private void removeAllQuota() {
        // After this, isQuota allows every login.
        sessionQuota.clear();
    }

    /**
     * Returns true when one more login is allowed. It runs before the new session enters the map,
     * so with a limit of 2 and two open sessions the count is 2, 2 >= 2 holds, and the third login
     * is refused.
     */
    private boolean isQuota(String param) {
        if (null == sessionQuota.get(param)) {
            return true;
        } else if (sessionQuota.get(param) <= 0) {
            return false;
        } else {
            String sess = getSessions(param);
            long nsession = 0;

            if (!sess.trim().equalsIgnoreCase("")) {
                // Same line arithmetic as in setQuota: the number of parts minus one gives the
                // session count.
                nsession = sess.split("\n").length - 1;
                if (nsession >= sessionQuota.get(param)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * @return all quota
     */
    private String getQuotaList() {
        StringBuffer buffer = new StringBuffer();
        Iterator<String> iter = sessionQuota.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            // Unboxes the stored Long for the "key: max" line.
            long max = sessionQuota.get(key);
            buffer.append(key + ": " + max + "\n");
        }
        return buffer.toString();
    }

    /** provide session handler for the server channel
     */
    class IOSessionHandler extends IoHandlerAdapter {

        /**
         * MINA takes idle times in seconds, so this is 900 seconds; sessionIdle closes any
         * session, logged in or not, that neither reads nor writes for that long.
         */
        private static final int IDLE_TIME = 15 * 60;

        //called when new session is created
        public void sessionOpened(IoSession session) {

            debug("session[" + session.getId() + "] opened");

            // Set per session when it opens, so the idle close also covers clients that never send
            // AUTHEN.
            session.getConfig().setIdleTime(IdleStatus.BOTH_IDLE, IDLE_TIME);
        }

        //called when a message is received from session
        public void messageReceived(IoSession session, Object message) {
            debug(
                    "session[" + session.getId() + "] received:" + message);
            // Objects that are not ViettelMsg are only logged at debug level and are otherwise
            // dropped.
            if (message instanceof ViettelMsg) {
                //request received counter
                synchronized (lockReceived) {
                    // Counted for every ViettelMsg, including ECHO, AUTHEN and messages rejected
                    // from sessions that have not logged in.
                    received = increase(received, 1);
                }

                ViettelMsg request = (ViettelMsg) message;

                long currentTime = System.currentTimeMillis();
                // A ClientTimeout sent in the message body becomes a property, otherwise the
                // receiver timeout is used. It is then removed from the body, which requires the
                // request to be an OriginalViettelMsg.
                Object obj = request.get("ClientTimeout");
                if (obj != null) {
                    request.setProperty("ClientTimeout", obj);
                } else {
                    request.setProperty("ClientTimeout", getReceiverTimeout());
                }

                // TimeOutInfo is "arrivalMillis:timeout". A message arriving at 1000 ms with
                // ClientTimeout 30000 gets "1000:30000", otherwise the receiver timeout follows
                // the colon.
                String timeOut = currentTime + ":" + getReceiverTimeout();
                ((OriginalViettelMsg) request).remove("ClientTimeout");
                if (obj != null) {
                    timeOut = currentTime + ":" + obj;
                }

                if (timeOut != null) {
                    request.setProperty("TimeOutInfo", timeOut);
                }

                // sendAsyn reads the channel-specific key to find this session again; the plain
                // "session" key carries the same id without the channel id.
                request.setProperty("session-" + getChannelId(), session.getId());
                request.setProperty("session", session.getId());
                String command = request.getCommand();
                //first we handles the echo message
                if ("ECHO".equals(command)) {
                    // ECHO needs no login, is answered at once and is never passed to the
                    // handlers.
                    ViettelMsg response = request.getResponse();

                    //request sent ++
                    synchronized (lockReqSend) {
                        // The ECHO response counts toward reqSend, and messageSent counts it again
                        // as sent.
                        reqSend = increase(reqSend, 1);
                    }


                    session.write(response);
                }//we receive a "AUTHEN" request message, handle it
                else if ("AUTHEN".equals(command)) {
                    //if the authenticator is null, then we will send the message
                    //to handler to do the authen
                    if (authenticator == null) {
                        // The handlers receive the login through the one-argument onReceive. This
                        // session is not put in sessions and gets no "user" attribute here.
                        debug(
                                "authenticator is null, forward login request "
                                + "to handler");
                        synchronized (handlers) {
                            Iterator<ViettelChannelHandler> iterator = handlers.iterator();
                            while (iterator.hasNext()) {
                                ViettelChannelHandler handler =
                                        iterator.next();
                                handler.onReceive(request);
                            }
                        }

                        return;
                    }

                    String username = (String) request.get("USERNAME");
                    String password = (String) request.get("PASSWORD");

                    // The client address becomes a plain IP string, which is the key isQuota uses
                    // for per-IP limits.
                    InetSocketAddress address =
                            (InetSocketAddress) session.getRemoteAddress();
                    String ip = "";
                    if (address.isUnresolved()) {
                        ip = address.getHostName();
                    } else {
                        ip = address.getAddress().toString();
                        if (ip.charAt(0) == '/') {
                            ip = ip.substring(1);
                        }
                    }

                    ViettelMsg response = request.getResponse();
                    info(
                            "authen request[" + username
                            + "," + ip + "]");
                    // will validate the login message in 'authenticator'
                    // when INVALID then send the failure message,
                    // else send success response
                    if (!authenticator.validate(username, password, ip, response) || !isQuota(ip) || !isQuota(username)) {
                        //invalid username & password, just send failure
                        //response and close session
                        info(username + " login failure");
                        // A refused login is sent AUTHEN_FAILURE and is never added to sessions.
                        response.setError(AUTHEN_FAILURE);

                        //request send ++
                        synchronized (lockReqSend) {
                            reqSend = increase(reqSend, 1);
                        }


                        session.write(response);
                        // false: the failure response is flushed before the session closes
                        session.close(false);
                    } else {
                        response.setError(AUTHEN_SUCCESS);

                        //update session info
                        String sessionKey = String.valueOf(session.getId());
                        // Only here does a session enter the map, which sendAsyn, the JMX
                        // operations and the quota counts rely on.
                        sessions.put(session.getId(), session);

                        // The MDC "id" property puts the session id into log lines for this
                        // session.
                        MdcInjectionFilter.setProperty(session, "id", sessionKey);


                        // The per-user entry is shared by all sessions of that username, so its
                        // counters add up across connections.
                        SessionInfor infor = getSessionInfor(username);
                        session.setAttribute("user", infor);
                        infor.connect =
                                increase(infor.connect, 1);

                        //update the value to MDC key 'user' for log4j layer
                        MdcInjectionFilter.setProperty(session, "user", username);


                        // The success response is counted in both the per-user and the global
                        // request counters.
                        infor.requestSend = increase(infor.requestSend, 1);

                        //request send ++
                        synchronized (lockReqSend) {
                            reqSend = increase(reqSend, 1);
                        }


                        session.write(response);
                        info(username + " login sucessfully");
                    }//end if success

                    //send notify to handler
                    synchronized (handlers) {
                        // For every handler, onConnected is called after a login whether it
                        // succeeded or failed, while onLoggedOn is called only when the "user"
                        // attribute was set, that is after a success.
                        for (ViettelChannelHandler handler : handlers) {
                            SessionInfor infor =
                                    (SessionInfor) session.getAttribute("user");
                            if (infor != null) {
                                handler.onLoggedOn(
                                        infor.userId, getChannelId());
                                infor.connectedTime =
                                        dateFormat.format(new Date());
                            }

                            handler.onConnected(session.getId());
                        }
                    }
                } // others normal message, we just send them to handler
                else if (session.getAttribute("user") != null) {
                    SessionInfor infor =
                            (SessionInfor) session.getAttribute("user");
                    // Counted once per message, before the handler loop.
                    infor.received =
                            increase(infor.received, 1);

                    for (ViettelChannelHandler handler : handlers) {
                        InetSocketAddress localAddress =
                                (InetSocketAddress) session.getLocalAddress();
                        String serverIp = "";
                        if (localAddress.isUnresolved()) {
                            serverIp = localAddress.getHostName();
                        } else {
                            serverIp = localAddress.getAddress().toString();
                            //if have remove '/' from the begin of string ip
                            if (serverIp.charAt(0) == '/') {
                                serverIp = serverIp.substring(1);
                            }
                        }
                        // A loopback local address, IPv4 or IPv6, is replaced by
                        // InetAddress.getLocalHost().toString(), which has the "host/ip" form. If
                        // the lookup fails, the loopback string is kept.
                        if (serverIp.equals("127.0.0.1") || serverIp.endsWith("0:0:0:0:0:0:0:1") || serverIp.equals("::1")) {
                            try {
                                serverIp = InetAddress.getLocalHost().toString();
                            } catch (UnknownHostException ex) {
                            }
                        }
                        // serverSocket is "serverIp:port", using the configured port field.
                        request.setProperty("serverSocket", serverIp + ":" + port);
                        InetSocketAddress address =
                                (InetSocketAddress) session.getRemoteAddress();
                        String clientIp = "";
                        if (address.isUnresolved()) {
                            clientIp = address.getHostName();
                        } else {
                            clientIp = address.getAddress().toString();

                            //if have remove '/' from the begin of string ip
                            if (clientIp.charAt(0) == '/') {
                                clientIp = clientIp.substring(1);
                            }
                        }
                        logger.debug("client: " + clientIp);
                        // The client IP is set as a property before each handler is called, so
                        // handlers can read it from the request.
                        request.setProperty("ip", clientIp);
                        handler.onReceive(request, getChannelId());
                    }//end for

                    //if the session doesn't login yet, reject it
                } else {
                    // Messages other than ECHO and AUTHEN from a session that has not logged in
                    // are dropped with a warning, and the session stays open.
                    warn("unlogged session, reject message");
                }
            }//end if, we just process ViettelMsg
        }//end suppress messageReceived method

        //called when a message is written out
        public void messageSent(
                IoSession session, Object message) throws Exception {

            debug("session[" + session.getId() + "] sent:" + message);
            // Only ViettelMsg writes are counted and reported, whether they are ECHO, AUTHEN or
            // sendAsyn replies.
            if (message instanceof ViettelMsg) {
                //request sent ++
                synchronized (lockSent) {
                    sent = increase(sent, 1);
                }


                SessionInfor infor =
                        (SessionInfor) session.getAttribute("user");
                // Sessions that never logged in have no "user" attribute, so only the global
                // counter changes for them.
                if (infor != null) {
                    infor.sent = increase(infor.sent, 1);
                }

                synchronized (handlers) {
                    for (ViettelChannelHandler handler : handlers) {
                        // Each handler is told about every message written, together with the
                        // channel id.
                        handler.onProcessed((ViettelMsg) message, getChannelId());
                    }//end for
                }
            }


        }

        //called when session is idle
        public void sessionIdle(IoSession session, IdleStatus status) {
            debug("session[" + session.getId() + "] idle");

            // An idle session is closed at once, with no final message sent.
            session.close(true);
        }

        //called when unexpected error occurs
        public void exceptionCaught(IoSession session, Throwable cause) {
            // Only the cause's message is logged, then the session is closed at once.
            error(cause.getMessage());
            session.close(true);
        }

        //called when session has being closed, cause timeout or client send
        //logout message
        @Override
        public void sessionClosed(IoSession session) throws Exception {

            debug("session[" + session.getId() + "] closed");

            // Also cleans up sessions closed by the client or by idle timeout, which the kill
            // paths do not reach.
            sessions.remove(Long.valueOf(session.getId()));

            synchronized (handlers) {
                for (ViettelChannelHandler handler : handlers) {
                    SessionInfor infor =
                            (SessionInfor) session.getAttribute("user");
                    // onLoggedOff is called only for sessions that had logged in; onDisconnected
                    // is called for every session, logged in or not.
                    if (infor != null) {
                        handler.onLoggedOff(infor.userId, getChannelId());
                        infor.disconnect = increase(infor.disconnect, 1);
                    }

                    handler.onDisconnected(session.getId());
                }//end for
            }
        }
    }

    //we will create a SessionInfor object for every user
    private static class SessionInfor {

        /**
         * The key under which this entry sits in ssInfors, reported to the handlers in onLoggedOn
         * and onLoggedOff.
         */
        String userId;  // username
        /**
         * Stays null until the first successful login of this user has been reported to a handler.
         */
        String connectedTime;
        //connect & disconnect
        long connect;
        /**
         * Counters are raised through the inherited increase method, one step per event.
         */
        long disconnect;
        //request send, sent, & failure
        long requestSend; //request counter , sendAsyn method call
        long sent;  //message send success
        long received;  // the messages was received
        /**
         * Raised only by sendAsyn when a write fails.
         */
        long sendFailure;

        public SessionInfor(String userId) {
            this.userId = userId;
        }

        /**
         * One bracketed line per user, used by getInfor of the channel, getAllSessions,
         * getSessions and getUserInfos.
         */
        public String getInfor() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("[UserId:" + userId);
            buffer.append(",Last Connected:" + connectedTime);
            buffer.append(",Connect:" + connect);
            buffer.append(",Disconnect:" + disconnect);
            buffer.append(",Request Send:" + requestSend);
            buffer.append(",Sent:" + sent);
            buffer.append(",Send Failure:" + sendFailure + "]");
            return buffer.toString();
        }
    }
}
