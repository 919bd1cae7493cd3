package AlmeVio;

/**
 * A column a passthrough SOQL query returns: its name and type name. "$count$" stands for the
 * size that a lone COUNT() returns.
 */
public class OutputColumn {
  public String name;
  public String dataType;

  public OutputColumn(String name, String dataType) {
    this.name = name;
    this.dataType = dataType;
  }

  public boolean isBasicCount() {
    return "$count$".equals(name);
  }
}
