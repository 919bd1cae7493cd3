package AlmeVio;

import java.util.List;

/**
 * What a paged result reads its pages from: it runs a method of a script on a row of inputs (the
 * next page's token as input rows@next) and gives the rows the script pushed.
 */
public interface DataSource {
    List<DatabaseObject> run(String script, String method, DatabaseObject input, OpContext context) throws Exception;
}
