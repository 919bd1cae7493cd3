package AlmeVio;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;

/**
 * Maps metadata objects to rows of values and back, one column per ColumnDef. The extra
 * information of a table travels as one text column of "name=value" lines.
 */
abstract class ResultMapper<T> {
    public abstract ColumnDef[] getColumns();

    public abstract Vector toRow(Object object);

    public abstract T fromRow(ResultSetReader2 reader) throws Exception;

    /**
     * The value at a position of the reader's current row, or the default when it is null. A
     * Boolean default reads text as true/false.
     */
    @SuppressWarnings("unchecked")
    protected <V> V readValue(ResultSetReader2 reader, int index, V defaultValue) throws Exception {
        Object value = reader.getObject(index);
        if (value == null) {
            return defaultValue;
        }
        if (defaultValue instanceof Boolean && !(value instanceof Boolean)) {
            return (V) Boolean.valueOf(value.toString().trim().equalsIgnoreCase("true"));
        }
        return (V) value;
    }

    /**
     * A table's extra information as "name=value" lines, in UTF-8.
     */
    protected byte[] getExtraInfo(TableMetadata table) {
        StringBuilder text = new StringBuilder();
        for (Object item : table.getExtraInfoList()) {
            String[] pair = (String[]) item;
            text.append(pair[0]).append('=').append(pair[1] == null ? "" : pair[1].replace("\n", " ")).append('\n');
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The String[] {name, value} pairs of "name=value" lines; null gives an empty list.
     */
    protected List toExtraInfoList(byte[] text) {
        List pairs = new Vector();
        if (text != null) {
            for (String line : new String(text, StandardCharsets.UTF_8).split("\n")) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    pairs.add(new String[] { line.substring(0, eq), line.substring(eq + 1) });
                }
            }
        }
        return pairs;
    }
}
