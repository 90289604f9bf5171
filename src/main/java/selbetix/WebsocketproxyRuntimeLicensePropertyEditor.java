/*
 * Shows the machine key as the property text: each getAsText asks LicenseManager for it, and on
 * failure the previous value is shown.
 */
package selbetix;

import WelroNex.StringPropertyEditor;
import WelroNex.LicenseManager;

public class WebsocketproxyRuntimeLicensePropertyEditor extends StringPropertyEditor {
  public String getAsText() {
    try {
        setValue(LicenseManager.checkMachineKey(30, Websocketproxy.class, new int[1]));
    } catch (Exception ex) {}
    return super.getAsText();
  }
}
