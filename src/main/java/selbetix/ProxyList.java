/*
 * Declares ProxyList as an empty public class with no members.
 */
package selbetix;

public class ProxyList {
}
