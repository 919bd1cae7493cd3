package AlmeVio;

/**
 * Reads the values of a JSON text by path: setInput, parse, then setXPath ("/json/Name", or
 * "/json/Outer/Inner" inside an object) and getXText. A string is given with its quotes, unless
 * the config StringProcessingOptions=1 asks for strings without them.
 */
class JsonPathReader {
    private String input = "";
    private String path = "/json";
    private boolean unquoted;
    private DatabaseObject values;

    void setConfig(String option) {
        unquoted = option.replace(" ", "").equalsIgnoreCase("StringProcessingOptions=1");
    }

    void setInput(String text) {
        input = text;
    }

    void parse() throws ApiException {
        values = new JsonResultParser(null).toRows(input, "/json").firstElement();
    }

    void setXPath(String xpath) {
        path = xpath;
    }

    /**
     * The value at the path; null when there is none.
     */
    String getXText() {
        String value = values.getValue(path.substring(path.indexOf('/', 1) + 1).replace('/', '_'));
        return value == null || unquoted ? value : JsonResultParser.quote(value);
    }
}
