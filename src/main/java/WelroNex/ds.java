/*
 * Drives one proxied connection on its own thread. run negotiates TLS when the engine uses it,
 * reads the HTTP upgrade request, and fires WebSocketOpenRequest so the sink can refuse the
 * request or choose the forward target. It then connects to that target and answers 101 with the
 * computed Sec-WebSocket-Accept. After that two threads move data: readClient writes client frame
 * payloads to the forward socket, and forwardToClient sends the forward host's bytes back as
 * frames. Either side ending calls close, whose closeSockets closes both sockets, so the other
 * thread's blocked read fails and its own close returns at once.
 */
package WelroNex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A proxy connection: a WebSocket client whose data is forwarded to a TCP host and back.
 */
public class ds extends dp {
  /**
   * The constant RFC 6455 appends to the client's key to compute Sec-WebSocket-Accept.
   */
  private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

  String forwardHost = "";
  int forwardPort;
  /**
   * Null until the handshake connects it; closeSockets checks for that.
   */
  private Socket forward;

  ds(ProxyEngine engine, String id, Socket socket, int timeout) {
    super(engine, id, socket, timeout);
  }

  public String K() {
    return forwardHost;
  }

  public int L() {
    return forwardPort;
  }

  /**
   * Runs the connection on its own thread: TLS when the engine uses it, the opening handshake,
   * then the client's frames until the connection closes.
   */
  void run() {
    try {
      // Seconds turned into milliseconds, so 30 becomes 30000; it limits the TLS and handshake
      // reads, and 0 means no limit.
      socket.setSoTimeout(timeout * 1000);
      // The socket is replaced by the TLS socket before the streams are made, so every later read
      // and write passes through TLS.
      if (engine.isUseSSL()) socket = engine.negotiateSSL(this);
      in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      out = new BufferedOutputStream(socket.getOutputStream());
      if (!handshake()) return;
      // The read timeout is lifted after the upgrade, so an idle WebSocket is not dropped.
      socket.setSoTimeout(0);
      // The forwarding thread starts only once the forward socket is connected and the 101 reply
      // has been sent.
      Thread t = new Thread(this::forwardToClient, "ProxyEngine forward " + id);
      t.setDaemon(true);
      t.start();
      readClient();
    } catch (AuthException ae) {
      // a listener threw: the error event has been fired already
      close(1011, String.valueOf(ae.getMessage()), true);
    } catch (ProtocolException ex) {
      // A framing error from the client closes with 1002, which reports the error and sends a
      // close frame.
      protocolError(ex.getMessage());
    } catch (SocketTimeoutException ex) {
      // A read timed out, during the handshake or the TLS negotiation; the connection is dropped
      // with 1006 and no close frame.
      close(1006, "Timeout", false);
    } catch (Exception ex) {
      // IOExceptions get no error event: they are socket failures, or negotiateSSL has already
      // reported them. Other exceptions are reported only while the connection is still open.
      if (be() && !(ex instanceof IOException)) engine.fireError(this, ProxyEngine.ERR_IO, ex.getMessage());
      close(1006, String.valueOf(ex.getMessage()), false);
    }
  }

  private void protocolError(String message) {
    try {
      // The finally block makes the connection close even when the error listener throws.
      engine.fireError(this, 1002, message);
    } finally {
      close(1002, message, true);
    }
  }

  private boolean handshake() throws IOException {
    // Example: "GET /chat HTTP/1.1" splits into GET, /chat and HTTP/1.1, and /chat becomes the
    // request URI.
    String[] requestLine = readLine().split(" ");
    Map<String, String> headers = new LinkedHashMap<>();
    StringBuilder all = new StringBuilder();
    // Headers run until the blank line. Names are lowercased, and a repeated header keeps only its
    // last value in the map, while requestHeaders keeps every raw line.
    for (String line = readLine(); line.length() > 0; line = readLine()) {
      all.append(line).append("\r\n");
      int colon = line.indexOf(':');
      // A line with no colon, or one that starts with a colon, stays in requestHeaders but is not
      // parsed.
      if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
    }
    requestHeaders = all.toString();
    requestURI = requestLine.length > 1 ? requestLine[1] : "";
    host = headers.getOrDefault("host", "");
    origin = headers.getOrDefault("origin", "");
    subProtocols = headers.getOrDefault("sec-websocket-protocol", "");
    String key = headers.get("sec-websocket-key");
    if (!"GET".equals(requestLine[0]) || key == null
        || !headers.getOrDefault("upgrade", "").toLowerCase().contains("websocket")) {
      reply(400, "", "Not a WebSocket upgrade request");
      return false;
    }
    // Out-parameters for the sink, preset to accept with 101 and to forward to the engine's
    // default host and port.
    String[] protocols = {subProtocols};
    int[] status = {101};
    String[] responseHeaders = {""};
    String[] fHost = {engine.getDefaultForwardHost()};
    int[] fPort = {engine.getDefaultForwardPort()};
    engine.fire(() -> engine.sink.fireWebSocketOpenRequest(id, requestURI, host, origin, protocols,
        headers.getOrDefault("sec-websocket-extensions", ""), requestHeaders, status, responseHeaders, fHost, fPort));
    // Any status other than 101 refuses the request, replying with that status and the sink's
    // headers.
    if (status[0] != 101) {
      reply(status[0], responseHeaders[0], "WebSocket open request refused with status " + status[0]);
      return false;
    }
    forwardHost = fHost[0];
    forwardPort = fPort[0];
    try {
      forward = new Socket();
      // The connect timeout is the same number of seconds; 0 waits without limit.
      forward.connect(new InetSocketAddress(forwardHost, forwardPort), timeout * 1000);
    } catch (IOException ex) {
      String message = "Could not connect to " + forwardHost + ":" + forwardPort + ": " + ex.getMessage();
      // The 502 reply is sent and the connection closed even if the error listener throws; its
      // AuthException then reaches run, whose close does nothing the second time.
      try {
        engine.fireError(this, ProxyEngine.ERR_CONNECT, message);
      } finally {
        reply(502, "", message);
      }
      return false;
    }
    StringBuilder sb = new StringBuilder("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n");
    sb.append("Sec-WebSocket-Accept: ").append(accept(key)).append("\r\n");
    // Only the first offered subprotocol is echoed: "chat, superchat" gives "chat"; a sink that
    // sets it to null or empty sends none.
    String protocol = protocols[0] == null ? "" : protocols[0].split(",")[0].trim();
    if (protocol.length() > 0) sb.append("Sec-WebSocket-Protocol: ").append(protocol).append("\r\n");
    // The sink's headers go last, and the blank line after them ends the response.
    sb.append(headerLines(responseHeaders[0])).append("\r\n");
    // Locks out like sendFrame, so the reply cannot interleave with a frame.
    synchronized (out) {
      out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
    }
    // Set only after the 101 reply is written, so sends and close frames are refused until then.
    upgraded = true;
    return true;
  }

  private void reply(int status, String responseHeaders, String reason) throws IOException {
    // 400 and 502 get their standard reason phrases, and any other refusal status gets "Refused".
    String text = "HTTP/1.1 " + status + " " + (status == 400 ? "Bad Request" : status == 502 ? "Bad Gateway" : "Refused")
        + "\r\n" + headerLines(responseHeaders) + "Content-Length: 0\r\nConnection: close\r\n\r\n";
    out.write(text.getBytes(StandardCharsets.ISO_8859_1));
    out.flush();
    // The connection closes with 1006 and no close frame, because it was never upgraded.
    close(1006, reason, false);
  }

  private static String headerLines(String headers) {
    // Null or blank gives no line; otherwise the trimmed text gets one CRLF, so several headers
    // must already be separated by CRLF.
    if (headers == null || headers.trim().length() == 0) return "";
    return headers.trim() + "\r\n";
  }

  private static String accept(String key) {
    try {
      MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      // SHA-1 of the trimmed key followed by the GUID, then Base64; every Java platform provides
      // SHA-1, so the catch only converts the checked exception.
      return Base64.getEncoder().encodeToString(sha1.digest((key.trim() + GUID).getBytes(StandardCharsets.ISO_8859_1)));
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }

  private String readLine() throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    // Reads bytes up to LF, drops every CR, and decodes them as ISO-8859-1; the end of the stream
    // before an LF throws.
    for (int b = in.read(); b != '\n'; b = in.read()) {
      if (b < 0) throw new IOException("Connection closed during the opening handshake.");
      if (b != '\r') line.write(b);
    }
    return line.toString(StandardCharsets.ISO_8859_1);
  }

  private void readClient() throws IOException, InterruptedException {
    byte[][] payload = new byte[1][];
    OutputStream toForward = forward.getOutputStream();
    while (be()) {
      // Blocks here between frames while AcceptData is false; close also releases it.
      awaitAcceptData();
      int opcode = readFrame(payload);
      byte[] data = payload[0];
      switch (opcode) {
        case -1:
          close(1006, "Connection closed", false);
          return;
        case OP_TEXT:
        case OP_BINARY:
          // Text and binary record the format and then fall through into the continuation case, so
          // they are forwarded the same way.
          lastFormat = opcode;
        case OP_CONTINUATION:
          // DataIn (direction 0) fires before the data is forwarded; a listener failure throws
          // AuthException, which run turns into a 1011 close.
          engine.fire(() -> engine.sink.fireDataIn(id, data, 0));
          toForward.write(data);
          toForward.flush();
          break;
        case OP_PING:
          // A ping is answered with a pong carrying the same payload.
          sendFrame(OP_PONG, data, 0, data.length);
          break;
        case OP_PONG:
          break;
        case OP_CLOSE:
          // The code is the first two payload bytes read big-endian (0x03, 0xE8 gives 1000); a
          // shorter payload yields 1005.
          int code = data.length >= 2 ? ((data[0] & 0xff) << 8) | (data[1] & 0xff) : 1005;
          String reason = data.length > 2 ? new String(data, 2, data.length - 2, StandardCharsets.UTF_8) : "";
          // The close is echoed with the same code and reason, and the loop ends.
          close(code, reason, true);
          return;
        default:
          // Opcodes 3 to 7 and 11 to 15 are not defined, so they are treated as protocol errors.
          throw new ProtocolException("Unknown opcode " + opcode + ".");
      }
    }
  }

  private void forwardToClient() {
    try {
      InputStream fromForward = forward.getInputStream();
      byte[] buffer = new byte[8192];
      // Each read of up to 8192 bytes goes out as one frame in the connection's DataFormat; the
      // end of the forward stream closes normally with 1000.
      for (int n = fromForward.read(buffer); n >= 0; n = fromForward.read(buffer)) {
        // The buffer is reused on the next read, so each chunk is copied before it is sent and
        // given to the event.
        byte[] data = java.util.Arrays.copyOf(buffer, n);
        j(data);
        // DataIn with direction 1 fires only after the chunk has been sent to the client.
        engine.fire(() -> engine.sink.fireDataIn(id, data, 1));
      }
      close(1000, "", true);
    } catch (AuthException ae) {
      close(1011, String.valueOf(ae.getMessage()), true);
    } catch (IOException ex) {
      close(1006, String.valueOf(ex.getMessage()), true);
    }
  }

  void closeSockets() {
    // Also closes the forward socket, which makes forwardToClient's blocked read fail; its own
    // close then returns at once.
    super.closeSockets();
    try {
      if (forward != null) forward.close();
    } catch (IOException ignored) {
    }
  }
}
