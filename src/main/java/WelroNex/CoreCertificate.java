/*
 * Loads a key store file by trying PKCS12 first and then JKS, and keeps the private key and
 * certificate chain of the first alias that holds a key. Every failure, including a store without
 * a key, surfaces as an AuthException with ERR_SSL. keyManagers rebuilds an in-memory PKCS12 store
 * holding only that entry, so that a KeyManagerFactory can hand the key to a TLS context.
 */
package WelroNex;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/**
 * A certificate with its private key: the first private-key entry of a key store (PKCS12 or
 * JKS).
 */
public class CoreCertificate implements java.io.Serializable {
  private final PrivateKey key;
  private final Certificate[] chain;

  public CoreCertificate(String keyStoreFile, String password) {
    try {
      KeyStore store = null;
      // Each type reopens the file because a failed load has consumed the stream; a PKCS12
      // IOException is swallowed so JKS can be tried, and JKS's IOException is rethrown and then
      // wrapped below.
      for (String type : new String[] {"PKCS12", "JKS"}) {
        try (InputStream in = new FileInputStream(keyStoreFile)) {
          store = KeyStore.getInstance(type);
          store.load(in, password.toCharArray());
          break;
        } catch (java.io.IOException ex) {
          if (type.equals("JKS")) throw ex;
        }
      }
      // Aliases are visited in the store's enumeration order, and the first key entry wins.
      for (String alias : Collections.list(store.aliases())) {
        if (store.isKeyEntry(alias)) {
          key = (PrivateKey) store.getKey(alias, password.toCharArray());
          chain = store.getCertificateChain(alias);
          return;
        }
      }
      throw new AuthException(ProxyEngine.ERR_SSL, "No private key in " + keyStoreFile);
    } catch (AuthException ae) {
      throw ae;
    } catch (Exception ex) {
      throw new AuthException(ex, ProxyEngine.ERR_SSL, "Cannot load certificate from " + keyStoreFile + ": " + ex.getMessage());
    }
  }

  KeyManager[] keyManagers() throws Exception {
    // The temporary store exists only in memory, so one empty password serves both setKeyEntry and
    // factory.init, which must match.
    char[] password = new char[0];
    KeyStore store = KeyStore.getInstance("PKCS12");
    // load(null, null) initializes an empty store; setKeyEntry cannot be called on a store that
    // has not been loaded.
    store.load(null, null);
    store.setKeyEntry("key", key, password, chain);
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(store, password);
    return factory.getKeyManagers();
  }
}
