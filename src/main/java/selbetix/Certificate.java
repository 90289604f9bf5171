package selbetix;

import WelroNex.AuthException;
import WelroNex.CoreCertificate;

/**
 * A certificate with its private key, for SSLCert.
 */
public class Certificate {
  private final CoreCertificate coreCertificate;

  public Certificate(CoreCertificate coreCertificate) {
    this.coreCertificate = coreCertificate;
  }

  /**
   * Loads the first private-key entry of a PKCS12 or JKS key store file.
   */
  public Certificate(String keyStoreFile, String password) throws SelbeTixException {
    try {
      this.coreCertificate = new CoreCertificate(keyStoreFile, password);
    } catch (AuthException ae) {
      throw new SelbeTixException(ae);
    }
  }

  public CoreCertificate getCoreCertificate() {
    return coreCertificate;
  }
}
