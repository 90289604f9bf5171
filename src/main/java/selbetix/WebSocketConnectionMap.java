/*
 * Keyed collection of WebSocketConnection objects built on ny; a and b convert between a stored dp
 * and its wrapper, and clone rebuilds the collection from cloned dp objects.
 */
package selbetix;

import WelroNex.dp;
import WelroNex.ny;

import java.util.Hashtable;
import java.util.Map;

public final class WebSocketConnectionMap extends ny implements Cloneable {
	WebSocketConnectionMap(Map map, boolean copy) {
		super(map, copy);
	}

	protected WebSocketConnection wrap(dp connection) {
		return new WebSocketConnection(connection);
	}

	protected dp unwrap(WebSocketConnection connection) {
		return connection.getConnection();
	}

	public WebSocketConnection item(Object id) {
		return (WebSocketConnection)get(id);
	}

	public Object clone() throws CloneNotSupportedException {
		Hashtable table = new Hashtable();
		for (Object key : keySet()) {
			// The table holds dp clones, not wrappers, matching the form b yields when unwrapping.
			table.put(key, unwrap((WebSocketConnection)get(key)).clone());
		}
		return new WebSocketConnectionMap(table, a);
	}

	protected Object b(Object obj) {
		return unwrap((WebSocketConnection)obj);
	}

	protected Object a(Object obj) {
		return wrap((dp)obj);
	}
}
