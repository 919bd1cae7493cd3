package AlmeVio;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Simple utility class that makes writing results less painful.
 */
public class ResultWriter {

    private QueryContext staged;

    /**
     * A writer whose rows of values go to the connection's RESULT_TABLE.
     */
    ResultWriter(QueryContext staged) {
        this.staged = staged;
    }

    /**
     * Appends a row of values, in the result table's column order, to RESULT_TABLE.
     */
    public void writeRow(java.util.Vector values) {
        staged.addRow(QueryContext.RESULT_TABLE, values);
    }

    RowWriter writer;
    ColumnInfo[] columns;

    public ResultWriter(RowWriter writer, ColumnInfo[] columns) {
        this.writer = writer;
        this.columns = columns;
    }

    /**
     * Sets the writer's columns to the associated columns followed by the given extra ones.
     */
    public void setColumns(ColumnInfo[] ciaExtra) {
        // The associated columns come first, then the extras, each in array order; neither array
        // may be null.
        List extras = new ArrayList(columns.length + ciaExtra.length);
        for (int x = 0; x < columns.length; x++) {
            extras.add(columns[x]);
        }
        for (int x = 0; x < ciaExtra.length; x++) {
            extras.add(ciaExtra[x]);
        }
        writer.setColumns(extras);
    }

    public void writeRow(DatabaseObject m) {
        writer.writeRow(m);
    }

    public void writeRows(Vector v) throws Exception {
        writer.writeRows(v);
    }
}
