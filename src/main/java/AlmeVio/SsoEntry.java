package AlmeVio;

/**
 * One name=value entry of the SSOProperties setting: the name as written, its key (the name in
 * lower case; null for an entry with no name) and the value (null when none is given).
 */
public class SsoEntry {
    public final String name;
    public final String key;
    public final String value;

    public SsoEntry(String name, String value) {
        this.name = name;
        this.key = name.length() == 0 ? null : name.toLowerCase();
        this.value = value;
    }
}
