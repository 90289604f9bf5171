/*
 * Holds one connection's socket, streams, handshake fields and state, and implements the server
 * side of RFC 6455 framing. sendFrame writes unmasked final frames with a 7-, 16- or 64-bit
 * length, and readFrame reads one masked client frame and unmasks it. The subclass ds creates in
 * and out, performs the handshake and sets upgraded, and every send is refused until then. This
 * object's monitor guards closed and acceptData, so awaitAcceptData wakes on a change of either,
 * and close proceeds only on its first call. Writes lock on out itself, so frames from the reader,
 * the forwarder and close never interleave.
 */
package WelroNex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One WebSocket connection accepted by the engine: the RFC 6455 server side of its framing and
 * the properties that the opening handshake gave it.
 */
public class dp implements Cloneable {
  /**
   * RFC 6455 opcodes; control frames (close, ping, pong) have values of 8 and above.
   */
  static final int OP_CONTINUATION = 0, OP_TEXT = 1, OP_BINARY = 2, OP_CLOSE = 8, OP_PING = 9, OP_PONG = 10;

  final ProxyEngine engine;
  final String id;
  Socket socket;
  DataInputStream in;
  OutputStream out;
  boolean upgraded;
  private boolean closed;
  private boolean acceptData = true;
  /**
   * Counts the payload bytes of data frames only; headers and control frames are left out.
   */
  private int bytesSent;
  /**
   * 0 (continuation) means automatic: sends use lastFormat instead.
   */
  private int dataFormat;
  /** The type of the client's last data frame; automatic format sends in it. */
  int lastFormat = OP_BINARY;
  int timeout;
  String host = "", origin = "", requestURI = "", requestHeaders = "", subProtocols = "";

  dp(ProxyEngine engine, String id, Socket socket, int timeout) {
    this.engine = engine;
    this.id = id;
    this.socket = socket;
    this.timeout = timeout;
  }

  public boolean bf() {
    return acceptData;
  }

  public synchronized void E(boolean acceptData) {
    this.acceptData = acceptData;
    // Wakes a reader blocked in awaitAcceptData once reading is allowed again.
    notifyAll();
  }

  /** Waits while AcceptData is false, so nothing more is read from the client. */
  synchronized void awaitAcceptData() throws InterruptedException {
    while (!acceptData && !closed) wait();
  }

  public int bh() {
    return bytesSent;
  }

  public synchronized boolean be() {
    return !closed;
  }

  public void C(boolean connected) {
    // Only false has an effect, closing normally with 1000; passing true does nothing.
    if (!connected) close(1000, "", true);
  }

  public String z() {
    return id;
  }

  public int C() {
    return dataFormat;
  }

  public void e(int dataFormat) {
    // Allows 0 (automatic), text, binary and ping, so with 9 outgoing data goes out as ping
    // frames; any other value throws with ERR_ARGUMENT.
    if (dataFormat != OP_CONTINUATION && dataFormat != OP_TEXT && dataFormat != OP_BINARY && dataFormat != OP_PING)
      throw new eu(ProxyEngine.ERR_ARGUMENT, "Invalid DataFormat: " + dataFormat);
    this.dataFormat = dataFormat;
  }

  public void j(byte[] data) {
    if (data != null) c(data, 0, data.length);
  }

  public void c(byte[] data, int offset, int count) {
    if (!be() || !upgraded) throw new eu(ProxyEngine.ERR_NOT_CONNECTED, "Connection " + id + " is not connected.");
    try {
      // Example: with DataFormat 0 and a client whose last data frame was text, the data goes out
      // as a text frame.
      sendFrame(dataFormat == 0 ? lastFormat : dataFormat, data, offset, count);
    } catch (IOException ex) {
      throw new eu(ProxyEngine.ERR_IO, ex.getMessage());
    }
  }

  public void b(InputStream stream) {
    try {
      // Reads the stream to its end and sends everything as a single frame.
      j(stream.readAllBytes());
    } catch (IOException ex) {
      throw new eu(ProxyEngine.ERR_IO, ex.getMessage());
    }
  }

  public String G() {
    return host;
  }

  public String B() {
    // After TLS negotiation socket is the SSLSocket, whose addresses are those of the same
    // connection.
    return socket.getLocalAddress().getHostAddress();
  }

  public String D() {
    return origin;
  }

  public String bb() {
    return socket.getInetAddress().getHostAddress();
  }

  public int bc() {
    return socket.getPort();
  }

  public String H() {
    return requestHeaders;
  }

  public String F() {
    return requestURI;
  }

  public String E() {
    return subProtocols;
  }

  public int j() {
    return timeout;
  }

  public void a(int timeout) {
    this.timeout = timeout;
  }

  public Object clone() throws CloneNotSupportedException {
    // Object.clone gives a shallow copy, sharing the socket, the streams and the engine.
    return super.clone();
  }

  void sendFrame(int opcode, byte[] data, int offset, int count) throws IOException {
    // out is created in ds.run, so a frame can be sent only after the connection's streams exist.
    synchronized (out) {
      // FIN is always set and the mask bit never is, so every frame is complete and unmasked.
      out.write(0x80 | opcode);
      if (count < 126) {
        out.write(count);
      } else if (count < 65536) {
        out.write(126);
        out.write(count >> 8);
        out.write(count);
      } else {
        out.write(127);
        for (int shift = 56; shift >= 0; shift -= 8) out.write((int) ((long) count >> shift));
      }
      out.write(data, offset, count);
      // out is buffered, so each frame is flushed to reach the peer at once.
      out.flush();
      if (opcode < OP_CLOSE) bytesSent += count;
    }
  }

  /**
   * Reads one client frame and returns its opcode; the unmasked payload is left in payload[0].
   */
  int readFrame(byte[][] payload) throws IOException {
    // Only the low four bits (the opcode) of the first byte are used, so each fragment is returned
    // on its own; -1 means the stream ended before a new frame began.
    int b0 = in.read();
    if (b0 < 0) return -1;
    // readUnsignedByte and readFully throw EOFException when the stream ends inside a frame.
    int b1 = in.readUnsignedByte();
    long length = b1 & 0x7f;
    if (length == 126) length = in.readUnsignedShort();
    else if (length == 127) length = in.readLong();
    // RFC 6455 requires every client frame to be masked.
    if ((b1 & 0x80) == 0) throw new ProtocolException("Client frame is not masked.");
    // Keeps the length within what one byte array can hold before the array is allocated.
    if (length > Integer.MAX_VALUE - 8) throw new ProtocolException("Frame too large.");
    byte[] mask = new byte[4];
    in.readFully(mask);
    byte[] data = new byte[(int) length];
    in.readFully(data);
    // i & 3 cycles through the four mask bytes: byte 5 uses mask[1].
    for (int i = 0; i < data.length; i++) data[i] ^= mask[i & 3];
    payload[0] = data;
    return b0 & 0x0f;
  }

  /**
   * Closes the connection once: a close frame with code and reason to the client when asked,
   * then the sockets, and the engine fires Disconnected.
   */
  void close(int code, String reason, boolean sendClose) {
    // Checking and setting closed under the monitor lets only the first caller go on; notifyAll
    // releases a reader in awaitAcceptData.
    synchronized (this) {
      if (closed) return;
      closed = true;
      notifyAll();
    }
    // The close frame is sent only after the handshake. Its payload is the code in two big-endian
    // bytes followed by the reason in UTF-8; 1000 becomes 0x03, 0xE8.
    if (sendClose && upgraded) {
      byte[] text = reason.getBytes(StandardCharsets.UTF_8);
      byte[] payload = new byte[2 + text.length];
      payload[0] = (byte) (code >> 8);
      payload[1] = (byte) code;
      System.arraycopy(text, 0, payload, 2, text.length);
      try {
        sendFrame(OP_CLOSE, payload, 0, payload.length);
      } catch (IOException ignored) {
      }
    }
    // Sockets are closed even when the close frame could not be sent.
    closeSockets();
    // Removes the connection and fires Disconnected; a failing listener makes this throw after the
    // sockets are already closed.
    engine.closed(this, code, reason);
  }

  /**
   * ds overrides this to close its forward socket as well.
   */
  void closeSockets() {
    try {
      socket.close();
    } catch (IOException ignored) {
    }
  }

  /**
   * An IOException, so readFrame's signature covers it; ds.run catches it first and answers with
   * close code 1002.
   */
  static class ProtocolException extends IOException {
    ProtocolException(String message) {
      super(message);
    }
  }
}
