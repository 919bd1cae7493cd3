/*
 * Plain mutable holder for a field's name, value and DataType.
 */
package AlmeVio;

class FieldEntry {
  public String name;
  public String value;
  public DataType type;

}
