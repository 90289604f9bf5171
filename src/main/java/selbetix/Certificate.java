package selbetix;

import WelroNex.CoreCertificate;

public class Certificate {
  private final CoreCertificate coreCertificate;

  public Certificate(CoreCertificate coreCertificate) {
    this.coreCertificate = coreCertificate;
  }

  public CoreCertificate getCoreCertificate() {
    return coreCertificate;
  }
}
