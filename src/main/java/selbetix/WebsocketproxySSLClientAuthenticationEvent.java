/*
 * Describes a client certificate offered during SSL: encoded bytes, subject, issuer and status,
 * plus an accept flag the handler may change, which Websocketproxy copies back.
 */
package selbetix;

import java.util.EventObject;

public class WebsocketproxySSLClientAuthenticationEvent extends EventObject {
  public String connectionId;
  public byte[] certEncoded;
  public String certSubject;
  public String certIssuer;
  public String status;
  public boolean accept;

  WebsocketproxySSLClientAuthenticationEvent(Object source) {
    super(source);
    connectionId = null;
    certEncoded = null;
    certSubject = null;
    certIssuer = null;
    status = null;
    accept = false;
  }

}
