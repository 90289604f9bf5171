/*
 * Carries received data for one connection: the engine's byte array itself and a direction value.
 */
package selbetix;

import java.util.EventObject;

public class WebsocketproxyDataInEvent extends EventObject {
  public String connectionId;
  public byte[] text;
  public int direction;

  WebsocketproxyDataInEvent(Object source) {
    super(source);
    connectionId = null;
    text = null;
    direction = 0;
  }

}
