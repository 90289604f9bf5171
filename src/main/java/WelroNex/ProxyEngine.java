/*
 * Runs the proxy's server side. setListening binds a ServerSocket and starts a daemon accept loop
 * that asks the sink, through ConnectionRequest, whether to keep each socket. A kept socket
 * becomes a ds with the next numeric id, goes into connections, and runs on its own daemon thread
 * after Connected fires. Every event passes through fire, which calls the sink while holding the
 * caller's lock and then rethrows any AuthException that the sink reported through
 * reportEventError on that same thread. A connection leaves the map only through closed, which
 * dp.close calls once. The settings are plain fields, read when listening starts or when a
 * connection is made.
 */
package WelroNex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The WebSocket proxy: accepts WebSocket clients on LocalPort, forwards each connection's data
 * to a TCP host and back, and reports what happens to its CoreEventSink. Events are fired on the
 * engine's own threads, one at a time, synchronized on the lock it was given. It is serialized with
 * its bean: the settings are kept, and a copy read back is not listening and has no connections.
 */
public class ProxyEngine implements Serializable {
  /**
   * Codes for AuthException and error events; the WebSocket close codes (1000, 1002, 1006, 1011)
   * are passed to close separately.
   */
  static final int ERR_ARGUMENT = 101, ERR_NOT_CONNECTED = 102, ERR_IO = 103, ERR_CONNECT = 104, ERR_SSL = 105;

  public boolean initializing;
  /**
   * Package-visible so that ds can fire its own events through engine.sink.
   */
  final CoreEventSink sink;
  /**
   * Supplied by the creator; fire holds it around every sink call, so calls from the accept thread
   * and from the connection threads never overlap.
   */
  private final Object lock;
  /**
   * Keyed by connection id. A concurrent map, because the accept thread adds entries, connection
   * threads remove them, and shutdown iterates over it at the same time.
   */
  private transient Map<String, ds> connections = new ConcurrentHashMap<>();
  /**
   * The first connection gets id "1". The counter is not transient, so a copy read back from a
   * stream continues the numbering.
   */
  private final AtomicInteger nextId = new AtomicInteger();
  /** An exception that a listener threw while its event was fired on this thread. */
  private transient ThreadLocal<AuthException> eventError = new ThreadLocal<>();
  /**
   * Non-null exactly while listening; isListening and setListening test it under this object's
   * monitor.
   */
  private transient ServerSocket server;
  private int connectionBacklog = 5;
  private String defaultForwardHost = "";
  private int defaultForwardPort;
  /**
   * Seconds. ds multiplies it by 1000 for the handshake read timeout and the forward connect
   * timeout, where 0 means no limit.
   */
  private int defaultTimeout;
  /**
   * Null or empty binds to the wildcard address, that is, to every local interface.
   */
  private String localHost = "";
  private int localPort;
  private boolean sslAuthenticateClients;
  private CoreCertificate sslCert;
  private boolean useSSL;
  private CoreFirewall firewall;

  public ProxyEngine(CoreEventSink sink, Object lock) {
    this.sink = sink;
    this.lock = lock;
  }

  /**
   * Transient fields come back null after deserialization, so the map and the ThreadLocal are
   * recreated; server stays null, so the copy is not listening.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    connections = new ConcurrentHashMap<>();
    eventError = new ThreadLocal<>();
  }

  public boolean isGuiModeSupported() {
    return false;
  }

  public void setGuiAvailable(boolean guiAvailable) {
  }

  public int getConnectionBacklog() {
    return connectionBacklog;
  }

  public void setConnectionBacklog(int connectionBacklog) {
    this.connectionBacklog = connectionBacklog;
  }

  /**
   * Returns the live map rather than a copy, so entries appear and disappear as connections open
   * and close.
   */
  public Map getConnections() {
    return connections;
  }

  public String getDefaultForwardHost() {
    return defaultForwardHost;
  }

  public void setDefaultForwardHost(String defaultForwardHost) {
    this.defaultForwardHost = defaultForwardHost;
  }

  public int getDefaultForwardPort() {
    return defaultForwardPort;
  }

  public void setDefaultForwardPort(int defaultForwardPort) {
    this.defaultForwardPort = defaultForwardPort;
  }

  public int getDefaultTimeout() {
    return defaultTimeout;
  }

  public void setDefaultTimeout(int defaultTimeout) {
    this.defaultTimeout = defaultTimeout;
  }

  public CoreFirewall getFirewall() {
    return firewall;
  }

  public void setFirewall(CoreFirewall firewall) {
    this.firewall = firewall;
  }

  public synchronized boolean isListening() {
    return server != null;
  }

  public synchronized void setListening(boolean listening) {
    // Asking for the state that is already in effect does nothing, so repeated calls neither
    // rebind nor close twice.
    if (listening == (server != null)) return;
    if (!listening) {
      try {
        // Closing the server socket makes the blocked accept throw, which ends acceptLoop;
        // connections already accepted stay open, and only shutdown closes them.
        server.close();
      } catch (IOException ignored) {
      }
      server = null;
      return;
    }
    // Checked before binding, so a missing certificate never leaves a bound socket behind.
    if (useSSL && sslCert == null) throw new AuthException(ERR_SSL, "UseSSL is set but no SSLCert is given.");
    try {
      // Creating the socket unbound and then binding it is what allows the backlog and the
      // optional local host to be passed together.
      ServerSocket ss = new ServerSocket();
      ss.bind(localHost == null || localHost.length() == 0 ? new InetSocketAddress(localPort)
          : new InetSocketAddress(localHost, localPort), connectionBacklog);
      server = ss;
      // Records the port actually bound, so a LocalPort of 0 reads back as the ephemeral port the
      // system chose.
      localPort = ss.getLocalPort();
      Thread t = new Thread(() -> acceptLoop(ss), "ProxyEngine accept " + localPort);
      // A daemon thread does not keep the JVM alive on its own.
      t.setDaemon(true);
      t.start();
    } catch (IOException ex) {
      throw new AuthException(ex, ERR_IO, "Cannot listen on port " + localPort + ": " + ex.getMessage());
    }
  }

  /**
   * Works on the ss it was given rather than on server, so each loop ends with its own socket.
   */
  private void acceptLoop(ServerSocket ss) {
    while (!ss.isClosed()) {
      Socket socket;
      try {
        socket = ss.accept();
      } catch (IOException ex) {
        return;
      }
      // Accepted by default; the sink may clear the flag, and a listener failure (AuthException)
      // also counts as a refusal.
      boolean[] accept = {true};
      try {
        fire(() -> sink.fireConnectionRequest(socket.getInetAddress().getHostAddress(), socket.getPort(), accept));
      } catch (AuthException ae) {
        accept[0] = false;
      }
      if (!accept[0]) {
        try {
          socket.close();
        } catch (IOException ignored) {
        }
        continue;
      }
      // defaultTimeout is copied when the socket is accepted, so a later change affects only new
      // connections.
      ds connection = new ds(this, String.valueOf(nextId.incrementAndGet()), socket, defaultTimeout);
      connections.put(connection.z(), connection);
      Thread t = new Thread(() -> {
        try {
          fire(() -> sink.fireConnected(connection.z()));
        } catch (AuthException ae) {
          // The connection is dropped with 1011 and never runs. String.valueOf turns a null
          // message into "null" because close needs a non-null reason to encode.
          connection.close(1011, String.valueOf(ae.getMessage()), false);
          return;
        }
        connection.run();
      }, "ProxyEngine connection " + connection.z());
      t.setDaemon(true);
      t.start();
    }
  }

  public String getLocalHost() {
    return localHost;
  }

  public void setLocalHost(String localHost) {
    this.localHost = localHost;
  }

  public int getLocalPort() {
    return localPort;
  }

  public void setLocalPort(int localPort) {
    this.localPort = localPort;
  }

  public boolean isSSLAuthenticateClients() {
    return sslAuthenticateClients;
  }

  public void setSSLAuthenticateClients(boolean sslAuthenticateClients) {
    this.sslAuthenticateClients = sslAuthenticateClients;
  }

  public CoreCertificate getSSLCert() {
    return sslCert;
  }

  public void setSSLCert(CoreCertificate sslCert) {
    this.sslCert = sslCert;
  }

  public boolean isUseSSL() {
    return useSSL;
  }

  public void setUseSSL(boolean useSSL) {
    this.useSSL = useSSL;
  }

  /**
   * The listener threw while handling an event; the operation in progress fails with it.
   */
  public void reportEventError(AuthException ae) {
    // Stored per thread, so fire sees only an error reported on its own thread.
    eventError.set(ae);
  }

  /**
   * Fires one event synchronized on the lock; throws what the listener threw, if it threw.
   */
  void fire(Runnable event) {
    // Clearing first keeps a stale error from an earlier event from being thrown for this one; the
    // error is read and cleared again after the event, and only then rethrown.
    eventError.remove();
    synchronized (lock) {
      event.run();
    }
    AuthException ae = eventError.get();
    eventError.remove();
    if (ae != null) throw ae;
  }

  void fireError(dp connection, int code, String description) {
    // The error event itself goes through fire, so a failing error listener makes this call throw
    // as well.
    fire(() -> sink.fireError(connection.z(), code, description));
  }

  /** A connection has closed: it leaves Connections and Disconnected fires. */
  void closed(dp connection, int code, String reason) {
    // Removed before Disconnected fires, so the listener already finds the id gone from
    // Connections.
    connections.remove(connection.z());
    fire(() -> sink.fireDisconnected(connection.z(), code, reason));
  }

  public void disconnect(String connectionId) {
    ds connection = connections.get(connectionId);
    if (connection == null) throw new AuthException(ERR_ARGUMENT, "Unknown connection id: " + connectionId);
    // Closes with the normal code 1000 and sends a close frame when the handshake has completed;
    // an unknown id throws ERR_ARGUMENT.
    connection.close(1000, "", true);
  }

  public void shutdown() {
    // Listening stops first so that no new connection arrives while the existing ones are closed;
    // removing entries while iterating is allowed by the concurrent map's iterator.
    setListening(false);
    for (ds connection : connections.values()) connection.close(1000, "", true);
  }

  public void dispose() {
    try {
      // An AuthException raised by a listener during shutdown's events is ignored here.
      shutdown();
    } catch (AuthException ignored) {
    }
  }

  public void doEvents() {
    Thread.yield();
  }

  public String config(String name) {
    // Every setting name is rejected.
    throw new AuthException(ERR_ARGUMENT, "Unknown configuration setting: " + name);
  }

  /**
   * Negotiates TLS on the connection's socket with SSLCert's key, asking the client for a
   * certificate when SSLAuthenticateClients is set.
   */
  Socket negotiateSSL(ds connection) throws IOException {
    String id = connection.z();
    // Checks the client's chain against the JVM's default trust store and lets the sink confirm or
    // overturn the verdict; a refusal throws CertificateException, which fails the handshake.
    X509TrustManager clientCheck = new X509TrustManager() {
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        String status = "trusted";
        try {
          defaultTrustManager().checkClientTrusted(chain, authType);
        } catch (Exception ex) {
          status = "not trusted: " + ex.getMessage();
        }
        // The flag starts as the trust store's verdict; the sink may flip it either way.
        boolean[] accept = {status.equals("trusted")};
        String s = status;
        // chain[0] is the client's own certificate, whose encoding, subject and issuer are
        // reported.
        byte[] encoded = chain[0].getEncoded();
        fire(() -> sink.fireSSLClientAuthentication(id, encoded,
            chain[0].getSubjectX500Principal().getName(), chain[0].getIssuerX500Principal().getName(), s, accept));
        if (!accept[0]) throw new CertificateException("Client certificate refused.");
      }

      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // The engine acts only as a TLS server, so a server certificate is never checked here.
        throw new CertificateException("Server certificates are not checked here.");
      }

      public X509Certificate[] getAcceptedIssuers() {
        // An empty list means the certificate request names no accepted CAs.
        return new X509Certificate[0];
      }
    };
    SSLSocket socket;
    try {
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(sslCert.keyManagers(), new TrustManager[] {clientCheck}, null);
      Socket plain = connection.socket;
      // Layers TLS over the socket that is already connected; autoClose true means closing the TLS
      // socket also closes the plain one.
      socket = (SSLSocket) context.getSocketFactory().createSocket(plain, plain.getInetAddress().getHostAddress(), plain.getPort(), true);
    } catch (IOException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new IOException(ex);
    }
    socket.setUseClientMode(false);
    // Want rather than need: a client without a certificate still completes the handshake, and
    // checkClientTrusted is not called for it.
    socket.setWantClientAuth(sslAuthenticateClients);
    fire(() -> sink.fireSSLStatus(id, "Negotiating TLS"));
    try {
      // The handshake calls clientCheck on this thread, so the SSLClientAuthentication event fires
      // from inside startHandshake.
      socket.startHandshake();
    } catch (IOException ex) {
      // The error event fires here; ds.run fires no second error for an IOException and only
      // closes with 1006.
      fireError(connection, ERR_SSL, "TLS negotiation failed: " + ex.getMessage());
      throw ex;
    }
    SSLSession session = socket.getSession();
    fire(() -> sink.fireSSLStatus(id, "Negotiated " + session.getProtocol() + " with " + session.getCipherSuite()));
    return socket;
  }

  private static X509TrustManager defaultTrustManager() throws Exception {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // A null KeyStore initializes the factory from the JVM's default trust store; the code takes
    // its first trust manager as the X.509 one.
    factory.init((KeyStore) null);
    return (X509TrustManager) factory.getTrustManagers()[0];
  }
}
