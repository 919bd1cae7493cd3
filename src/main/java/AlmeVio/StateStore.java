package AlmeVio;

import java.util.Hashtable;

/**
 * What a connection keeps between the requests of one paged read: for each iterator id, the
 * running bulk batch with the means to release it.
 */
public class StateStore extends StateStoreWriter {
  private final Hashtable<String, Object> entries = new Hashtable<String, Object>();

  public Object get(String id) {
    return id == null ? null : entries.get(id);
  }

  public void put(String id, Object value) {
    entries.put(id, value);
  }

  public Object remove(String id) {
    return entries.remove(id);
  }
}
