/*
 * Gives each of its eight callbacks an empty body. An instance used unchanged receives events and
 * ignores them, and a subclass needs to define only the callbacks it cares about.
 */
package selbetix;

/**
 * Adapter with empty methods; extend it and override the events of interest.
 */
public class DefaultWebsocketproxyEventListener implements WebsocketproxyEventListener {
  public void connected(WebsocketproxyConnectedEvent e) {}

  public void connectionRequest(WebsocketproxyConnectionRequestEvent e) {}

  public void dataIn(WebsocketproxyDataInEvent e) {}

  public void disconnected(WebsocketproxyDisconnectedEvent e) {}

  public void error(WebsocketproxyErrorEvent e) {}

  public void SSLClientAuthentication(WebsocketproxySSLClientAuthenticationEvent e) {}

  public void SSLStatus(WebsocketproxySSLStatusEvent e) {}

  public void webSocketOpenRequest(WebsocketproxyWebSocketOpenRequestEvent e) {}
}
