package WelroNex;

/**
 * Thrown by the setters of the connection objects.
 */
public class eu extends AuthException {
  public eu(int code, String message) {
    super(null, code, message);
  }
}
