package WelroNex;

import selbetix.CertExtension;
import selbetix.CertExtensionList;
import selbetix.Certificate;
import selbetix.CertificateList;
import selbetix.DefaultCertmgrEventListener;
import selbetix.DefaultWebsocketclientEventListener;
import selbetix.DefaultWebsocketproxyEventListener;
import selbetix.DefaultWebsocketserverEventListener;
import selbetix.Firewall;
import selbetix.FirewallList;
import selbetix.HTTPCookie;
import selbetix.HTTPCookieList;
import selbetix.Header;
import selbetix.HeaderList;
import selbetix.IPWorksWSV16LicenseInstaller;
import selbetix.Proxy;
import selbetix.ProxyList;
import selbetix.WebSocketConnection;
import selbetix.WebSocketConnectionMap;
import selbetix.WebSocketProxyConnection;
import selbetix.WebSocketProxyConnectionMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Checks runtime and machine licenses for the component.
 */
public class LicenseManager extends LicenseBase {



  /**
   * Specifies the major version of the current production release of the component.
   */
  public static final char PROD_VER_MAJ = 'B';

  

  // Fills the buffer with the first internal key, decoding it unless told not to.
  static void fillEncodedValueOne (byte[] buffer) {
    // The one-argument form always decodes.
    fillEncodedValueOne (buffer, 1);
  }
  static void fillEncodedValueOne (byte[] buffer, int doDecodeOnExit) {
    int i = 0;

    // placeholder key bytes
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;

    // Callers that pass 0 receive the bytes undecoded.
    if (doDecodeOnExit != 0)
      decodeBuffer (buffer, (byte) 74, (byte) 86);
  }

  // Fills the buffer with the second internal key, decoding it unless told not to.
  static void fillEncodedValueTwo (byte[] buffer) {
    fillEncodedValueTwo (buffer, 1);
  }
  static void fillEncodedValueTwo (byte[] buffer, int doDecodeOnExit) {
    int i = 0;

    // placeholder key bytes
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;
    buffer[i++] = (byte) 0;

    if (doDecodeOnExit != 0)
      decodeBuffer (buffer, (byte) 74, (byte) 86);
  }

  /**
   * Checks that a valid runtime license for this component exists on the system.
   * 
   * @param mode The license mode.
   * @param obj  The bean class named in error messages, or null.
   * @param key  The runtime license key that has been deployed.
   * @throws RuntimeException Thrown if a valid runtime license does not exist.
   */
  public static void checkRuntimeKey (int mode, Class obj, String key) throws RuntimeException {
    // The key is NUL-terminated before byte conversion, as the byte-based checks expect.
    checkRuntimeKey (mode, obj, (key != null) ? getBytes (key + "\0") : null);
  }

  /**
   * Checks that a valid runtime license for this component exists on the system.
   * 
   * @param mode The license mode.
   * @param obj  The bean class named in error messages, or null.
   * @param key  The runtime license key that has been deployed.
   * @throws RuntimeException Thrown if a valid runtime license does not exist.
   */
  public static void checkRuntimeKey (int mode, Class obj, byte[] key) throws RuntimeException {
    // Falls back to the machine license when the runtime key is not valid.
    int status;

    status = checkRuntimeKeyStatus (mode, obj, key);


    // Any non-zero runtime status falls back to the machine license. A failure there is rethrown
    // as a RuntimeException carrying only its message.
    if (status != 0) {
      try {
          // The returned runtime key is ignored; only whether the machine check throws matters.
          checkMachineKey (mode, obj, new int[]{0});
      }
      catch (Exception e) {
          throw new RuntimeException (e.getMessage ());
      }
    }
  }

  /**
   * Returns the status of a runtime license for this component.
   */
  static int checkRuntimeKeyStatus (int mode, Class obj, String key) {
    return checkRuntimeKeyStatus (mode, obj, (key != null) ? getBytes (key + "\0") : null);
  }

  static int checkRuntimeKeyStatus (int mode, Class obj, byte[] key) {
    // Verifies the runtime key against the internal key and the product version.
    // If the key is valid, the function returns 0.
    int ret;
    byte[] internalKeyTwo;

    // A missing key yields status 18 without any verification.
    if (key == null)
      return 18;

    internalKeyTwo = new byte[17];
    fillEncodedValueTwo (internalKeyTwo);

    ret = LIC_VERIFY_RTKEY (key, internalKeyTwo, mode);
    if (ret == 0) {
      // The version is checked only after the signature is accepted.
      ret = LIC_CHECK_RTKEY_VERSION (key, PROD_VER_MAJ);
    }

    return ret;
  }

  /**
   * Caches the last found license file path. It is reused only while that file still exists.
   */
  static private String licensePath = null;
  static private Reader openLicenseResource () {
      java.lang.ClassLoader cl = (new IPWorksWSV16LicenseInstaller()).getClass().getClassLoader();
      // A null class loader means no license resource can be read.
      if (cl == null) return null;

      java.io.InputStream t = cl.getResourceAsStream ("selbetix.lic");
      if (t == null)
        return null;

      return new InputStreamReader (t);
  }
  static private String findLicenseFile () {
      if (licensePath != null && new File(licensePath).exists()) {
          return licensePath;
      }

      java.lang.Class cls = (new IPWorksWSV16LicenseInstaller()).getClass();

          // The installer class file path as a resource, e.g.
          // "/selbetix/IPWorksWSV16LicenseInstaller.class".
          String temp = "/" + cls.getName().replace ('.', '/') + ".class";

          java.net.URL loc = cls.getResource (temp);    
          if (loc == null) {
              licensePath = null;
              return null;
          }
          String locStrWithPrefix = loc.getFile ();
  
          String locStr = locStrWithPrefix;
          int offset = 0;
          // Skips the "file:" prefix that jar URLs keep in their file part.
          if (locStr.startsWith ("file:"))
              offset = 5;
  
          int endPos;
          String finalStr;
    // Locates the directory holding the jar. "file:/opt/lib/selbetix.jar!/selbetix/X.class" cuts
    // at '!', finds the jar name, then the last '/' before it, giving "/opt/lib".
    endPos = locStr.indexOf ("!");
    if (endPos < 0) endPos = locStr.length ();
    endPos = locStr.lastIndexOf ("selbetix.jar", endPos);
    if (endPos < 0) endPos = locStr.lastIndexOf ("deploy.jar", locStr.length ());
    if (endPos < 0) endPos = locStr.lastIndexOf (temp, locStr.length ());
    if (endPos < 0) endPos = locStr.length ();
    
          endPos = locStr.lastIndexOf ("/", endPos);

    if (endPos < 0) {
              licensePath = null;
              return null;
    }

    finalStr = locStr.substring (offset, endPos);
    String f = finalStr + "/" + "selbetix.lic";
    // URL-decodes the path so escapes such as "%20" become real characters.
    File file = new File (java.net.URLDecoder.decode(f, java.nio.charset.StandardCharsets.UTF_8));
    if (file.exists())
      return licensePath = file.getAbsolutePath ();

    // Look for licenses at ~/.nsoftware/selbetix.lic
    String userHome = System.getProperty ("user.home");
	if (userHome != null) {
		if (!userHome.endsWith (File.separator)) {
			userHome += File.separator;
		}
		f = userHome + ".nsoftware" + File.separator + "selbetix.lic";
		file = new File (java.net.URLDecoder.decode(f, java.nio.charset.StandardCharsets.UTF_8));
		if (file.exists())
			return licensePath = file.getAbsolutePath ();
	}

      licensePath = null;
      return null;
  }

  /**
   * trims specified chars from the begining and end of the string
   */
  private static String trimChars(String source, String chars) {
      // Strips the listed characters at both ends, e.g. "\"RTK\"" becomes "RTK". The same instance
      // is returned when nothing is trimmed.
      char[] array = source.toCharArray();
      int start = 0;
      int end = array.length;
      while (start < end && chars.indexOf(array[start]) > -1) {
          start++;
      }
      while (start < end && chars.indexOf(array[end - 1]) > -1) {
          end--;
      }
      return start > 0 || end < array.length ? source.substring(start, end) : source;
  }

  private static int loadLicense (String runtimeKeyMachineKey, byte[] internalKey, int mode, String[] outMachineKey, byte[][] outLicense, String[] outLicenseClassBinary) throws IOException {
    byte[] buffer, buffer2;
    String temp;
    Hashtable licenseData = null;
    String curLine;

    buffer = new byte[] { (byte)42, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0 };


    int mc;
    int i = 0;

    temp = findLicenseFile ();

    Reader reader;

    if (temp == null)
      reader = openLicenseResource ();
    else
      reader = new FileReader (temp);

    // Status 6 means no license file or resource could be opened.
    if (reader == null)
      return 6;

    licenseData = new Hashtable ();

    BufferedReader reader2 = new BufferedReader(reader);
    String defaultName = "\"";

    try {
      // The file holds sections headed "[HKEY_LOCAL_MACHINE\...]", each followed by "name"="value"
      // lines and ended by a blank line. Only the section whose header exactly matches the
      // requested key is kept.
      String s = "[HKEY_LOCAL_MACHINE\\";
      while ((curLine = reader2.readLine()) != null) {
        if (curLine.startsWith (s)) {
          boolean addData = curLine.equals (s + runtimeKeyMachineKey + "]");

          // The inner loop consumes the blank line that ends a section, so the outer loop resumes
          // after it.
          while (((curLine = reader2.readLine()) != null) && (curLine.length() != 0)) {
            int pos = curLine.indexOf ("=");
            if (pos < 0)
              continue;

            String attr = curLine.substring (0, pos);
            String value = curLine.substring( pos +1); 

            // remove quotes
            attr = trimChars(attr, defaultName);
            value = trimChars(value, defaultName);

            if (addData)
              licenseData.put (attr, value);

            // The IWJBV value is taken from any section.
            if (attr.equals ("IWJBV")) 
              outLicenseClassBinary[0] = value;
          }
        }
      }
    }
    finally {
      reader2.close ();
    }

    // The "@" entry carries the machine key. Without it, status is 6.
    if (!licenseData.containsKey ("@")) {
      return 6;
    }

    outMachineKey[0] = (String) licenseData.get ("@");
    outLicense[0] = getBytes (outMachineKey[0] + "\0");

    // Decodes in place. A zero first byte afterwards means the data is unusable, giving status 7.
    decodeLicense (outLicense[0], 0);
    if (outLicense[0][0] == 0) {
      return 7;
    }

    // Byte 5 of the decoded license holds its class. An unknown class gives status 10.
    if (!LIC_CLASS_VALID (outLicense[0][5])) {
        return 10;
    }

    // A valid runtime key in the license data is enough.
    //
    // Otherwise the node-specific signature is verified.
    if ((licenseData != null) && licenseData.containsKey ("RTK")) {
      int result = checkRuntimeKeyStatus (mode, null, (String) licenseData.get ("RTK"));
      if (result == 0) {
        return 0;
      }
    }

    String vsKey;
    Object nodeSpecific;

    // Licenses that need no activation look up the "*" entry. The others look up the entry named
    // by the first 8 characters of the node id.
    if (LIC_CLASS_NOACTIVATION (outLicense[0][5])) {
      buffer[0] = 42;
      buffer[1] = 0;
    }
    else { 
      buffer = getBytes (LIC_GETNODEID ());
    }

    nodeSpecific = null;
    try {
      vsKey = getString (buffer, 0, 8);
      if (vsKey.charAt (0) == '*')
        vsKey = "*";

      if (licenseData != null)
        nodeSpecific = licenseData.get (vsKey);

      if (nodeSpecific == null)
        return 8;

      temp = nodeSpecific + "" + "\0";
      buffer2 = getBytes (temp);
    }
    catch (Exception ex) {
      return 8;
    }

    // The wildcard entry is verified without a node id.
    if (buffer[0] == 42)
      mc = LIC_VERISIG (outLicense[0], null, buffer2, internalKey);
    else
      mc = LIC_VERISIG (outLicense[0], buffer, buffer2, internalKey);


    if (mc == 0) {
      mc = LIC_CHECK_DTKEY_VERSION (outLicense[0], PROD_VER_MAJ);
    }

    // Signature and version failures both map to 8. Expiry returns its own code, and 9 is reported
    // as an expired trial.
    if (mc != 0)
      return 8;

    mc = LIC_CHECK_EXPIRATION (outLicense[0]);
    if (mc != 0)
      return mc;

    return 0;
  }

  /**
   * Single-control licenses are bound to a two-digit mode held in bytes 6 and 7; '0','3' means
   * mode 3. On a mismatch, the section "<key>\<mode>" is tried instead.
   */
  private static int loadLicenseForNode (String runtimeKey, byte[] internalKey, int mode, String[] outMachineKey, byte[][] outLicense, String[] outLicenseClassBinary) throws IOException {
    int mc;

    mc = loadLicense (runtimeKey, internalKey, mode, outMachineKey, outLicense, outLicenseClassBinary);

    if (mc != 0) {
      return mc;
    }

    if (outLicense[0] == null)
      return mc;

    if (!LIC_CLASS_SINGLECONTROL (outLicense[0][5])) {
      return mc;
    }

    if (mode == (10 * (outLicense[0][6] - '0') + outLicense[0][7] - '0'))
      return 0;

    int firstResult = mc;

    mc = loadLicense (runtimeKey + "\\" + mode, internalKey, mode, outMachineKey, outLicense, outLicenseClassBinary);

    if (mc != 0) {
      // Status 5 from the mode-specific section reports the first section's result instead.
      if (mc == 5)
        return firstResult;
      else
        return mc;
    }

    if (!LIC_CLASS_SINGLECONTROL (outLicense[0][5])) {
      return 10;
    }

    // A mode-specific section whose mode still differs gives status 11.
    if (mode != (10 * (outLicense[0][6] - '0') + outLicense[0][7] - '0')) {
      return 11;
    }

    return 0;
  }


  /**
   * Checks the machine license and returns a runtime key generated from it.
   *
   * @param mode The license mode.
   * @param obj  The bean class named in error messages, or null.
   * @param err Returns the error code of the license check.
   * @return The runtime key, or null if none can be generated for this license.
   * @throws Exception Error thrown if a valid license is not found.
   */
  public static String checkMachineKey (int mode, Class obj, int[] err) throws Exception {
    return checkMachineKey (mode, obj, err, new String[1], true);
  }

  /**
   * Checks the machine license.
   *
   * @param mode The license mode.
   * @param obj  The bean class named in error messages, or null.
   * @param err Returns the error code of the license check.
   * @param outMachineKey Returns the machine key read from the license.
   * @param promptUser If true, a runtime key is generated and returned; otherwise the machine key or the trial status is returned.
   */
  public static String checkMachineKey (int mode, Class obj, int[] err, String[] outMachineKey, boolean promptUser) throws Exception {
      String s1, s2;
      String fullName = "IP*Works! WebSocket Server 2016";
      if (obj != null) {
          fullName = fullName + " (" + obj.getName () + " bean)";
      }
      fullName = fullName + ". ";

      String otherStart;
      byte[][] outLicense = new byte [1][];
      String[] outLicenseClassBinary = new String [1];
      char errch;
    byte[] buffer;
    byte[] buffer2;


    buffer = new byte[16];

    fillEncodedValueOne (buffer);

        err[0] = loadLicenseForNode ("SOFTWARE\\nsoftware\\RT\\IWJBV", buffer, mode, outMachineKey, outLicense, outLicenseClassBinary);
    // A trial that failed node verification (8) is accepted when the App Engine URL fetch class
    // can be loaded.
    if ((err[0] == 8) && LIC_CLASS_EXPIRING (outLicense[0][5])) {
        //We aren't activated, but we have a valid trial.  Let's see if we're running under App Engine
        try {
          Class appEngine = Class.forName("com.google.appengine.api.urlfetch.URLFetchService");
      
          //Should have thrown ClassNotFoundException if we're not in AppEngine
          if (appEngine != null) {
            err[0] = 0;
          }
        } catch (Exception ex) {
          // Not running under App Engine
        } 
    }

        if (err[0] != 0) {
          switch (err[0]) {
            case 8:
                {
                    s1 = fullName + "This system contains a license for IP*Works! WebSocket Server 2016 that has been installed but not activated.  You must run setup in order to activate the license on this system";
                }
                break;
            case 9:
                {
                    s1 = fullName + "This system contains a trial license for IP*Works! WebSocket Server 2016 that has expired.  Please visit www.vendor.example or email support@vendor.example for information on purchasing a license or extending your trial";
                }
                break;
            default:
                {
                    s1 = fullName + "Could not find a valid license for using IP*Works! WebSocket Server 2016 on this system.  To obtain a trial license, please visit www.vendor.example or email support@vendor.example";
                }
              }

        // The error code is shown as a letter, 65 + code: 6 gives 'G', 8 gives 'I', 9 gives 'J'.
        errch = (char) (65 + err[0]);
        otherStart = LIC_GETNODEID ();
        s2 = s1 + " [code: " + errch + ", nodeid: " + otherStart + "].";

        throw new RuntimeException (s2);
        }

    // Without a prompt, this returns the trial's remaining days for expiring licenses and the
    // machine key otherwise.
    if (!promptUser) {
        if (LIC_CLASS_EXPIRING (outLicense[0][5]))
            return "EXPIRING TRIAL [" + LIC_DAYS_TO_EXPIRATION(outLicense[0]) + " DAYS LEFT]";

        return outMachineKey[0];
    }

    // A runtime key is generated only for licenses that neither expire nor forbid embedding;
    // otherwise this returns null.
    if (LIC_CLASS_EXPIRING (outLicense[0][5])) {
        return null;
    }

    if (!LIC_CLASS_EMBEDDABLE (outLicense[0][5])) {
        return null;
    }

    // Generate a runtime key from the machine key
    buffer2 = new byte[16];



    fillEncodedValueTwo (buffer2);

    byte[] rtkbuf = new byte[129];
    // The machine key is padded with spaces and NUL-terminated. The key is the first 128 bytes of
    // the 129-byte buffer.
    LIC_MAKE_RTKEY (rtkbuf, getBytes (outMachineKey[0] +"" + "                                           " + "\0"), buffer2);

    return getString (rtkbuf, 0, 128);
  }


  private CertExtension certExtension = null;
  private CertExtensionList certExtensionList = null;
  private Certificate certificate = null;
  private CertificateList certificateList = null;
  private Firewall firewall = null;
  private FirewallList firewallList = null;
  private Header header = null;
  private HeaderList headerList = null;
  private HTTPCookie httpCookie = null;
  private HTTPCookieList httpCookieList = null;
  private Proxy proxy = null;
  private ProxyList proxyList = null;
  private WebSocketConnection webSocketConnection = null;
  private WebSocketConnectionMap webSocketConnectionMap = null;
  private WebSocketProxyConnection webSocketProxyConnection = null;
  private WebSocketProxyConnectionMap webSocketProxyConnectionMap = null;
  private DefaultCertmgrEventListener certmgrEventListener = null;
  private DefaultWebsocketclientEventListener websocketclientEventListener = null;
  private DefaultWebsocketproxyEventListener websocketproxyEventListener = null;
  private DefaultWebsocketserverEventListener websocketserverEventListener = null;
}
