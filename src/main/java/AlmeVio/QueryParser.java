package AlmeVio;

import java.util.ArrayList;

/**
 * Light reads of a SQL text without a full parse.
 */
public class QueryParser {
    /**
     * The table reference after the text's first FROM, as {catalog, schema, table} (null for a
     * part not given); an empty array when there is no FROM followed by a name.
     */
    public static String[] splitTableRef(SoqlTokenizer tokens) {
        while (!tokens.atEnd() && !tokens.peek().matches("FROM")) {
            tokens.next();
        }
        ArrayList<String> parts = new ArrayList<String>();
        if (!tokens.atEnd()) {
            tokens.next();
            while (tokens.peek().type == TokenType.Identifier || tokens.peek().quoted) {
                parts.add(tokens.next().text);
                if (!tokens.peek().matches(".")) {
                    break;
                }
                tokens.next();
            }
        }
        if (parts.isEmpty() || parts.size() > 3) {
            return new String[0];
        }
        String[] ref = new String[3];
        for (int i = 0; i < parts.size(); i++) {
            ref[3 - parts.size() + i] = parts.get(i);
        }
        return ref;
    }
}
