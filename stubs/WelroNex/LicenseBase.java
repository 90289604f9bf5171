/*
 * STAND-IN: the licence verification core of the component cannot be had here. This class has
 * only the members LicenseManager calls, and every verification in it refuses, for any key and
 * any licence file. It decodes nothing and makes no key.
 */
package WelroNex;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class LicenseBase {
  static final int REFUSED = 5;

  static void decodeBuffer(byte[] buffer, byte a, byte b) {
  }

  static void decodeLicense(byte[] license, int offset) {
  }

  static int LIC_VERIFY_RTKEY(byte[] key, byte[] internalKey, int mode) {
    return REFUSED;
  }

  static int LIC_CHECK_RTKEY_VERSION(byte[] key, char version) {
    return REFUSED;
  }

  static int LIC_VERISIG(byte[] license, byte[] nodeId, byte[] signature, byte[] internalKey) {
    return REFUSED;
  }

  static int LIC_CHECK_DTKEY_VERSION(byte[] license, char version) {
    return REFUSED;
  }

  static int LIC_CHECK_EXPIRATION(byte[] license) {
    return REFUSED;
  }

  static boolean LIC_CLASS_VALID(byte licenseClass) {
    return false;
  }

  static boolean LIC_CLASS_NOACTIVATION(byte licenseClass) {
    return false;
  }

  static boolean LIC_CLASS_SINGLECONTROL(byte licenseClass) {
    return false;
  }

  static boolean LIC_CLASS_EXPIRING(byte licenseClass) {
    return false;
  }

  static boolean LIC_CLASS_EMBEDDABLE(byte licenseClass) {
    return false;
  }

  static int LIC_DAYS_TO_EXPIRATION(byte[] license) {
    return 0;
  }

  static void LIC_MAKE_RTKEY(byte[] out, byte[] machineKey, byte[] internalKey) {
  }

  static byte[] getBytes(String s) {
    return s.getBytes(StandardCharsets.ISO_8859_1);
  }

  static String getString(byte[] b, int offset, int length) {
    return new String(b, offset, Math.min(length, b.length - offset), StandardCharsets.ISO_8859_1);
  }

  /**
   * An id of this machine: the first 16 hex digits of the SHA-256 of its host name.
   */
  public static String LIC_GETNODEID() {
    try {
      byte[] d = MessageDigest.getInstance("SHA-256").digest(getBytes(InetAddress.getLocalHost().getHostName()));
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < 8; i++) sb.append(String.format("%02X", d[i]));
      return sb.toString();
    } catch (Exception e) {
      return "UNKNOWNHOST";
    }
  }
}
