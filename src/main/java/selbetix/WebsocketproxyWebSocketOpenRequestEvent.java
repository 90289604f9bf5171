/*
 * Carries a WebSocket open request to the handler. Changes to requestURI, the host and origin
 * headers, extensions or requestHeaders are not read back. subProtocols, statusCode,
 * responseHeaders, forwardHost and forwardPort start from the caller's values and are copied back
 * after the handler returns.
 */
package selbetix;

import java.util.EventObject;

public class WebsocketproxyWebSocketOpenRequestEvent extends EventObject {
  public String connectionId;
  public String requestURI;
  public String hostHeader;
  public String originHeader;
  public String subProtocols;
  public String extensions;
  public String requestHeaders;
  public int statusCode;
  public String responseHeaders;
  public String forwardHost;
  public int forwardPort;

  WebsocketproxyWebSocketOpenRequestEvent(Object source) {
    super(source);
    connectionId = null;
    requestURI = null;
    hostHeader = null;
    originHeader = null;
    subProtocols = null;
    extensions = null;
    requestHeaders = null;
    statusCode = 0;
    responseHeaders = null;
    forwardHost = null;
    forwardPort = 0;
  }

}
