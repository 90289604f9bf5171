/*
 * Carries an SSL status message for one connection; nothing the handler sets is read back.
 */
package selbetix;

import java.util.EventObject;

public class WebsocketproxySSLStatusEvent extends EventObject {
  public String connectionId;
  public String message;

  WebsocketproxySSLStatusEvent(Object source) {
    super(source);
    connectionId = null;
    message = null;
  }

}
