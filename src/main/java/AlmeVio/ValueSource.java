package AlmeVio;

/**
 * Something that holds values: a Header.
 */
public interface ValueSource {
    String getValue(String name);

    String[] getValues();
}
