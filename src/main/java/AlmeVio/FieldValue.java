package AlmeVio;

import java.util.Vector;

/**
 * Every value a column of a row holds, so that RequestContext.setField can copy the column,
 * several values and all, to the row being built.
 */
public class FieldValue {
    private final Vector<String> values = new Vector<String>();

    public FieldValue(DatabaseObject row, String name) {
        for (int i = 0; i < row.getCount(name); i++) {
            values.add(row.getValue(name, i));
        }
    }

    /**
     * Gives a column of the row these values, in place of the ones it held.
     */
    public void copyTo(OutputRow row, String name) {
        row.setAttribute(name, values.size() == 1 ? values.get(0) : new Vector<String>(values));
    }
}
