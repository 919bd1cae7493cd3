package AlmeVio;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Picks values out of a JSON document with a simple JSONPath: "$" and member names joined by
 * dots, optionally ending in a range of array elements, counted from 0: [x] (one), [2..] (from 2),
 * [..8] (up to 8) or [1..12].
 */
public class JsonPathUtils {
    private static final Pattern RANGE = Pattern.compile("\\[\\s*(\\d*)\\s*(\\.\\.)?\\s*(\\d*)\\s*\\]$");

    /**
     * The values selected from args[0] by the path in args[1] (the whole document when none);
     * nested objects and arrays are left out.
     */
    public static Vector<String> selectValues(String[] args) throws ApiException {
        String path = args.length > 1 && args[1] != null ? args[1].trim() : "$";
        int from = 0;
        int to = Integer.MAX_VALUE;
        Matcher m = RANGE.matcher(path);
        if (m.find()) {
            from = m.group(1).length() > 0 ? Integer.parseInt(m.group(1)) : 0;
            to = m.group(3).length() > 0 ? Integer.parseInt(m.group(3)) : m.group(2) == null ? from : Integer.MAX_VALUE;
            path = path.substring(0, m.start());
        }
        String steps = path.startsWith("$") ? path.substring(1) : path;
        Vector<DatabaseObject> rows = new JsonResultParser(null).toRows(args[0], "/json/" + steps.replace('.', '/'));
        Vector<String> values = new Vector<String>();
        for (int i = from; i <= to && i < rows.size(); i++) {
            if (rows.get(i).getCount("value") > 0) {
                values.add(rows.get(i).getValue("value"));
            }
        }
        return values;
    }
}
