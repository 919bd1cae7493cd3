package AlmeVio;

import java.util.Vector;

/**
 * Reads and writes the parts of DDL that every dialect shares: a column type with its arguments,
 * and a function through a dialect's renderer.
 */
public class DdlUtils {

    /**
     * Reads TYPE or TYPE(a) or TYPE(a, b).
     */
    public static TypeInfo parseType(SoqlTokenizer tokenizer, Object dialect) throws ApiException {
        String name = tokenizer.next().text;
        Vector<String> args = new Vector<String>();
        if (tokenizer.peek().matches("(")) {
            tokenizer.next();
            do {
                args.add(tokenizer.next().text);
            } while (tokenizer.peek().matches(",") && tokenizer.next() != null);
            tokenizer.expect(")");
        }
        return new TypeInfo(name, args.toArray(new String[args.size()]));
    }

    /**
     * TYPE, TYPE(length) or TYPE(length,scale), as the values are given.
     */
    public static String formatType(Object type, Object length, Object scale) {
        StringBuilder text = new StringBuilder(String.valueOf(type));
        if (!PlatformUtils.isNullOrEmpty(length)) {
            text.append('(').append(length);
            if (!PlatformUtils.isNullOrEmpty(scale)) {
                text.append(',').append(scale);
            }
            text.append(')');
        }
        return text.toString();
    }

    public static String renderFunction(FunctionField function, ExpressionRenderer renderer) throws Exception {
        return renderer.render(function);
    }
}
