/*
 * Carries a connecting client's address and port, plus an accept flag the handler may change,
 * which Websocketproxy copies back.
 */
package selbetix;

import java.util.EventObject;

public class WebsocketproxyConnectionRequestEvent extends EventObject {
  public String address;
  public int port;
  public boolean accept;

  WebsocketproxyConnectionRequestEvent(Object source) {
    super(source);
    address = null;
    port = 0;
    accept = false;
  }

}
