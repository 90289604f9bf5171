/*
 * Keyed collection of WebSocketProxyConnection objects built on ny, shaped like the plain
 * connection map but for ds; a and b convert between a stored ds and its wrapper, and clone
 * rebuilds the collection from cloned ds objects.
 */
package selbetix;

import WelroNex.ds;
import WelroNex.ny;

import java.util.Hashtable;
import java.util.Map;

public final class WebSocketProxyConnectionMap extends ny implements Cloneable {
	WebSocketProxyConnectionMap(Map map, boolean copy) {
		super(map, copy);
	}

	protected WebSocketProxyConnection wrap(ds proxyConnection) {
		return new WebSocketProxyConnection(proxyConnection);
	}

	protected ds unwrap(WebSocketProxyConnection proxyConnection) {
		return proxyConnection.getProxyConnection();
	}

	public WebSocketProxyConnection item(Object id) {
		return (WebSocketProxyConnection)get(id);
	}

	public Object clone() throws CloneNotSupportedException {
		Hashtable table = new Hashtable();
		for (Object key : keySet()) {
			// Stores ds clones rather than wrappers, the same form b returns when unwrapping.
			table.put(key, unwrap((WebSocketProxyConnection)get(key)).clone());
		}
		return new WebSocketProxyConnectionMap(table, a);
	}

	protected Object b(Object obj) {
		return unwrap((WebSocketProxyConnection)obj);
	}

	protected Object a(Object obj) {
		return wrap((ds)obj);
	}
}
