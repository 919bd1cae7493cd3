package AlmeVio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A parsed SOQL select (the top one or a child sub-select): its items in order (fields,
 * functions, sub-selects), the FROM paths and the objects reachable by name or alias.
 */
public class SoqlSelect {
  public List<Object> items = new ArrayList<Object>();
  public List<FieldReference> fields = new ArrayList<FieldReference>();
  public List<FunctionCall> functions = new ArrayList<FunctionCall>();
  public List<FieldReference> from = new ArrayList<FieldReference>();
  public List<SoqlSelect> subqueries = new ArrayList<SoqlSelect>();
  public SoqlSelect parent;
  /** The object of the first FROM entry; fields without a known prefix belong to it. */
  public RelatedObject defaultObject;
  public String relationshipName;
  public boolean grouped;
  private final HashMap<String, RelatedObject> related = new HashMap<String, RelatedObject>();

  /** The object the select reads; its FROM name until the FROM entries are resolved. */
  public String getObjectName() {
    return defaultObject != null ? defaultObject.objectName : from.isEmpty() ? null : from.get(0).getName();
  }

  public RelatedObject findRelated(String name) {
    return related.get(name.toLowerCase());
  }

  public void addRelated(String name, RelatedObject object) {
    if (defaultObject == null) {
      defaultObject = object;
    }
    related.put(name.toLowerCase(), object);
  }

  /**
   * The schema of the object holding a field, following its parent relationships; appends to
   * name the path the service answers under (relationship names, then the field's own name).
   */
  public ObjectSchema resolveField(FieldReference field, HashMap<String, ObjectSchema> schemas, StringBuilder name) {
    int i = 0;
    RelatedObject start = field.path.length > 1 ? findRelated(field.path[0]) : null;
    if (start == null) {
      start = defaultObject;
    } else {
      i++;
    }
    ObjectSchema s = start == null ? null : schemas.get(start.objectName.toLowerCase());
    for (; s != null && i < field.path.length - 1; i++) {
      String key = field.path[i].toLowerCase();
      name.append(PlatformUtils.coalesce(s.parentNames.get(key), field.path[i])).append('.');
      String type = s.parentTypes.get(key);
      s = type == null ? null : schemas.get(type.toLowerCase());
    }
    String proper = s == null ? null : s.fieldNames.get(field.getName().toLowerCase());
    name.append(proper == null ? field.getName() : proper);
    return s;
  }

  public String toString() {
    StringBuilder b = new StringBuilder("SELECT ");
    for (int i = 0; i < items.size(); i++) {
      Object o = items.get(i);
      b.append(i > 0 ? ", " : "").append(o instanceof SoqlSelect ? "(" + o + ")"
          : o instanceof FunctionCall ? ((FunctionCall) o).name + "(...)" : o);
    }
    return b.append(" FROM ").append(from).toString();
  }
}
