package AlmeVio;

import java.util.HashMap;

/**
 * What the passthrough parser knows of one object, keyed by lower-case names: field types and
 * proper names, child relationships (object, name) and parent relationships (object, name).
 */
public class ObjectSchema {
  public String name;
  public HashMap<String, String> fieldTypes = new HashMap<String, String>();
  public HashMap<String, String> fieldNames = new HashMap<String, String>();
  public HashMap<String, String> childTables = new HashMap<String, String>();
  public HashMap<String, String> childNames = new HashMap<String, String>();
  public HashMap<String, String> parentTypes = new HashMap<String, String>();
  public HashMap<String, String> parentNames = new HashMap<String, String>();

  public ObjectSchema(String name) {
    this.name = name;
  }
}
