/*
 * Checks the machine key for the About property editor, using the same LicenseManager call as
 * Websocketproxy and ignoring any exception it raises.
 */
package selbetix;

import WelroNex.LicenseManager;

public class WebsocketproxyAboutPropertyEditor extends AboutPropertyEditor {
  @Override
  protected void validateMachineKey(int[] platforms, String[] errstrs) {
    try {
      LicenseManager.checkMachineKey(30, Websocketproxy.class, platforms, errstrs, false);
    } catch (Exception ex) {}
  }
}
