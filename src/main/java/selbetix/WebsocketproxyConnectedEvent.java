/*
 * Event for a newly connected client; connectionId stays null until Websocketproxy fills it in
 * before dispatch.
 */
package selbetix;

import java.util.EventObject;

public class WebsocketproxyConnectedEvent extends EventObject {
  public String connectionId;

  WebsocketproxyConnectedEvent(Object source) {
    super(source);
    connectionId = null;
  }

}
