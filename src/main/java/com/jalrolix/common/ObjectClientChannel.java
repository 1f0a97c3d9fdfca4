/*
 * Client end of a MINA socket channel: it connects to a server, optionally through a client-mode
 * SSL filter, logs in with an AUTHEN message, and then sends message objects either synchronously
 * or asynchronously, as fixed by the syn flag. A synchronous send parks the calling thread on the
 * request object while the request sits in waitQueue under a SENT_ key. The inner session handler
 * stores the matching reply under a RECV_ key and wakes that thread. Replies that match no waiting
 * request, and in asynchronous mode every reply except AUTHEN, go to the registered handlers
 * instead.
 */
package com.jalrolix.common;

import com.jalrolix.provisioning.ssl.SSLContextGenerator;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;
import javax.net.ssl.SSLContext;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class ObjectClientChannel extends AbstractViettelChannel {

	private String name;
	/**
	 * Last system trace handed out, bumped under lockGetSystemTrace for requests that arrive
	 * without one.
	 */
	private long systemTrace;
	private final static int CONNECT_TIMEOUT = 30000;
	private NioSocketConnector connector;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private IoSession session = null;

	private String ip;
	private int port;
	private String username;
	private String password;
	private final boolean syn;
	private final boolean retry;

	/**
	 * Rendezvous between senders and the I/O handler. For client u1 and trace 42, the pending
	 * request sits under SENT_u1_42 and its reply under RECV_u1_42.
	 */
	private Hashtable<String, ViettelMsg> waitQueue = new Hashtable<String, ViettelMsg>();

	/**
	 * Serializes the logged-in check and reconnect in send and sendAsyn, so only one caller
	 * reconnects while the others wait and then see the new state.
	 */
	private final Object lockCheckConnectState = new Object();
	private final Object lockGetSystemTrace = new Object();
	private final Object lockIncreaseSendCount = new Object();

	/**
	 * Leaves ip, port and credentials unset, so the setters must run before connect; the channel
	 * is asynchronous with retry on.
	 */
	public ObjectClientChannel() {
		syn = false;
		retry = true;
		channelType = CLIENT;
	}

	public ObjectClientChannel(String ip, int port, String username,
			String password) {
		this(ip, port, username, password, false, true);
	}

	public ObjectClientChannel(String ip, int port, String username,
			String password, boolean syn) {
		this(ip, port, username, password, syn, true);
	}

	public ObjectClientChannel(String name, String ip, int port,
			String username, String password, boolean syn, boolean retry) {
		this.name = name;
		this.ip = ip;
		this.port = port;
		this.username = username;
		this.password = password;
		this.syn = syn;
		this.retry = retry;
		// SSL use comes from the clientSslMode key of the sslconfig resource bundle.
		this.setSslSupport(getClientSslMode());
	}

	public ObjectClientChannel(String ip, int port, String username,
			String password, boolean syn, boolean retry) {
		this.ip = ip;
		this.port = port;
		this.username = username;
		this.password = password;
		this.syn = syn;
		this.retry = retry;
		this.channelType = CLIENT;
		this.setSslSupport(getClientSslMode());
	}

	/**
	 * A missing key is printed as a warning and parses to false. A missing bundle throws from
	 * getBundle, outside the try, and fails construction.
	 */
	private boolean getClientSslMode() {
		String value = "";
		ResourceBundle rb = ResourceBundle
				.getBundle("com.jalrolix.provisioning.ssl.sslconfig");
		try {
			value = rb.getString("clientSslMode");
		} catch (Exception ex) {
			System.out.println("warning: " + ex.getMessage());

		}

		return Boolean.parseBoolean(value);

	}

	public String getInfor() {
		StringBuffer buffer = new StringBuffer("Object Client Channel");
		buffer.append("\r\nRequest Send:" + reqSend);
		buffer.append("\r\nSent:" + sent);
		buffer.append("\r\nReceived:" + received);
		return buffer.toString();
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String val) {
		username = val;
	}

	public boolean isConnected() {
		return (session != null) && session.isConnected();
	}

	/**
	 * Login only counts while the session is still connected, so a dropped session reads as logged
	 * out even though the flag stays set.
	 */
	public boolean isLogged() {
		return isConnected() && logged;
	}

	protected void setLogged(boolean logged) {
		this.logged = logged;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isSyn() {
		return syn;
	}

	public boolean isRetry() {
		return retry;
	}

	/**
	 * Synchronous channels only. Ensures the channel is logged in, reconnecting once through
	 * reconnect2 when retry is on, then returns the reply from isend.
	 */
	public ViettelMsg send(ViettelMsg request) throws IOException {
		if (!isSyn()) {
			throw new IOException("operation not supported in asyn mode");
		}
		synchronized (lockCheckConnectState) {
			if (!isLogged()) {
				if (!isRetry()) {
					throw new IOException("channel isn't logged");
				}
				reconnect2();
				if (!isLogged()) {
					throw new IOException("can't not connect channel, retry failure");
				}
			}
		}
		return isend(request);
	}
	

	/**
	 * Skips the login and mode checks, which lets login use it before the channel is logged in.
	 * Throws IOException on timeout, interruption, a write failure or a duplicate pending trace.
	 */
	public ViettelMsg isend(ViettelMsg request) throws IOException {
		if (!isConnected()) {
			throw new IOException("channel isn't connected");
		}
		synchronized (lockIncreaseSendCount) {
			reqSend = increase(reqSend, 1);
		}
		request.setClientId(getUsername());
		long receiveTimeout = getReceiverTimeout();
		// Zero is replaced by 60000 ms, since Object.wait(0) would block with no limit.
		if (receiveTimeout == 0) {
			receiveTimeout = 60000;
		}
		request.set("ClientTimeout", receiveTimeout);
		// A caller-supplied nonzero trace is kept; only trace 0 gets the next counter value.
		if (request.getSystemTrace() == 0) {
			synchronized (lockGetSystemTrace) {
				systemTrace = increase(systemTrace, 1);
				request.setSystemTrace(systemTrace);
			}
		}

		String reqMsgKey = "SENT_" + request.getClientId() + "_"
				+ request.getSystemTrace();
		String resMsgKey = "RECV_" + request.getClientId() + "_"
				+ request.getSystemTrace();
		// Two in-flight requests with the same client and trace would share keys and take each
		// other's reply, so the second is refused.
		if (waitQueue.containsKey(reqMsgKey)) {
			throw new IOException("message with same system trace is sendding");
		}
		request.setProperty("TYPE", "SENT");
		// Registering before the write matters: the reply can arrive on an I/O thread before write
		// returns, and messageReceived stores only replies whose SENT_ entry exists.
		waitQueue.put(reqMsgKey, request);
		WriteFuture future = session.write(request);
		// Only a failure already recorded on the future when write returns is caught here; a later
		// one ends as a timeout below.
		if (future.getException() != null) {
			waitQueue.remove(reqMsgKey);
			waitQueue.remove(resMsgKey);
			throw new IOException("channel is closing or disconnected");
		}
		try {
			// With REACHED at 1 the loop waits once, so a notify from sessionClosed or an early
			// wakeup ends the wait, and with no reply stored the call reports a timeout.
			int REACHED = 1;
			int i = 0;
			// Checking for the reply and waiting under the request's monitor pairs with
			// messageReceived, which stores the reply before taking that monitor to notify. A
			// reply therefore cannot slip in between the check and the wait.
			synchronized (request) {
				while (!waitQueue.containsKey(resMsgKey) && i++ < REACHED) {
					debug(Thread.currentThread().getName() + " wait for "
							+ request.hashCode());
					request.wait(receiveTimeout);
				}
			}
			ViettelMsg response = waitQueue.get(resMsgKey);
			if (response == null) {
				throw new IOException("send message timeout");
			} else {
				response.setProperty("CHANNEL", session.getId());
			}
			return response;
		} catch (InterruptedException ex) {
			throw new IOException("send message timeout:" + ex);
		} finally {
			// Both keys go on every exit, so the trace can be reused and a late reply finds no
			// SENT_ entry and goes to the handlers.
			waitQueue.remove(reqMsgKey);
			waitQueue.remove(resMsgKey);
		}
	}

	/**
	 * Asynchronous counterpart of send, with the same login and retry check; it returns once the
	 * write is queued, and outcomes reach handlers through messageSent and messageReceived.
	 */
	public void sendAsyn(ViettelMsg request) throws IOException {
		if (isSyn()) {
			throw new IOException("operation not supported in syn mode");
		}
		synchronized (lockCheckConnectState) {
			if (!isLogged()) {
				if (!isRetry()) {
					throw new IOException("channel isn't logged");
				}
				reconnect2();
				if (!isLogged()) {
					throw new IOException("can't not connect channel, retry failure");
				}
			}
		}
		synchronized (lockIncreaseSendCount) {
			reqSend = increase(reqSend, 1);
		}
		if (request.getSystemTrace() == 0) {
			synchronized (lockGetSystemTrace) {
				systemTrace = increase(systemTrace, 1);
				request.setSystemTrace(systemTrace);
			}
		}
		request.setClientId(username);
		WriteFuture future = session.write(request);
		if (future.getException() != null) {
			throw new IOException("channel is closing or disconnected");
		}
	}

	/**
	 * Builds a fresh connector with optional SSL and the codec, connects within CONNECT_TIMEOUT,
	 * then logs in; any failure surfaces as IOException before connected is set.
	 */
	public void connect() throws IOException {

		// Disables unsafe TLS renegotiation JVM-wide in the JDK's SSL provider before any
		// handshake.
		System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");
		if (connector != null && !isConnected()) {
			connector.dispose();
		}
		connector = new NioSocketConnector();
		connector.setConnectTimeoutMillis(CONNECT_TIMEOUT);
		if (isSslSupport()) {
			try {
				addSSLSupport(connector.getFilterChain());
			} catch (Exception ex) {
				throw new IOException(ex.getMessage());
			}
		}

		connector.getFilterChain().addLast(
				"codec",
				new ProtocolCodecFilter(messageCodec()));
		connector.setHandler(new ClientSessionHandler());

		ConnectFuture future = connector
				.connect(new InetSocketAddress(ip, port));

		// Blocks until the attempt finishes; getSession throws when it failed, and that is turned
		// into IOException.
		future = future.awaitUninterruptibly();
		try {
			session = future.getSession();
			info("connected to server");
		} catch (Exception ex) {
			throw new IOException("can't connect to server");
		}
		if (session == null) {
			throw new IOException("can't connect to server");
		}
		// Login needs the session assigned above, since isend writes through it.
		login();
		connected = true;
	}

	/**
	 * Unlike connect, reuses an existing connector with its filters and builds one only when none
	 * exists. Closes any live session before opening a new one.
	 */
	public void reconnect2() throws IOException {

		if (connector == null) {
			connector = new NioSocketConnector();
			if (isSslSupport()) {

				try {
					addSSLSupport(connector.getFilterChain());
				} catch (Exception ex) {
					logger.error("add ssl filter fail",  ex);
					throw new IOException(ex.getMessage());
				}
			}
			connector.setConnectTimeoutMillis(CONNECT_TIMEOUT);
			connector.getFilterChain().addLast(
					"codec",
					new ProtocolCodecFilter(messageCodec()));
			connector.setHandler(new ClientSessionHandler());

		}
		if (isConnected()) {
			session.close(true);
		}
		ConnectFuture future = connector.connect(new InetSocketAddress(ip,
				port));

		future = future.awaitUninterruptibly();
		try {
			session = future.getSession();
			info("connected to server");
		} catch (Exception ex) {
			throw new IOException("can't connect to server");
		}
		if (session == null) {
			throw new IOException("can't connect to server");
		}
		login();
		connected = true;
	}

	/**
	 * Puts the client-mode SSL filter at the head of the connector's chain, below the codec. It
	 * reads the connector field, so connector must be assigned first.
	 */
	private void addSSLSupport(DefaultIoFilterChainBuilder chain)
			throws Exception {
		SSLContext sslContext = new SSLContextGenerator().getSslContext();
		System.out.println("SSLContext protocol is: "
				+ sslContext.getProtocol());
		SslFilter sslFilter = new SslFilter(sslContext);
		sslFilter.setUseClientMode(true);

		connector.getFilterChain().addFirst("sslFilter", sslFilter);
		System.out.println("SSL support is added..");
	}

	/**
	 * Nulling the connector makes the next connect or reconnect2 build a new one.
	 */
	public void disconnect() throws IOException {
		if (isConnected()) {
			session.close(true);
		}
		if (connector != null) {
			connector.dispose();
			connector = null;
		}
		session = null;
	}

	public void reconnect() throws IOException {
		if (isConnected()) {
			disconnect();
		}
		if (!isConnected()) {
			connect();
		}
	}

	/**
	 * This method is used to login to server.
	 * 
	 * @throws IOException
	 */
	private void login() throws IOException {
		// Clears the flag first, so a failed login cannot leave an earlier logged state standing.
		setLogged(false);
		OriginalViettelMsg request = new OriginalViettelMsg();
		request.setCommand("AUTHEN");
		request.setClientId(username);
		request.set("USERNAME", username);
		try {
			request.set("PASSWORD", PasswordService.getInstance().encrypt(
					password));
		} catch (Exception e) {
			logger.error("Exception when encrypting password", e);
			throw new IOException("Fail encrypt password " + e.getMessage());
		}
		info(request.toString());
		// Goes through isend rather than send, because send requires a channel that is already
		// logged in.
		ViettelMsg response = isend(request);
		info(response.toString());
		String error = response.getError();
		// Any error code other than AUTHEN_SUCCESS is a failure, reported with the reply's
		// description field.
		if (AUTHEN_SUCCESS.equals(error)) {
			setLogged(true);
		} else {
			throw new IOException("login failure: " + response.get("description"));
		}
	}

	/**
	 * MINA callbacks run on I/O threads and reach callers only through waitQueue, the counters and
	 * the handler list.
	 */
	class ClientSessionHandler extends IoHandlerAdapter {

		@Override
		public void sessionOpened(IoSession session) throws Exception {
			// MINA counts idle time in seconds, so 900 means 15 minutes with no reads or writes
			// before sessionIdle fires.
			session.getConfig().setIdleTime(IdleStatus.BOTH_IDLE, 900);
			debug("session[" + session.getId() + "] opened");
			synchronized (handlers) {
				Iterator<ViettelChannelHandler> iter = handlers.iterator();
				while (iter.hasNext()) {
					ViettelChannelHandler handler = iter.next();
					handler.onConnected(session.getId());
				}
			}
		}

		@Override
		public void messageReceived(IoSession session, Object message) {
			debug("session[" + session.getId() + "] received:" + message);
			if (message instanceof ViettelMsg) {
				received = increase(received, 1);
				ViettelMsg response = (ViettelMsg) message;
				// AUTHEN replies always go through waitQueue, even on asynchronous channels,
				// because login waits for its reply in isend.
				if ("AUTHEN".equals(response.getCommand())) {
					response.setProperty("TYPE", "RECEIVED");
					String reqMsgKey = "SENT_" + response.getClientId() + "_"
							+ response.getSystemTrace();
					String resMsgKey = "RECV_" + response.getClientId() + "_"
							+ response.getSystemTrace();
					ViettelMsg request = waitQueue.get(reqMsgKey);
					if (request != null) {
						waitQueue.put(resMsgKey, response);
						synchronized (request) {
							debug(Thread.currentThread().getName()
									+ " notify " + request.hashCode());
							request.notifyAll();
						}
					} else {
						debug("request store is null, can't notify, report timeout to handler");
						// A reply whose sender has already timed out, or that no sender was
						// waiting for, goes to every handler instead.
						Iterator<ViettelChannelHandler> iter = handlers
								.iterator();
						while (iter.hasNext()) {
							ViettelChannelHandler handler = iter.next();
							handler.onReceive(response, getChannelId());
						}
					}
					String error = response.getError();
					// A successful AUTHEN reply also sets the logged flag here, whether or not a
					// sender was waiting.
					if (AUTHEN_SUCCESS.equals(error)) {
						setLogged(true);
					}
				} else {
					// Synchronous channels match replies the same way as AUTHEN; asynchronous ones
					// hand every other reply straight to the handlers.
					if (isSyn()) {
						response.setProperty("TYPE", "RECEIVED");
						String reqMsgKey = "SENT_" + response.getClientId()
								+ "_" + response.getSystemTrace();
						String resMsgKey = "RECV_" + response.getClientId()
								+ "_" + response.getSystemTrace();
						ViettelMsg request = waitQueue
								.get(reqMsgKey);
						if (request != null) {
							waitQueue.put(resMsgKey, response);
							synchronized (request) {
								debug(Thread.currentThread().getName()
										+ " notify " + request.hashCode());
								request.notifyAll();
							}
						} else {
							debug("request store is null, can't notify, report timeout to handler");
							Iterator<ViettelChannelHandler> iter = handlers
									.iterator();
							while (iter.hasNext()) {
								ViettelChannelHandler handler = iter.next();
								handler.onReceive(response, getChannelId());
							}
						}
					} else {
						Iterator<ViettelChannelHandler> iter = handlers
								.iterator();
						while (iter.hasNext()) {
							ViettelChannelHandler handler = iter.next();
							handler.onReceive(response, getChannelId());
						}
					}
				}
			}
		}

		@Override
		public void messageSent(IoSession session, Object message)
				throws Exception {
			debug("session[" + getChannelId() + "] sent:" + message);
			if (message instanceof ViettelMsg) {
				sent = increase(sent, 1);
				ViettelMsg request = (ViettelMsg) message;

				// Asynchronous channels report each sent message to the handlers with the session
				// id; synchronous senders learn the outcome from the reply.
				if (!isSyn()) {
					Iterator<ViettelChannelHandler> iter = handlers.iterator();
					while (iter.hasNext()) {
						ViettelChannelHandler handler = iter.next();
						handler.onProcessed(request, session.getId());
					}
				}
			}

		}

		@Override
		public void sessionIdle(IoSession session, IdleStatus status) {
			debug("session[" + getChannelId() + "] idle");
			// Closing fires sessionClosed, which releases waiters; the next send reconnects when
			// retry is on.
			session.close(true);
		}

		@Override
		public void exceptionCaught(IoSession session, Throwable cause) {
			error(cause.getMessage());
			// Only I/O errors close the session; other exceptions are just logged.
			if (cause instanceof IOException) {
				session.close(true);
			}
		}

		@Override
		public void sessionClosed(IoSession session) throws Exception {
			debug("session[" + getChannelId() + "] closed");

			// release waiting thread because channel is closed
			synchronized (waitQueue) {
				// Wakes every thread blocked in isend, so it reports a timeout at once instead of
				// waiting out the receiver timeout. Holding the Hashtable's own lock keeps puts
				// and removes out while iterating.
				Iterator<ViettelMsg> iter = waitQueue.values().iterator();
				while (iter.hasNext()) {
					ViettelMsg msg = iter.next();
					synchronized (msg) {
						debug(Thread.currentThread().getName() + " notify "
								+ msg.hashCode());
						msg.notifyAll();
					}
				}
			}
			synchronized (handlers) {
				Iterator<ViettelChannelHandler> iter = handlers.iterator();
				while (iter.hasNext()) {
					ViettelChannelHandler handler = iter.next();
					handler.onDisconnected(session.getId());
				}
			}
		}
	}

	/**
	 * Ignores the argument; the type assigned in the constructors cannot be changed through this
	 * method.
	 */
	@Override
	public void setChannelType(int channelType) {
	}

	/**
	 * Seven read-only JMX attributes, whose names must match the branches in getAttribute.
	 */
	protected MBeanAttributeInfo[] buildAttributes() {
		Vector<MBeanAttributeInfo> v = new Vector<MBeanAttributeInfo>();
		v.add(new MBeanAttributeInfo("Host", "java.lang.String",
				"The remote hostname", true, false, false));
		v.add(new MBeanAttributeInfo("Port", "java.lang.Integer",
				"The listening port", true, false, false));
		v.add(new MBeanAttributeInfo("Username", "java.lang.String",
				"The channel username", true, false, false));
		v.add(new MBeanAttributeInfo("Password", "java.lang.String",
				"The channel password, masked", true, false, false));
		v.add(new MBeanAttributeInfo("Synchronous", "java.lang.Boolean",
				"The synchronous mode", true, false, false));
		v.add(new MBeanAttributeInfo(
				"Retryable",
				"java.lang.Boolean",
				"The retryable value, channel 'll try send again when send message fail in rety mode",
				true, false, false));
		v.add(new MBeanAttributeInfo("ReceiverTimeout", "java.lang.Integer",
				"The receiver timeout value", true, false, false));
		return v.toArray(new MBeanAttributeInfo[v.size()]);
	}

	public Object getAttribute(String attribute_name)
			throws AttributeNotFoundException, MBeanException,
			ReflectionException {
		if (attribute_name == null) {
			throw new RuntimeOperationsException(new IllegalArgumentException(
					"Attribute name cannot be null"),
					"Cannot invoke a getter of " + dClassName
							+ " with null attribute name");
		}
		if (attribute_name.equals("Host")) {
			return ip;
		} else if (attribute_name.equals("Port")) {
			return port;
		} else if (attribute_name.equals("Username")) {
			return username;
		} else if (attribute_name.equals("Password")) {
			// A set password reads as eight asterisks and an unset one as null, so the real value
			// is never returned.
			return password == null ? null : "********";
		} else if (attribute_name.equals("Synchronous")) {
			return isSyn();
		} else if (attribute_name.equals("Retryable")) {
			return isRetry();
		} else if (attribute_name.equals("ReceiverTimeout")) {
			return getReceiverTimeout();
		} else {
			throw (new AttributeNotFoundException("Cannot find "
					+ attribute_name + " attribute in " + dClassName));
		}
	}
}
