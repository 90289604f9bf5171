/*
 * Declares FirewallList as an empty public class with no members.
 */
package selbetix;

public class FirewallList {
}
