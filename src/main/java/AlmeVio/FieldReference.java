package AlmeVio;

import java.util.ArrayList;

/**
 * A dotted field path in a SOQL select list or FROM list (Account.Owner.Name), with its alias.
 */
public class FieldReference {
  public String[] path;
  public String alias;

  public FieldReference(ArrayList<String> path, String alias) {
    this.path = path.toArray(new String[path.size()]);
    this.alias = alias;
  }

  /** The last element of the path: the field (or object) itself. */
  public String getName() {
    return path[path.length - 1];
  }

  public String toString() {
    return String.join(".", path) + (alias == null ? "" : " " + alias);
  }
}
