package WelroNex;

/**
 * Unchecked error of the engine and the Kerberos token code, carrying a numeric code.
 */
public class AuthException extends RuntimeException {
  private final int code;

  public AuthException(Throwable cause, int code, String message) {
    super(message, cause);
    this.code = code;
  }

  public AuthException(int code, String message) {
    this(null, code, message);
  }

  public int getCode() {
    return code;
  }
}
