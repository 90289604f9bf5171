/*
 * Declares DefaultCertmgrEventListener as an empty class with no members.
 */
package selbetix;

public class DefaultCertmgrEventListener {
}
