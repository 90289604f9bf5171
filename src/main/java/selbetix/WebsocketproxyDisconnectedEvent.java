/*
 * Reports a closed connection with the status code and description supplied by the engine; none of
 * its fields are read back.
 */
package selbetix;

import java.util.EventObject;

public class WebsocketproxyDisconnectedEvent extends EventObject {
  public String connectionId;
  public int statusCode;
  public String description;

  WebsocketproxyDisconnectedEvent(Object source) {
    super(source);
    connectionId = null;
    statusCode = 0;
    description = null;
  }

}
