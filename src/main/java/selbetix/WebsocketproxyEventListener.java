/*
 * Receives every proxy event through one method per event type. Websocketproxy holds just one
 * listener, and calls error both for engine errors and when any other handler throws.
 */
package selbetix;

import java.util.EventListener;

public interface WebsocketproxyEventListener extends EventListener {

  public void connected(WebsocketproxyConnectedEvent e);

  public void connectionRequest(WebsocketproxyConnectionRequestEvent e);

  public void dataIn(WebsocketproxyDataInEvent e);

  public void disconnected(WebsocketproxyDisconnectedEvent e);

  public void error(WebsocketproxyErrorEvent e);

  public void SSLClientAuthentication(WebsocketproxySSLClientAuthenticationEvent e);

  public void SSLStatus(WebsocketproxySSLStatusEvent e);

  public void webSocketOpenRequest(WebsocketproxyWebSocketOpenRequestEvent e);

}
