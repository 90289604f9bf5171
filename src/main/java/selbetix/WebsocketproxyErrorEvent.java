/*
 * Carries an error code and description, either from the engine or built when a listener handler
 * throws; in the second case connectionId stays null.
 */
package selbetix;

import java.util.EventObject;

public class WebsocketproxyErrorEvent extends EventObject {
  public String connectionId;
  public int errorCode;
  public String description;

  WebsocketproxyErrorEvent(Object source) {
    super(source);
    connectionId = null;
    errorCode = 0;
    description = null;
  }

}
