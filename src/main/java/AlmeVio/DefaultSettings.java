/*
 * Settings with maxLength 224 and minLength 144 set before init; clone builds a fresh instance and
 * copies state into it.
 */
package AlmeVio;

/**
 * Implements default settings for the component.
 */
public class DefaultSettings extends BaseSettings {

  public DefaultSettings() {
    maxLength = 224;
    minLength = 144;
    init();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {   
    DefaultSettings def = new DefaultSettings();
    copyTo(def);
    return def;
  }

}
