package WelroNex;

import java.beans.PropertyEditorSupport;

/**
 * Property editor for a String value.
 */
public class StringPropertyEditor extends PropertyEditorSupport {
  public void setAsText(String text) {
    setValue(text);
  }
}
