/*
 * Declares CertExtension as an empty public class with no members.
 */
package selbetix;

public class CertExtension {
}
