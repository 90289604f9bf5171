package WelroNex;

/**
 * Names the JAAS login context of KerberosTokenBase.
 */
public class KerberosLoginContext {
}
