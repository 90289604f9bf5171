/*
 * Tests KerberosTokenBase.getKerberosToken against an embedded Kerby KDC that is started once for
 * the class. A client principal and an HTTP service principal are created, and the service key is
 * exported to a keytab. From that key the Exchange subclass logs in as the service and acts as the
 * GSS acceptor for each token the initiator sends. The tests check that the context is
 * established, the peer name and MIC arrive, the password is masked in the log, failures raise
 * AuthException and automatic realm and KDC settings leave no system properties behind.
 */
package WelroNex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KerberosTokenBaseTest {
  static final String REALM = "EXAMPLE.COM";
  /**
   * refreshKrb5Config makes Krb5LoginModule reread the Kerberos configuration, and
   * useTicketCache=false keeps it from using a cached ticket instead of the given password.
   */
  static final String OPTIONS = "refreshKrb5Config=true; useTicketCache=false";
  /**
   * Shared by all tests: created and started in startKdc, stopped in stopKdc.
   */
  static SimpleKdcServer kdc;
  /** The JDK takes the KDC system property as a ':'-separated host list, so the KDC serves port 88. */
  static final int port = 88;
  /**
   * Holds the service principal's key, which Exchange.login reads.
   */
  static File keytab;

  @BeforeAll
  static void startKdc() throws Exception {
    File dir = Files.createTempDirectory("kdc").toFile();
    kdc = new SimpleKdcServer();
    kdc.setWorkDir(dir);
    kdc.setKdcHost("localhost");
    kdc.setKdcRealm(REALM);
    // TCP and UDP share the fixed port, which must be free; a port below 1024 usually needs
    // elevated rights on Unix-like systems.
    kdc.setKdcTcpPort(port);
    kdc.setKdcUdpPort(port);
    // init sets the server up before start, and principals are added only once it is running.
    kdc.init();
    kdc.start();
    kdc.createPrincipal("alice@" + REALM, "secret");
    kdc.createPrincipal("HTTP/localhost@" + REALM, "service-secret");
    keytab = new File(dir, "http.keytab");
    // Only the service principal goes into the keytab; alice authenticates by password.
    kdc.exportPrincipal("HTTP/localhost@" + REALM, keytab);
    // Drops any krb5.conf path set on the JVM, so the tests name no external configuration file.
    System.clearProperty("java.security.krb5.conf");
  }

  @AfterAll
  static void stopKdc() throws Exception {
    kdc.stop();
  }

  /** Answers the initiator's tokens with an acceptor context built from the service's key. */
  static class Exchange extends KerberosTokenBase {
    final StringBuilder log = new StringBuilder();
    GSSContext acceptor;
    String sourceName;
    boolean micVerified;

    public byte[] nextToken(byte[] token) {
      // A null token gets a null reply, without logging in.
      if (token == null) return null;
      try {
        // The service logs in again for each token, while the acceptor context carries over
        // between calls in the acceptor field.
        Subject service = login();
        return Subject.doAs(service, (PrivilegedExceptionAction<byte[]>) () -> {
          // A null credential makes GSS use the default acceptor credentials, which here are the
          // service key in the Subject passed to doAs.
          if (acceptor == null) acceptor = GSSManager.getInstance().createContext((GSSCredential) null);
          // Returns the next token for the initiator, or null when the acceptor has none to send.
          return acceptor.acceptSecContext(token, 0, token.length);
        });
      } catch (Exception e) {
        // Wrapped as unchecked because nextToken declares no checked exception.
        throw new IllegalStateException(e);
      }
    }

    Subject login() throws Exception {
      Map<String, String> options = new HashMap<>();
      // storeKey keeps the key in the Subject so the acceptor can decrypt tickets,
      // isInitiator=false skips fetching a ticket-granting ticket for the service, and doNotPrompt
      // makes a missing key fail rather than ask for input.
      options.put("useKeyTab", "true");
      options.put("keyTab", keytab.getPath());
      options.put("principal", "HTTP/localhost@" + REALM);
      options.put("storeKey", "true");
      options.put("isInitiator", "false");
      options.put("doNotPrompt", "true");
      // The Configuration is supplied inline, so the login name "service" needs no entry in any
      // JAAS file.
      LoginContext lc = new LoginContext("service", new Subject(), null, new Configuration() {
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
          return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
              AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
        }
      });
      lc.login();
      return lc.getSubject();
    }

    public byte[] getMessage() {
      // The bytes that setMic checks the received MIC against.
      return "message".getBytes();
    }

    public void setMic(byte[] mic) {
      try {
        // verifyMIC throws when the MIC does not match the message, so micVerified becomes true
        // only after a passing check.
        acceptor.verifyMIC(mic, 0, mic.length, getMessage(), 0, getMessage().length, new MessageProp(0, false));
        micVerified = true;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }

    public void onSourceName(String sourceName) {
      this.sourceName = sourceName;
    }

    public void log(String message) {
      // Each message ends with a newline, so the tests can match whole entries such as "KDC:
      // localhost\n".
      log.append(message).append('\n');
    }
  }

  @Test
  void exchangesTokensWithTheKdc() {
    Exchange ex = new Exchange();
    // The realm and KDC host are passed here with the last flag false; the third test passes nulls
    // and true instead.
    KerberosTokenBase.getKerberosToken(ex, "alice", null, "secret", "HTTP/localhost", OPTIONS, REALM, "localhost", false);
    assertTrue(ex.acceptor.isEstablished());
    assertEquals("alice@" + REALM, ex.sourceName);
    assertTrue(ex.micVerified);
    // The password must show up masked in the log and never in clear text.
    assertTrue(ex.log.toString().contains("password=\"***\""), ex.log.toString());
    assertFalse(ex.log.toString().contains("secret\""));
  }

  @Test
  void wrongPasswordOrUnknownServiceFails() {
    Exchange ex = new Exchange();
    // A wrong password makes the KDC reject alice's login.
    assertThrows(AuthException.class, () -> KerberosTokenBase.getKerberosToken(ex, "alice", null, "wrong", "HTTP/localhost",
        OPTIONS, REALM, "localhost", false));
    assertTrue(ex.log.toString().contains("ERROR:"), ex.log.toString());
    Exchange unknown = new Exchange();
    // HTTP/nowhere has no principal in the KDC, so no service ticket can be issued for it.
    assertThrows(AuthException.class, () -> KerberosTokenBase.getKerberosToken(unknown, "alice", null, "secret", "HTTP/nowhere",
        OPTIONS, REALM, "localhost", false));
    assertTrue(unknown.log.toString().contains("ERROR:"), unknown.log.toString());
  }

  @Test
  void autoSetDerivesRealmAndKdcAndRestoresThem() throws Exception {
    // The old krb5.conf property is kept so it can be restored; once it is cleared, the realm and
    // KDC must come from the principal name.
    String conf = System.clearProperty("java.security.krb5.conf");
    // A JDK-internal call that makes the JDK reload its Kerberos settings now that the property is
    // gone.
    sun.security.krb5.Config.refresh();
    Exchange ex = new Exchange();
    KerberosTokenBase.getKerberosToken(ex, "alice@" + REALM, null, "secret", "HTTP/localhost", OPTIONS, null, null, true);
    assertTrue(ex.micVerified);
    assertTrue(ex.log.toString().contains("Realm: " + REALM), ex.log.toString());
    assertTrue(ex.log.toString().contains("KDC: localhost\n"), ex.log.toString());
    // Both properties must be unset afterwards, so the temporary settings do not leak into later
    // tests.
    assertNull(System.getProperty("java.security.krb5.realm"));
    assertNull(System.getProperty("java.security.krb5.kdc"));
    if (conf != null) System.setProperty("java.security.krb5.conf", conf);
  }
}
