/*
 * Runs a WebSocket proxy from the command line. It registers one anonymous listener that prints
 * every proxy event, sets the local port and the default forward host and port from the first
 * three arguments, and adds TLS only when a key store and its password are also given. After
 * setListening the proxy works on its own threads, so main only prints the port and then blocks
 * for good. A missing or non-numeric port argument ends main with the exception from args or
 * parseInt.
 */
import selbetix.*;

/**
 * Listens for WebSocket clients on localPort and forwards them to forwardHost:forwardPort,
 * printing each event. With a key store file and its password it listens with wss://.
 * Usage: ProxyExample localPort forwardHost forwardPort [keyStore password]
 */
public class ProxyExample {
  public static void main(String[] args) throws Exception {
    Websocketproxy proxy = new Websocketproxy();
    proxy.addWebsocketproxyEventListener(new DefaultWebsocketproxyEventListener() {
      public void connected(WebsocketproxyConnectedEvent e) { System.out.println("Connected " + e.connectionId); }
      public void connectionRequest(WebsocketproxyConnectionRequestEvent e) { System.out.println("ConnectionRequest " + e.address + ":" + e.port); }
      // direction 0 marks data from the WebSocket client and any other value data from the forward
      // host; the bytes are decoded with the platform's default charset.
      public void dataIn(WebsocketproxyDataInEvent e) { System.out.println("DataIn " + e.connectionId + (e.direction == 0 ? " from client: " : " from forward host: ") + new String(e.text)); }
      public void disconnected(WebsocketproxyDisconnectedEvent e) { System.out.println("Disconnected " + e.connectionId + " " + e.statusCode + " " + e.description); }
      public void error(WebsocketproxyErrorEvent e) { System.out.println("Error " + e.connectionId + " " + e.errorCode + " " + e.description); }
      public void SSLClientAuthentication(WebsocketproxySSLClientAuthenticationEvent e) { System.out.println("SSLClientAuthentication " + e.certSubject + " " + e.status); }
      public void SSLStatus(WebsocketproxySSLStatusEvent e) { System.out.println("SSLStatus " + e.connectionId + " " + e.message); }
      public void webSocketOpenRequest(WebsocketproxyWebSocketOpenRequestEvent e) { System.out.println("WebSocketOpenRequest " + e.requestURI + " -> " + e.forwardHost + ":" + e.forwardPort); }
    });
    proxy.setLocalPort(Integer.parseInt(args[0]));
    proxy.setDefaultForwardHost(args[1]);
    proxy.setDefaultForwardPort(Integer.parseInt(args[2]));
    // TLS needs both args[3] and args[4]; with exactly four arguments the key store is ignored and
    // the proxy listens without TLS.
    if (args.length > 4) {
      proxy.setSSLCert(new Certificate(args[3], args[4]));
      proxy.setUseSSL(true);
    }
    proxy.setListening(true);
    System.out.println("Listening on port " + proxy.getLocalPort());
    // A thread joining itself waits until it is interrupted, which keeps main from returning while
    // the proxy's threads run.
    Thread.currentThread().join();
  }
}
