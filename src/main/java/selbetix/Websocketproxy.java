/*
 * Presents a WebSocket proxy engine as a JavaBean. Each property getter and setter forwards to
 * ProxyEngine, setters turn its AuthException into SelbeTixException, and Certificate and Firewall
 * values are wrapped or unwrapped around their core objects. The engine gets this object as its
 * CoreEventSink at construction. The fire methods copy their arguments into event objects, call
 * the one registered listener, and write any answers back into single-element arrays. Before
 * working, config, disconnect, doEvents and shutdown check the runtime license key against
 * LicenseManager, so a key set through setRuntimeLicense must be in place before the first of
 * those calls.
 */
package selbetix;

import WelroNex.CoreCertificate;
import WelroNex.CoreFirewall;
import WelroNex.ProxyEngine;
import WelroNex.AuthException;
import WelroNex.CoreEventSink;
import WelroNex.LicenseManager;
import WelroNex.LicenseBase;

import java.beans.Beans;
import java.io.Serializable;
import java.util.TooManyListenersException;

public class Websocketproxy implements CoreEventSink, Serializable {
  private transient String sessionKey = null;
  /**
   * Backs every property and action; dispose tests it for null before disposing it.
   */
  private ProxyEngine engine = null;
  /**
   * Handed to the engine together with this sink at construction, so both sides hold the same
   * object; an empty array, so that it is serialized with the bean.
   */
  private Object lock = null;
  /**
   * The single listener slot, transient so a deserialized bean starts with no listener; every fire
   * method does nothing while it is null.
   */
  private transient WebsocketproxyEventListener listener = null;
  /**
   * The key handed to checkRuntimeKey. It comes from the constructor argument or
   * setRuntimeLicense, or getRuntimeLicense fills it from the machine key when it is null or
   * empty.
   */
  private String runtimeLicense = null;
  /**
   * Becomes true only after checkRuntimeKey returns without throwing, so a failed check is tried
   * again on the next licensed call; unlike the listener it is serialized with the bean.
   */
  private boolean runtimeChecked = false;

  /**
   * setAbout discards its argument; it exists so that WebsocketproxyBeanInfo can describe About as
   * a read/write property with its own editor.
   */
  public String getAbout() { return AboutPropertyEditor.getAboutText(); } public void setAbout(String s) { }

  /**
   * Same as passing a null key, so the key can come later from setRuntimeLicense or be filled from
   * the machine key by getRuntimeLicense.
   */
  public Websocketproxy() { this(null); }

  /**
   * Stores the key without checking it, then builds the engine with this object as its event sink,
   * so engine events come back through the fire methods below.
   */
  public Websocketproxy(String licenseKey) {
    runtimeLicense = licenseKey;
    try {
      lock = new Object[0];
      engine = new ProxyEngine(this, lock);
      // defaults are applied while the engine is flagged as initializing
      engine.initializing = true;
      // GUI availability is passed on only when the engine says it supports a GUI mode; the value
      // comes from java.beans.Beans for the current environment.
      if (engine.isGuiModeSupported()) engine.setGuiAvailable(Beans.isGuiAvailable());
      // Starting values are an empty forward host, forward port 0, a timeout of 60, local port 0
      // and no client certificate request. An AuthException from any of these is swallowed, and
      // the setters after it are skipped.
      engine.setDefaultForwardHost("");
      engine.setDefaultForwardPort(0);
      engine.setDefaultTimeout(60);
      engine.setLocalPort(0);
      engine.setSSLAuthenticateClients(false);
    } catch (AuthException ae) {}
    // Set outside the try, so the flag is cleared even when one of the default setters threw.
    engine.initializing = false;
  }

  /**
   * Getters read straight from the engine, with no exception translation and no license check.
   */
  public int getConnectionBacklog() {
    return engine.getConnectionBacklog();
  }
  /**
   * Each setter passes the value to the engine unchanged and rethrows an AuthException as a
   * SelbeTixException built from it; setters never run the runtime license check.
   */
  public void setConnectionBacklog(int connectionBacklog) throws SelbeTixException {
    try {
      engine.setConnectionBacklog(connectionBacklog);
    } catch (AuthException ae) {
      throw new SelbeTixException(ae);
    }
  }

  /**
   * Builds a new WebSocketProxyConnectionMap around the engine's connections on every call, so two
   * calls return two distinct wrapper objects.
   */
  public WebSocketProxyConnectionMap getConnections() {
    return new WebSocketProxyConnectionMap(engine.getConnections(), true);
  }

  public String getDefaultForwardHost() {
    return engine.getDefaultForwardHost();
  }
  public void setDefaultForwardHost(String defaultForwardHost) throws SelbeTixException {
    try {
      engine.setDefaultForwardHost(defaultForwardHost);
    } catch (AuthException ae) {
      throw new SelbeTixException(ae);
    }
  }

  public int getDefaultForwardPort() {
    return engine.getDefaultForwardPort();
  }
  public void setDefaultForwardPort(int defaultForwardPort) throws SelbeTixException {
    try {
      engine.setDefaultForwardPort(defaultForwardPort);
    } catch (AuthException ae) {
      throw new SelbeTixException(ae);
    }
  }

  public int getDefaultTimeout() {
    return engine.getDefaultTimeout();
  }
  public void setDefaultTimeout(int defaultTimeout) throws SelbeTixException {
    try {
      engine.setDefaultTimeout(defaultTimeout);
    } catch (AuthException ae) {
      throw new SelbeTixException(ae);
    }
  }

  /**
   * Wraps the engine's CoreFirewall in a fresh Firewall on each call; a null core firewall gives
   * null rather than an empty wrapper.
   */
  public Firewall getFirewall() {
    CoreFirewall libFirewall = engine.getFirewall();
    return libFirewall != null ? new Firewall(libFirewall) : null;
  }
  /**
   * Null clears the engine's firewall; otherwise the engine is given the Firewall's core object,
   * not the wrapper.
   */
  public void setFirewall(Firewall firewall) throws SelbeTixException {
    try {
      engine.setFirewall(firewall != null ? firewall.getCoreFirewall() : null);
    } catch (AuthException ae) {
      throw new SelbeTixException(ae);
    }
  }

  public boolean isListening() {
    return engine.isListening();
  }
  public void setListening(boolean listening) throws SelbeTixException {
    try {
      engine.setListening(listening);
    } catch (AuthException ae) {
      throw new SelbeTixException(ae);
    }
  }

  public String getLocalHost() {
    return engine.getLocalHost();
  }
  public void setLocalHost(String localHost) throws SelbeTixException {
    try {
      engine.setLocalHost(localHost);
    } catch (AuthException ae) {
      throw new SelbeTixException(ae);
    }
  }

  public int getLocalPort() {
    return engine.getLocalPort();
  }
  public void setLocalPort(int localPort) throws SelbeTixException {
    try {
      engine.setLocalPort(localPort);
    } catch (AuthException ae) {
      throw new SelbeTixException(ae);
    }
  }

  public boolean isSSLAuthenticateClients() {
    return engine.isSSLAuthenticateClients();
  }
  public void setSSLAuthenticateClients(boolean SSLAuthenticateClients) throws SelbeTixException {
    try {
      engine.setSSLAuthenticateClients(SSLAuthenticateClients);
    } catch (AuthException ae) {
      throw new SelbeTixException(ae);
    }
  }

  /**
   * Same wrapping as getFirewall: a new Certificate around the core certificate on each call, or
   * null when the engine has none.
   */
  public Certificate getSSLCert() {
    CoreCertificate libCert = engine.getSSLCert();
    return libCert != null ? new Certificate(libCert) : null;
  }
  /**
   * Null clears the engine's certificate; otherwise only the core certificate is passed on.
   */
  public void setSSLCert(Certificate SSLCert) throws SelbeTixException {
    try {
      engine.setSSLCert(SSLCert != null ? SSLCert.getCoreCertificate() : null);
    } catch (AuthException ae) {
      throw new SelbeTixException(ae);
    }
  }

  public boolean isUseSSL() {
    return engine.isUseSSL();
  }
  public void setUseSSL(boolean useSSL) throws SelbeTixException {
    try {
      engine.setUseSSL(useSSL);
    } catch (AuthException ae) {
      throw new SelbeTixException(ae);
    }
  }

  /**
   * When no key is stored (null or empty), the machine key is requested from LicenseManager and
   * stored. Any exception is ignored, and a null that remains is returned as an empty string, so
   * callers never get null.
   */
  public String getRuntimeLicense() {
    if (runtimeLicense == null || runtimeLicense.length() <= 0) {
        try {
            runtimeLicense = LicenseManager.checkMachineKey(30, Websocketproxy.class, new int[1]);
        } catch (Exception e) {}
    }
    return runtimeLicense == null ? "" : runtimeLicense;
  }
  /**
   * Null or empty input keeps the stored key. For "-", the first test stores "-" because its
   * length is 1, and the second test then sets the field to null, so the next getRuntimeLicense
   * falls back to the machine key.
   */
  public void setRuntimeLicense(String runtimeLicense) {
    if (runtimeLicense != null && runtimeLicense.length() > 0) this.runtimeLicense = runtimeLicense;
    // "-" clears the stored license
    if ("-".equals(runtimeLicense)) this.runtimeLicense = null;
  }

  /**
   * After the license check, "NodeID" in any letter case (for example "nodeid") is answered by
   * LicenseBase without asking the engine; every other id goes to engine.config.
   */
  public String config(String propId) throws SelbeTixException {
    try {
      // The same once-only check guards disconnect, doEvents and shutdown. If checkRuntimeKey
      // throws, the flag stays false and the AuthException reaches the caller as a
      // SelbeTixException.
      if (!runtimeChecked) {
        LicenseManager.checkRuntimeKey(30, Websocketproxy.class, runtimeLicense);
        runtimeChecked = true;
      }
      if ("NodeID".equalsIgnoreCase(propId)) return LicenseBase.LIC_GETNODEID();
      return engine.config(propId);
    } catch (AuthException ae) {
      throw new SelbeTixException(ae);
    }
  }

  /**
   * The connection id is passed to the engine as given, after the license check.
   */
  public void disconnect(String connectionId) throws SelbeTixException {
    try {
      if (!runtimeChecked) {
        LicenseManager.checkRuntimeKey(30, Websocketproxy.class, runtimeLicense);
        runtimeChecked = true;
      }
      engine.disconnect( connectionId);
    } catch (AuthException ae) {
      throw new SelbeTixException(ae);
    }
  }

  public void doEvents() throws SelbeTixException {
    try {
      if (!runtimeChecked) {
        LicenseManager.checkRuntimeKey(30, Websocketproxy.class, runtimeLicense);
        runtimeChecked = true;
      }
      engine.doEvents();
    } catch (AuthException ae) {
      throw new SelbeTixException(ae);
    }
  }

  public void shutdown() throws SelbeTixException {
    try {
      if (!runtimeChecked) {
        LicenseManager.checkRuntimeKey(30, Websocketproxy.class, runtimeLicense);
        runtimeChecked = true;
      }
      engine.shutdown();
    } catch (AuthException ae) {
      throw new SelbeTixException(ae);
    }
  }

  /**
   * Runs no license check, so it works on a bean that was never licensed; the null test covers an
   * engine that was never created.
   */
  public void dispose() throws SelbeTixException {
    try {
      if (engine != null) engine.dispose();
    } catch (AuthException ae) {
      throw new SelbeTixException(ae);
    }
  }

  /**
   * super.finalize sits in the finally block, so it runs even when dispose throws.
   */
  @Override
  protected void finalize() throws Throwable {
    try {
      dispose();
    } finally {
      super.finalize();
    }
  }

  /**
   * Sink callback that does nothing without a listener. A Throwable from the handler is wrapped in
   * an AuthException built with code -1 and an "External application error" message, sent to the
   * listener's error handler, then reported to the engine. The other fire methods follow the same
   * pattern.
   */
  public void fireConnected(String connectionId) {
    if (listener != null) {
      WebsocketproxyConnectedEvent e = new WebsocketproxyConnectedEvent(this);
      e.connectionId = connectionId;
      try { listener.connected(e); }
      catch (Throwable t) {
        AuthException ae = new AuthException(t, -1, "External application error: " + t.getMessage());
        WebsocketproxyErrorEvent err = new WebsocketproxyErrorEvent(this);
        err.errorCode = ae.getCode();
        err.description = ae.getMessage();
        listener.error(err);
        engine.reportEventError(ae);
      }
    }
  }

  /**
   * accept is a one-element in/out array. Its current value seeds e.accept, and whatever the
   * handler leaves there is written back, even if the handler threw. With no listener the array is
   * left alone, so the engine's own value stands.
   */
  public void fireConnectionRequest(String address, int port, boolean[] accept) {
    if (listener != null) {
      WebsocketproxyConnectionRequestEvent e = new WebsocketproxyConnectionRequestEvent(this);
      e.address = address;
      e.port = port;
      e.accept = accept[0];
      try { listener.connectionRequest(e); }
      catch (Throwable t) {
        AuthException ae = new AuthException(t, -1, "External application error: " + t.getMessage());
        WebsocketproxyErrorEvent err = new WebsocketproxyErrorEvent(this);
        err.errorCode = ae.getCode();
        err.description = ae.getMessage();
        listener.error(err);
        engine.reportEventError(ae);
      }
      accept[0] = e.accept;
    }
  }

  /**
   * The event gets the caller's byte array itself, not a copy, so the handler sees the engine's
   * buffer; direction is forwarded as given.
   */
  public void fireDataIn(String connectionId, byte[] text, int direction) {
    if (listener != null) {
      WebsocketproxyDataInEvent e = new WebsocketproxyDataInEvent(this);
      e.connectionId = connectionId;
      e.text = text;
      e.direction = direction;
      try { listener.dataIn(e); }
      catch (Throwable t) {
        AuthException ae = new AuthException(t, -1, "External application error: " + t.getMessage());
        WebsocketproxyErrorEvent err = new WebsocketproxyErrorEvent(this);
        err.errorCode = ae.getCode();
        err.description = ae.getMessage();
        listener.error(err);
        engine.reportEventError(ae);
      }
    }
  }

  /**
   * Status code and description flow only to the handler; nothing is written back.
   */
  public void fireDisconnected(String connectionId, int statusCode, String description) {
    if (listener != null) {
      WebsocketproxyDisconnectedEvent e = new WebsocketproxyDisconnectedEvent(this);
      e.connectionId = connectionId;
      e.statusCode = statusCode;
      e.description = description;
      try { listener.disconnected(e); }
      catch (Throwable t) {
        AuthException ae = new AuthException(t, -1, "External application error: " + t.getMessage());
        WebsocketproxyErrorEvent err = new WebsocketproxyErrorEvent(this);
        err.errorCode = ae.getCode();
        err.description = ae.getMessage();
        listener.error(err);
        engine.reportEventError(ae);
      }
    }
  }

  /**
   * If the error handler itself throws, the failure goes only to the engine; sending it to
   * listener.error would call the same failing handler again. The connectionId set here is left
   * null in the error events built by the other fire methods.
   */
  public void fireError(String connectionId, int errorCode, String description) {
    if (listener != null) {
      WebsocketproxyErrorEvent e = new WebsocketproxyErrorEvent(this);
      e.connectionId = connectionId;
      e.errorCode = errorCode;
      e.description = description;
      try { listener.error(e); }
      catch (Throwable t) {
        AuthException ae = new AuthException(t, -1, "External application error: " + t.getMessage());
        engine.reportEventError(ae);
      }
    }
  }

  /**
   * accept[0] is copied in and back as in fireConnectionRequest; the encoded certificate bytes and
   * the subject, issuer and status strings go one way only.
   */
  public void fireSSLClientAuthentication(String connectionId, byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
    if (listener != null) {
      WebsocketproxySSLClientAuthenticationEvent e = new WebsocketproxySSLClientAuthenticationEvent(this);
      e.connectionId = connectionId;
      e.certEncoded = certEncoded;
      e.certSubject = certSubject;
      e.certIssuer = certIssuer;
      e.status = status;
      e.accept = accept[0];
      try { listener.SSLClientAuthentication(e); }
      catch (Throwable t) {
        AuthException ae = new AuthException(t, -1, "External application error: " + t.getMessage());
        WebsocketproxyErrorEvent err = new WebsocketproxyErrorEvent(this);
        err.errorCode = ae.getCode();
        err.description = ae.getMessage();
        listener.error(err);
        engine.reportEventError(ae);
      }
      accept[0] = e.accept;
    }
  }

  /**
   * A one-way notification: the handler gets the connection id and message, and nothing is read
   * back.
   */
  public void fireSSLStatus(String connectionId, String message) {
    if (listener != null) {
      WebsocketproxySSLStatusEvent e = new WebsocketproxySSLStatusEvent(this);
      e.connectionId = connectionId;
      e.message = message;
      try { listener.SSLStatus(e); }
      catch (Throwable t) {
        AuthException ae = new AuthException(t, -1, "External application error: " + t.getMessage());
        WebsocketproxyErrorEvent err = new WebsocketproxyErrorEvent(this);
        err.errorCode = ae.getCode();
        err.description = ae.getMessage();
        listener.error(err);
        engine.reportEventError(ae);
      }
    }
  }

  /**
   * Five parameters are single-element in/out arrays: subProtocols, statusCode, responseHeaders,
   * forwardHost and forwardPort are copied into the event and written back after the handler.
   * requestURI, the host and origin headers, extensions and requestHeaders go one way. For
   * example, a handler that sets forwardHost to "backend" and forwardPort to 8080 leaves
   * forwardHost[0] == "backend" and forwardPort[0] == 8080 for the caller.
   */
  public void fireWebSocketOpenRequest(String connectionId, String requestURI, String hostHeader, String originHeader, String[] subProtocols, String extensions, String requestHeaders, int[] statusCode, String[] responseHeaders, String[] forwardHost, int[] forwardPort) {
    if (listener != null) {
      WebsocketproxyWebSocketOpenRequestEvent e = new WebsocketproxyWebSocketOpenRequestEvent(this);
      e.connectionId = connectionId;
      e.requestURI = requestURI;
      e.hostHeader = hostHeader;
      e.originHeader = originHeader;
      e.subProtocols = subProtocols[0];
      e.extensions = extensions;
      e.requestHeaders = requestHeaders;
      e.statusCode = statusCode[0];
      e.responseHeaders = responseHeaders[0];
      e.forwardHost = forwardHost[0];
      e.forwardPort = forwardPort[0];
      try { listener.webSocketOpenRequest(e); }
      catch (Throwable t) {
        AuthException ae = new AuthException(t, -1, "External application error: " + t.getMessage());
        WebsocketproxyErrorEvent err = new WebsocketproxyErrorEvent(this);
        err.errorCode = ae.getCode();
        err.description = ae.getMessage();
        listener.error(err);
        engine.reportEventError(ae);
      }
      subProtocols[0] = e.subProtocols;
      statusCode[0] = e.statusCode;
      responseHeaders[0] = e.responseHeaders;
      forwardHost[0] = e.forwardHost;
      forwardPort[0] = e.forwardPort;
    }
  }

  /**
   * Replaces any earlier listener instead of adding to a list, so only the most recently
   * registered listener receives events.
   */
  public synchronized void addWebsocketproxyEventListener(WebsocketproxyEventListener l) throws TooManyListenersException {
    listener = l;
  }

  public synchronized void removeWebsocketproxyEventListener(WebsocketproxyEventListener l) {
    listener = null;
  }

}
