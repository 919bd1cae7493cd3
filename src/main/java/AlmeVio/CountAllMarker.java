package AlmeVio;

/** "*": the select list item SELECT * and the argument of COUNT(*). */
public class CountAllMarker extends TableReference {
  public CountAllMarker() {
    super("*", null);
  }

  @Override
  public String getName() {
    return "*";
  }

  @Override
  public boolean matchesName(String name) {
    return "*".equals(name);
  }

  @Override
  public String toString() {
    return "*";
  }
}
