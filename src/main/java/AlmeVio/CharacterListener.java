package AlmeVio;

/**
 * Takes the characters a CsvParser decodes from the bytes it is given.
 */
public interface CharacterListener {
    void onCharacters(char[] chars, int start, int length) throws Exception;
}
