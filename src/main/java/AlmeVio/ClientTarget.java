package AlmeVio;

/**
 * What a client's request is aimed at: a name and a value, which reads as the default while none
 * is set.
 */
public class ClientTarget {

  private final String name;
  private String value;
  private String defaultValue;

  public ClientTarget(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value == null ? defaultValue : value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public void setDefault(String defaultValue) {
    this.defaultValue = defaultValue;
  }
}
