/*
 * Holds a session's named values in insertion order under normalized keys, with a state that marks
 * the cache as empty, partial or full. get returns null for a miss, and for a request of all
 * values, unless the state is Full.
 */
package AlmeVio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SessionVariables {
  public CacheState state;
  private String name;
  private Map values;

  public SessionVariables(String name) {
    this.name = name;

    values = Collections.synchronizedMap(new LinkedHashMap());

    state = CacheState.Empty;
  }

  public void put(String name, Object value) {
    name = MapKeys.normalize(name);

    // Removing the key first moves an existing key to the end of the order; a plain put on a
    // LinkedHashMap keeps the key's old position.
    if (values.containsKey(name)) {
      values.remove(name);
      values.put(name, value);
    } else {
      values.put(name, value);
    }
  }

  public List<Object> get(String name) {
    List list = new ArrayList();

    if (name == null) {
      synchronized (values) {
        Set set = values.entrySet();

        for (Iterator iterator = set.iterator(); iterator.hasNext(); ) {
          Map.Entry entry = (Map.Entry) iterator.next();

          list.add(entry.getValue());
        }
      }
    } else {
      String key = MapKeys.normalize(name);

      if (values.containsKey(key)) {
        list.add(values.get(key));
      }
    }

    if (name == null && state != CacheState.Full) {
      return null;
    }

    // When the state is Full, an empty list is returned instead of null.
    if (list.size() == 0 && state != CacheState.Full) {
      return null;
    }

    return list;
  }

  public void remove(String name) {
    if (name == null) {
      // A null name clears everything and resets the state to Empty, while removing a single name
      // marks the cache Partial.
      values = Collections.synchronizedMap(new LinkedHashMap());

      state = CacheState.Empty;
    } else {
      name = MapKeys.normalize(name);

      Map sync = MapKeys.copy(values);

      sync.remove(name);

      values = sync;

      state = CacheState.Partial;
    }
  }
}
