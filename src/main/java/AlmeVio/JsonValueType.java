package AlmeVio;

/**
 * The kinds of JSON value, under the name JsonBuilder.put takes them: the same as JsonOp's.
 */
public interface JsonValueType {
    Object STRING = JsonOp.STRING;
}
