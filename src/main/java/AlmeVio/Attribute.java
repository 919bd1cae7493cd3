/*
 * Holds one XML-style attribute as local name, namespace URI, prefix and value, matched by plain
 * or prefixed name and rendered as name=quoted value; the no-argument constructor sets all four to
 * empty strings.
 */
package AlmeVio;

public class Attribute extends BaseNode {
  String name;
  String namespaceUri;
  String prefix;
  String value;
  
  public Attribute(String name, String namespaceUri, String prefix, String value) {
    this.name = name;
    this.namespaceUri = namespaceUri;
    this.prefix = prefix;
    this.value = value;
  }
  
  public Attribute() {
    this.name = "";
    this.namespaceUri = "";
    this.prefix = "";
    this.value = "";
  }

  public String getName() {
    return name;
  }

  public String getNamespaceUri() {
    return namespaceUri;
  }

  public String getPrefix() {
    return prefix;
  }
  
  public String getValue() {
    return value;
  }
  
  /**
   * A name with a colon after its first character is compared with prefix:name, so "x:id" matches
   * prefix x with name id; any other name is compared with the local name alone.
   */
  public boolean matchesName(String name) {
    if (name.indexOf(':') > 0)
      return name.equals(this.prefix + ":" + this.name);
    else
      return name.equals(this.name);
  }
  
  @Override
  public boolean equals(Object obj) {
    // A String argument is matched by name, while another Attribute matches on namespace URI and
    // local name only, ignoring prefix and value.
    if (obj instanceof String)
      return matchesName((String)obj);
    else if (obj instanceof Attribute) {
      Attribute attr = (Attribute)obj;
      return namespaceUri.equals(attr.namespaceUri) && name.equals(attr.name);
    }
    else
      return super.equals(obj);
  }
  
  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (prefix.length() > 0)
      sb.append(prefix + ":");
    int qc = '"';
    if (value.indexOf('"') > 0)
      qc = '\'';
    sb.append(name + "=" + (char)qc + value + (char)qc);
    return sb.toString();
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
  
  
}
