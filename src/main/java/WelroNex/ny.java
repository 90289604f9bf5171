package WelroNex;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base of the connection maps: a map of connection id to the engine's connection object, whose
 * values are handed out wrapped by a(Object) and taken back by b(Object).
 */
public abstract class ny extends AbstractMap {
  /**
   * True when this map holds its own snapshot of the map it was given.
   */
  protected boolean a;
  private final Map map;

  protected ny(Map map, boolean copy) {
    this.a = copy;
    this.map = copy ? new LinkedHashMap(map) : map;
  }

  protected abstract Object a(Object obj);

  protected abstract Object b(Object obj);

  public Object get(Object key) {
    Object value = map.get(key);
    return value == null ? null : a(value);
  }

  public Set keySet() {
    return map.keySet();
  }

  public int size() {
    return map.size();
  }

  public Set entrySet() {
    return new AbstractSet() {
      public Iterator iterator() {
        final Iterator it = map.entrySet().iterator();
        return new Iterator() {
          public boolean hasNext() {
            return it.hasNext();
          }

          public Object next() {
            Map.Entry e = (Map.Entry) it.next();
            return new SimpleImmutableEntry(e.getKey(), a(e.getValue()));
          }
        };
      }

      public int size() {
        return map.size();
      }
    };
  }
}
