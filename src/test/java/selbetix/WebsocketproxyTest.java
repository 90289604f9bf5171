/*
 * Tests a WebSocket proxy bean by forwarding through it to a local TCP echo server, so anything a
 * client sends returns to it. The Recorder listener turns each proxy event into a line of text in
 * the events queue. The client listeners put received text, and close codes, into the received
 * queue. Each test reads both queues through next, which waits up to five seconds, and checks
 * events in the order the proxy raises them. The echo server is shared by every test. The
 * acceptClient field is read by the Recorder each time a client certificate is checked.
 */
package selbetix;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebsocketproxyTest {
  static ServerSocket echo;
  final BlockingQueue<String> events = new LinkedBlockingQueue<>();
  final BlockingQueue<String> received = new LinkedBlockingQueue<>();

  /** A TCP echo server on localhost, the forward host. */
  @BeforeAll
  static void startEcho() throws Exception {
    // Port 0 takes any free port, which the tests read back as the forward port.
    echo = new ServerSocket(0);
    // Each accepted socket gets its own thread that copies its input back to its output until the
    // peer closes.
    Thread t = new Thread(() -> {
      while (true) {
        try {
          Socket s = echo.accept();
          new Thread(() -> {
            try (InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
              in.transferTo(out);
            } catch (Exception ignored) {
            }
          }).start();
        } catch (Exception e) {
          // accept fails once stopEcho closes the server socket, which ends the loop.
          return;
        }
      }
    });
    // A daemon thread keeps a blocked accept from holding the JVM open.
    t.setDaemon(true);
    t.start();
  }

  @AfterAll
  static void stopEcho() throws Exception {
    echo.close();
  }

  /** A proxy on a free port forwarding to the echo server, recording its events. */
  Websocketproxy proxy(DefaultWebsocketproxyEventListener listener) throws Exception {
    Websocketproxy proxy = new Websocketproxy();
    // The listener is added before listening starts, so the first connection's events are
    // recorded.
    proxy.addWebsocketproxyEventListener(listener);
    proxy.setDefaultForwardHost("localhost");
    proxy.setDefaultForwardPort(echo.getLocalPort());
    proxy.setListening(true);
    return proxy;
  }

  class Recorder extends DefaultWebsocketproxyEventListener {
    public void connected(WebsocketproxyConnectedEvent e) { events.add("connected " + e.connectionId); }
    public void dataIn(WebsocketproxyDataInEvent e) { events.add("dataIn " + e.direction + " " + new String(e.text)); }
    public void disconnected(WebsocketproxyDisconnectedEvent e) { events.add("disconnected " + e.statusCode); }
    public void error(WebsocketproxyErrorEvent e) { events.add("error " + e.errorCode + " " + e.description); }
    public void SSLStatus(WebsocketproxySSLStatusEvent e) { events.add("ssl " + e.message); }
    /**
     * The certificate decision comes from acceptClient when the event fires, so a test can flip
     * that field between connections.
     */
    public void SSLClientAuthentication(WebsocketproxySSLClientAuthenticationEvent e) {
      events.add("clientAuth " + e.certSubject);
      e.accept = acceptClient;
    }
  }

  boolean acceptClient;

  /** Makes a key store with the JDK's keytool. */
  static File keyStore(String name) throws Exception {
    // The nanoTime suffix gives every call a fresh file, so keytool never finds an existing alias.
    File file = new File(System.getProperty("java.io.tmpdir"), name + System.nanoTime() + ".p12");
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", name,
        "-keyalg", "RSA", "-dname", "CN=" + name, "-ext", "SAN=dns:localhost", "-keystore", file.getPath(),
        "-storetype", "PKCS12", "-storepass", "secret").inheritIO().start();
    assertEquals(0, p.waitFor());
    return file;
  }

  /**
   * Trusts only the server store's certificate and offers the client store's key when the proxy
   * asks for one.
   */
  WebSocket wssClient(Websocketproxy proxy, File server, File client) throws Exception {
    KeyStore trusted = KeyStore.getInstance("PKCS12");
    trusted.load(new FileInputStream(server), "secret".toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    tmf.init(trusted);
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
    KeyStore own = KeyStore.getInstance("PKCS12");
    own.load(new FileInputStream(client), "secret".toCharArray());
    kmf.init(own, "secret".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    return HttpClient.newBuilder().sslContext(context).build().newWebSocketBuilder()
        .buildAsync(URI.create("wss://localhost:" + proxy.getLocalPort() + "/"), new WebSocket.Listener() {
          public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            received.add(data.toString());
            // The JDK WebSocket delivers no further message until more are requested.
            ws.request(1);
            return null;
          }
        }).get(5, TimeUnit.SECONDS);
  }

  @Test
  void wssWithClientAuthentication() throws Exception {
    File server = keyStore("localhost");
    File client = keyStore("client");
    Websocketproxy proxy = new Websocketproxy();
    proxy.addWebsocketproxyEventListener(new Recorder());
    proxy.setUseSSL(true);
    // Listening with TLS on but no certificate set throws.
    assertThrows(SelbeTixException.class, () -> proxy.setListening(true));
    proxy.setSSLCert(new Certificate(server.getPath(), "secret"));
    proxy.setDefaultForwardHost("localhost");
    proxy.setDefaultForwardPort(echo.getLocalPort());
    proxy.setListening(true);
    wssClient(proxy, server, client).sendText("secure", true).get();
    assertEquals("secure", next(received));
    // Skips the first recorded event so the next two reads see the TLS negotiation lines.
    next(events);
    assertEquals("ssl Negotiating TLS", next(events));
    assertTrue(next(events).startsWith("ssl Negotiated TLS"));

    proxy.setSSLAuthenticateClients(true);
    acceptClient = true;
    wssClient(proxy, server, client).sendText("known", true).get();
    assertEquals("known", next(received));
    // contains rather than next, because the certificate report can come before or after other
    // events.
    assertTrue(events.contains("clientAuth CN=client"));

    events.clear();
    acceptClient = false;
    // With acceptClient false, the proxy turns the client away and the handshake fails.
    assertThrows(Exception.class, () -> wssClient(proxy, server, client).sendText("x", true).get(5, TimeUnit.SECONDS));
    // Gives the proxy time to record the failure before the queue is checked.
    Thread.sleep(500);
    // Shows the queue in the message if no error 105 line is found.
    assertTrue(events.stream().anyMatch(e -> e.startsWith("error 105 TLS negotiation failed")), events.toString());
    proxy.dispose();
  }

  /**
   * Offers two subprotocols and a path with a query string, which the connection later reports
   * back.
   */
  WebSocket client(Websocketproxy proxy) throws Exception {
    return HttpClient.newHttpClient().newWebSocketBuilder().subprotocols("chat", "other")
        .buildAsync(URI.create("ws://localhost:" + proxy.getLocalPort() + "/path?x=1"), new WebSocket.Listener() {
          public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            received.add(data.toString());
            ws.request(1);
            return null;
          }

          public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
            // Binary frames are decoded as UTF-8 and handled like text, so both kinds end up in
            // received.
            return onText(ws, java.nio.charset.StandardCharsets.UTF_8.decode(data), last);
          }

          public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
            received.add("close " + code);
            return null;
          }
        }).get(5, TimeUnit.SECONDS);
  }

  String next(BlockingQueue<String> queue) throws Exception {
    String s = queue.poll(5, TimeUnit.SECONDS);
    assertNotNull(s, "timed out");
    return s;
  }

  @Test
  void forwardsMessagesBothWaysAndReportsTheConnection() throws Exception {
    Websocketproxy proxy = proxy(new Recorder());
    WebSocket ws = client(proxy);
    // Connection ids start at "1".
    assertEquals("connected 1", next(events));
    // The proxy accepts the first offered subprotocol.
    assertEquals("chat", ws.getSubprotocol());
    ws.sendText("hello", true).get();
    assertEquals("hello", next(received));
    // Direction 0 is the client's message going to the forward host. Direction 1 is the echo
    // coming back.
    assertEquals("dataIn 0 hello", next(events));
    assertEquals("dataIn 1 hello", next(events));
    WebSocketProxyConnection c = proxy.getConnections().item("1");
    assertEquals(echo.getLocalPort(), c.getForwardPort());
    assertEquals("/path?x=1", c.getRequestURI());
    assertEquals("chat, other", c.getSubProtocols());
    assertTrue(c.getRequestHeaders().contains("Sec-WebSocket-Key"));
    ws.sendClose(4000, "bye").get();
    // The client's close code 4000 is reported unchanged, and the connection is then removed.
    assertEquals("disconnected 4000", next(events));
    assertTrue(proxy.getConnections().isEmpty());
    proxy.dispose();
  }

  @Test
  void openRequestCanPickAnotherForwardPortOrRefuse() throws Exception {
    ServerSocket silent = new ServerSocket(0);
    // The array lets the anonymous listener see a status changed later in the test.
    int[] status = {101};
    Websocketproxy proxy = proxy(new Recorder() {
      public void webSocketOpenRequest(WebsocketproxyWebSocketOpenRequestEvent e) {
        // Redirects the forward connection to a socket that never answers.
        e.forwardPort = silent.getLocalPort();
        e.statusCode = status[0];
      }
    });
    client(proxy);
    next(events);
    assertEquals(silent.getLocalPort(), proxy.getConnections().item("1").getForwardPort());
    // Closing the forward side makes the proxy close the client with 1000.
    silent.accept().close();
    assertEquals("close 1000", next(received));
    assertEquals("disconnected 1000", next(events));
    status[0] = 403;
    // A 403 refuses the handshake, so the HTTP client fails with a handshake exception that
    // carries the response.
    Exception e = assertThrows(Exception.class, () -> client(proxy));
    assertTrue(e.getCause() instanceof java.net.http.WebSocketHandshakeException);
    assertEquals(403, ((java.net.http.WebSocketHandshakeException) e.getCause()).getResponse().statusCode());
    silent.close();
    proxy.dispose();
  }

  @Test
  void refusedRequestsFailedForwardAndSilentClients() throws Exception {
    boolean[] accept = {false};
    Websocketproxy proxy = proxy(new Recorder() {
      public void connectionRequest(WebsocketproxyConnectionRequestEvent e) { e.accept = accept[0]; }
    });
    assertThrows(Exception.class, () -> client(proxy));
    // A refused connection raises no further events within 200 ms.
    assertNull(events.poll(200, TimeUnit.MILLISECONDS));

    accept[0] = true;
    ServerSocket closed = new ServerSocket(0);
    // Opening and closing a socket gives a port with no listener, so the forward connect fails.
    closed.close();
    proxy.setDefaultForwardPort(closed.getLocalPort());
    assertThrows(Exception.class, () -> client(proxy));
    // Skips the connection report before the error and the abnormal close 1006.
    next(events);
    assertTrue(next(events).startsWith("error "));
    assertEquals("disconnected 1006", next(events));

    proxy.setDefaultTimeout(1);
    // A raw socket that never sends a handshake is dropped after the timeout, which ends its
    // stream with -1.
    try (Socket s = new Socket("localhost", proxy.getLocalPort())) {
      next(events);
      assertEquals("disconnected 1006", next(events));
      assertEquals(-1, s.getInputStream().read());
    }
    proxy.dispose();
  }

  @Test
  void disconnectThroughTheConnectionAndAThrowingListener() throws Exception {
    Websocketproxy proxy = proxy(new Recorder() {
      public void dataIn(WebsocketproxyDataInEvent e) {
        // Throws only for the echo coming back, so the client's message still reaches the forward
        // host.
        if (e.direction == 1) throw new IllegalStateException("boom");
      }
    });
    client(proxy);
    next(events);
    // Disconnecting through the connection object closes the client normally with 1000.
    proxy.getConnections().item("1").setConnected(false);
    assertEquals("close 1000", next(received));
    assertEquals("disconnected 1000", next(events));

    WebSocket ws = client(proxy);
    next(events);
    ws.sendText("x", true);
    // The listener's exception becomes an error event with code -1 and its message, and the
    // connection is closed with 1011.
    assertEquals("error -1 External application error: boom", next(events));
    assertEquals("disconnected 1011", next(events));
    // The echoed text still arrives before the close.
    assertEquals("x", next(received));
    assertEquals("close 1011", next(received));
    proxy.dispose();
  }

  @Test
  void sendsThroughAWebSocketConnectionWrapper() throws Exception {
    Websocketproxy proxy = proxy(new Recorder());
    client(proxy);
    next(events);
    WebSocketConnection c = new WebSocketConnection(proxy.getConnections().item("1").getProxyConnection());
    c.setDataToSend("pushed");
    assertEquals("pushed", next(received));
    // Six bytes sent, the length of "pushed".
    assertEquals(6, c.getBytesSent());
    proxy.dispose();
  }

  @Test
  void aSerializedBeanKeepsItsSettingsAndListensAgain() throws Exception {
    Websocketproxy proxy = proxy(new Recorder());
    // A certificate is set so the test can check it survives serialization.
    proxy.setSSLCert(new Certificate(keyStore("copy").getPath(), "secret"));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new ObjectOutputStream(bytes).writeObject(proxy);
    proxy.dispose();
    Websocketproxy copy = (Websocketproxy) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    // The copy comes back not listening, with its settings kept.
    assertFalse(copy.isListening());
    assertNotNull(copy.getSSLCert());
    // The test gives the copy a new Recorder before it listens again.
    copy.addWebsocketproxyEventListener(new Recorder());
    copy.setListening(true);
    client(copy).sendText("again", true).get();
    assertEquals("again", next(received));
    copy.dispose();
  }

  @Test
  void gatedMethodsRefuseWithoutALicence() {
    Websocketproxy proxy = new Websocketproxy();
    // Without a licence, a gated call throws, and its message carries the code shown by the About
    // editor.
    RuntimeException e = assertThrows(RuntimeException.class, () -> proxy.disconnect("x"));
    assertTrue(e.getMessage().contains("code: G"), e.getMessage());
    assertTrue(new WebsocketproxyAboutPropertyEditor().getAsText().contains("[code: G]"));
  }

  @Test
  void runtimeLicenseKeepsAndClearsAValue() {
    Websocketproxy proxy = new Websocketproxy();
    assertEquals("", proxy.getRuntimeLicense());
    proxy.setRuntimeLicense("KEY");
    assertEquals("KEY", proxy.getRuntimeLicense());
    // Setting "-" clears the value back to the empty string.
    proxy.setRuntimeLicense("-");
    assertEquals("", proxy.getRuntimeLicense());
  }

  @Test
  void beanInfoDescribesTheProperties() throws Exception {
    BeanInfo info = Introspector.getBeanInfo(Websocketproxy.class);
    PropertyDescriptor[] props = info.getPropertyDescriptors();
    // Fourteen properties are described. Two of them name their own property editors, which the
    // loop checks.
    assertEquals(14, props.length);
    for (PropertyDescriptor p : props) {
      if (p.getName().equals("RuntimeLicense")) assertEquals(WebsocketproxyRuntimeLicensePropertyEditor.class, p.getPropertyEditorClass());
      if (p.getName().equals("About")) assertEquals(WebsocketproxyAboutPropertyEditor.class, p.getPropertyEditorClass());
    }
    assertNotNull(info.getIcon(BeanInfo.ICON_COLOR_16x16));
    assertNotNull(info.getIcon(BeanInfo.ICON_COLOR_32x32));
  }
}
