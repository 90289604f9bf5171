/*
 * Callbacks the engine fires, one call per event. The single-element arrays are out-parameters:
 * the engine fills them with defaults before the call and reads them after it. This lets a sink
 * refuse a connection or certificate, or change the reply status, headers and forward target.
 */
package WelroNex;

/**
 * Receives the engine's events.
 */
public interface CoreEventSink {
  void fireConnected(String connectionId);

  void fireConnectionRequest(String address, int port, boolean[] accept);

  void fireDataIn(String connectionId, byte[] text, int direction);

  void fireDisconnected(String connectionId, int statusCode, String description);

  void fireError(String connectionId, int errorCode, String description);

  void fireSSLClientAuthentication(String connectionId, byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept);

  void fireSSLStatus(String connectionId, String message);

  void fireWebSocketOpenRequest(String connectionId, String requestURI, String hostHeader, String originHeader, String[] subProtocols, String extensions, String requestHeaders, int[] statusCode, String[] responseHeaders, String[] forwardHost, int[] forwardPort);
}
