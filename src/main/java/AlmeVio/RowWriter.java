package AlmeVio;

import java.util.List;
import java.util.Vector;

/**
 * Collects the rows of a result under its columns (ResultWriter writes through it); run as an
 * operation, it commits the rows it holds to the context it runs in.
 */
public class RowWriter implements SchemaCreator2 {
    private List columns;
    private final Vector<DatabaseObject> rows = new Vector<DatabaseObject>();

    public void setColumns(List columns) {
        this.columns = columns;
    }

    public List getColumns() {
        return columns;
    }

    public void writeRow(DatabaseObject row) {
        rows.add(row);
    }

    public void writeRows(Vector list) {
        rows.addAll(list);
    }

    public void execute(RequestContext context) throws ApiException {
        for (DatabaseObject row : rows) {
            context.setCurrentRow(row);
            context.acceptRow();
        }
    }
}
