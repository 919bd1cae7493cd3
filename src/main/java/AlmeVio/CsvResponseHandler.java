package AlmeVio;

import java.util.Vector;

/**
 * Reads a CSV answer whose first row names the columns and commits one row per record, an empty
 * field as null.
 */
public class CsvResponseHandler implements ResponseHandler {
    private final RequestSettings settings;

    public CsvResponseHandler(RequestSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onResponse(String body) throws ApiException {
        CsvParser csv = new CsvParser(body, ",", "\n", true);
        Vector names = csv.getColumnNames();
        Vector rows = csv.getRows(1, -1);
        for (Object values : rows) {
            DatabaseObject row = new DatabaseObject();
            for (int i = 0; i < names.size() && i < ((Vector) values).size(); i++) {
                String value = (String) ((Vector) values).get(i);
                row.putValue((String) names.get(i), value.length() == 0 ? null : value);
            }
            handleResponse(row);
        }
    }

    public void handleResponse(OutputRow row) throws ApiException {
        settings.commit((DatabaseObject) row);
    }
}
