/*
 * Query with a fixed column layout whose execution always returns a reader over an empty list.
 */
package AlmeVio;

import java.util.ArrayList;

final class EmptyRowsQuery extends QueryBase {
   public EmptyRowsQuery(OutputColumn[] columns) {
      super(null, null, columns);
   }

   @Override
   public ResultSetReader2 execute() throws Exception {
      return new ListResultReader(new ArrayList());
   }
}
