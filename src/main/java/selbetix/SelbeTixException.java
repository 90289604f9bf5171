package selbetix;

import WelroNex.AuthException;

/**
 * The checked exception of the bean, keeping the message and code of the engine's error.
 */
public class SelbeTixException extends Exception {
  private final int code;

  public SelbeTixException(AuthException e) {
    super(e.getMessage(), e);
    this.code = e.getCode();
  }

  public int getCode() {
    return code;
  }
}
