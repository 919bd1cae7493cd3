package AlmeVio;

/**
 * Turns an English message template into the given language, or returns it unchanged.
 */
public interface Translator {
    String translate(String language, String value);
}
