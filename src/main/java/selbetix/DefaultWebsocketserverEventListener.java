/*
 * Declares DefaultWebsocketserverEventListener as an empty class with no members.
 */
package selbetix;

public class DefaultWebsocketserverEventListener {
}
