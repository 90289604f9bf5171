/*
 * Property editor whose text gives the bean's about line and then the licence state that a
 * subclass reports through validateMachineKey.
 */
package selbetix;

import java.beans.PropertyEditorSupport;

/**
 * Shows the component's name and version with the state of its licence.
 */
public abstract class AboutPropertyEditor extends PropertyEditorSupport {
  public static String getAboutText() {
    return "Websocketproxy bean, version 1.0";
  }

  protected abstract void validateMachineKey(int[] platforms, String[] errstrs);

  public String getAsText() {
    int[] code = new int[1];
    String[] key = new String[1];
    validateMachineKey(code, key);
    if (code[0] == 0) return getAboutText() + ". Machine key: " + key[0];
    // A non-zero code is shown as a letter: code 1 gives 'B' and code 2 gives 'C'.
    return getAboutText() + ". No valid license found [code: " + (char) (65 + code[0]) + "].";
  }
}
