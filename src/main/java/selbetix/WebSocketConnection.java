package selbetix;

import WelroNex.dp;
import WelroNex.eu;

import java.io.InputStream;

/*
 * WebSocket connection class.
 */
public class WebSocketConnection implements Cloneable {
	/**
	 * Text, binary and ping use the RFC 6455 frame opcodes 1, 2 and 9, while 0 is not an opcode.
	 */
	public static final int dfAutomatic = 0;
	public static final int dfText = 1;
	public static final int dfBinary = 2;
	public static final int dfPing = 9;

	/**
	 * Every accessor delegates here without a null check, so a null connection makes each call
	 * throw NullPointerException.
	 */
	private dp connection = null;

	/**
	 * Package-private, so only code in this package can wrap an existing connection object.
	 */
	WebSocketConnection(dp connection) {
		this.connection = connection;
	}

	dp getConnection() {
		return this.connection;
	}

	/**
	 * Indicates whether the connection wants the component to fire DataIn events.
	 */
	public boolean getAcceptData() {
		return this.connection.bf();
	}

	public void setAcceptData(boolean acceptData) throws SelbeTixException {
		// Any eu from the wrapped object is rethrown inside SelbeTixException, the only exception
		// type this class declares.
		try {
			this.connection.E(acceptData);
		}
		catch (eu e) {
			throw new SelbeTixException(e);
		}
	}

	/**
	 * The number of bytes that were sent on this connection.
	 *
	 * This is the total number of bytes that were sent on the connection.
	 */
	public int getBytesSent() {
		return this.connection.bh();
	}

	/**
	 * Whether the connection is connected.
	 */
	public boolean getConnected() {
		return this.connection.be();
	}

	public void setConnected(boolean connected) throws SelbeTixException {
		try {
			this.connection.C(connected);
		}
		catch (eu e) {
			throw new SelbeTixException(e);
		}
	}

	/**
	 * The unique identifier for the current connection.
	 */
	public String getConnectionId() {
		return this.connection.z();
	}

	/**
	 * Indicates whether the connection sends text or binary data.
	 *
	 * This property indicates whether the connection sends text frames or binary frames.
	 */
	public int getDataFormat() {
		return this.connection.C();
	}

	public void setDataFormat(int dataFormat) throws SelbeTixException {
		try {
			this.connection.e(dataFormat);
		}
		catch (eu e) {
			throw new SelbeTixException(e);
		}
	}

	/**
	 * The data to send.
	 *
	 * A copy of the given array is handed on.
	 */
	public void setDataToSend(byte[] data) throws SelbeTixException {
		try {
			// The clone means later writes by the caller to the array do not change what was
			// handed on. A null array is passed through as null.
			this.connection.j((data != null) ? data.clone() : null);
		}
		catch (eu e) {
			throw new SelbeTixException(e);
		}
	}

	/**
	 * Sets the specified chunk of bytes as the data to send.
	 *
	 * The chunk of memory (data, offset, count) is handed on without an array copy.
	 */
	public void setDataToSend(byte[] data, int offset, int count) throws SelbeTixException {
		try {
			// Unlike the single-argument overload, the caller's array is not cloned, and offset
			// and count are passed on unchecked.
			this.connection.c(data, offset, count);
		}
		catch (eu e) {
			throw new SelbeTixException(e);
		}
	}

	/**
	 * The data to send, given as a string and sent as its bytes in the platform's default charset.
	 */
	public void setDataToSend(String data) throws SelbeTixException {
		try {
			// getBytes() uses the platform default charset, so non-ASCII text can give different
			// bytes on different platforms. A null string throws NullPointerException here, unlike
			// the byte[] overload.
			this.connection.j(data.getBytes());
		}
		catch (eu e) {
			throw new SelbeTixException(e);
		}
	}

	/**
	 * The Host header of the HTTP request that upgraded this connection.
	 *
	 * This property stores the value of the Host header of the HTTP GET request that upgraded this connection to the WebSocket Protocol (RFC 6455).
	 */
	public String getHost() {
		return this.connection.G();
	}

	/**
	 * The IP address of the local interface used by the connection.
	 *
	 * This property stores the IP address of the local interface the connection is using to communicate with the remote host.
	 */
	public String getLocalAddress() {
		return this.connection.B();
	}

	/**
	 * The Origin header of the HTTP request that upgraded this connection.
	 *
	 * This property stores the value of the Origin header of the HTTP GET request that upgraded this connection to the WebSocket Protocol (RFC 6455).
	 */
	public String getOrigin() {
		return this.connection.D();
	}

	/**
	 * The IP address of the remote host.
	 */
	public String getRemoteHost() {
		return this.connection.bb();
	}

	/**
	 * The port of the remote host.
	 *
	 * The remote location TCP port.
	 */
	public int getRemotePort() {
		return this.connection.bc();
	}

	/**
	 * The headers of the HTTP request that upgraded this connection.
	 *
	 * This property contains all headers sent by the client in the HTTP GET request that upgraded this connection to the WebSocket Protocol (RFC 6455).
	 */
	public String getRequestHeaders() {
		return this.connection.H();
	}

	/**
	 * The URI of the HTTP request that upgraded this connection.
	 *
	 * This property stores the value of the URI from the HTTP GET request that upgraded this connection to the WebSocket Protocol (RFC 6455). 
	 */
	public String getRequestURI() {
		return this.connection.F();
	}

	/**
	 * A list of one or more subprotocols supported by the client.
	 *
	 * This property contains the subprotocols supported by the client. These are listed in the RequestHeaders in the "Sec-WebSocket-Protocol" header.
	 */
	public String getSubProtocols() {
		return this.connection.E();
	}

	/**
	 * A timeout for the connection.
	 */
	public int getTimeout() {
		return this.connection.j();
	}

	public void setTimeout(int timeout) throws SelbeTixException {
		try {
			this.connection.a(timeout);
		}
		catch (eu e) {
			throw new SelbeTixException(e);
		}
	}

	/**
	 * The input stream for sending data.
	 *
	 * This property sets the input stream that will provide binary data to send to the remote host.
	 */
	public void setUploadStream(InputStream stream) throws SelbeTixException {
		try {
			this.connection.b(stream);
		}
		catch (eu e) {
			throw new SelbeTixException(e);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		 // The copy wraps its own clone of the connection object rather than sharing this one's.
		 return new WebSocketConnection((dp)this.connection.clone());
	}
}
