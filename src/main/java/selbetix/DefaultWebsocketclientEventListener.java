/*
 * Declares DefaultWebsocketclientEventListener as an empty class with no members.
 */
package selbetix;

public class DefaultWebsocketclientEventListener {
}
