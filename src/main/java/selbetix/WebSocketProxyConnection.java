package selbetix;

import WelroNex.ds;
import WelroNex.eu;

/**
 * Every property forwards to the wrapped ds object. Unlike WebSocketConnection, there are no
 * data-sending or DataFormat members, and ForwardHost and ForwardPort are added.
 */
public class WebSocketProxyConnection implements Cloneable {
	/**
	 * Every accessor uses this field without a null check, so a null value makes each call throw
	 * NullPointerException.
	 */
	private ds proxyConnection = null;

	/**
	 * Package-private, so only code in this package can wrap an existing proxy connection.
	 */
	WebSocketProxyConnection(ds proxyConnection) {
		this.proxyConnection = proxyConnection;
	}

	ds getProxyConnection() {
		// Returns the wrapped object itself, so changes made through it are seen by this wrapper.
		return proxyConnection;
	}

	/**
	 * Whether the current ForwardHost connection is connected.
	 */
	public boolean getConnected() {
		return this.proxyConnection.be();
	}

	/**
	 * Whether the current ForwardHost connection is connected.
	 */
	public void setConnected(boolean connected) throws SelbeTixException {
		try {
			// Any eu from the wrapped object is rethrown inside SelbeTixException, the only
			// exception type this class declares.
			this.proxyConnection.C(connected);
		}
		catch (eu e) {
			throw new SelbeTixException(e);
		}
	}

	/**
	 * The unique ID of the current ProxyConnection.
	 */
	public String getConnectionId() {
		return this.proxyConnection.z();
	}

	/**
	 * The Host of the remote HTTP peer the current connection forwarded to.
	 */
	public String getForwardHost() {
		return this.proxyConnection.K();
	}

	/**
	 * The Port of the remote HTTP peer the current connection forwarded to.
	 */
	public int getForwardPort() {
		return this.proxyConnection.L();
	}

	/**
	 * The Host header of the HTTP request that upgraded this connection.
	 *
	 * This property stores the value of the Host header of the HTTP GET request that upgraded this connection to the WebSocket Protocol (RFC 6455).
	 */
	public String getHost() {
		return this.proxyConnection.G();
	}

	/**
	 * The IP address of the local interface used by the connection.
	 *
	 * This property stores the IP address of the local interface the connection is using to communicate with the remote host.
	 */
	public String getLocalAddress() {
		return this.proxyConnection.B();
	}

	/**
	 * The Origin header of the HTTP request that upgraded this connection.
	 *
	 * This property stores the value of the Origin header of the HTTP GET request that upgraded this connection to the WebSocket Protocol (RFC 6455).
	 */
	public String getOrigin() {
		return this.proxyConnection.D();
	}

	/**
	 * The IP address of the remote host.
	 */
	public String getRemoteHost() {
		return this.proxyConnection.bb();
	}

	/**
	 * The port of the remote host.
	 *
	 * The remote location TCP port.
	 */
	public int getRemotePort() {
		return this.proxyConnection.bc();
	}

	/**
	 * The headers of the HTTP request that upgraded this connection.
	 *
	 * This property contains all headers sent by the client in the HTTP GET request that upgraded this connection to the WebSocket Protocol (RFC 6455).
	 */
	public String getRequestHeaders() {
		return this.proxyConnection.H();
	}

	/**
	 * The Request URI from the GET request that initiated the WebSocket Opening Handshake.
	 *
	 * This property stores the value of the URI from the HTTP GET request that upgraded this connection to the WebSocket Protocol (RFC 6455). 
	 */
	public String getRequestURI() {
		return this.proxyConnection.F();
	}

	/**
	 * A list of one or more subprotocols supported by the client.
	 *
	 * This property contains the subprotocols supported by the client. These are listed in the RequestHeaders in the "Sec-WebSocket-Protocol" header.
	 */
	public String getSubProtocols() {
		return this.proxyConnection.E();
	}

	/**
	 * A timeout for the connection.
	 */
	public int getTimeout() {
		return this.proxyConnection.j();
	}

	/**
	 * A timeout for the connection.
	 */
	public void setTimeout(int timeout) throws SelbeTixException {
		try {
			this.proxyConnection.a(timeout);
		}
		catch (eu e) {
			throw new SelbeTixException(e);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		 // The copy wraps its own clone of the proxy connection rather than sharing this one's.
		 return new WebSocketProxyConnection((ds)this.proxyConnection.clone());
	}
}
