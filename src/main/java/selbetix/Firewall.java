/*
 * Wraps the CoreFirewall given at construction in a final field and hands it back unchanged
 * through getCoreFirewall.
 */
package selbetix;

import WelroNex.CoreFirewall;

public class Firewall {
  private final CoreFirewall coreFirewall;

  public Firewall(CoreFirewall coreFirewall) {
    this.coreFirewall = coreFirewall;
  }

  public CoreFirewall getCoreFirewall() {
    return coreFirewall;
  }
}
