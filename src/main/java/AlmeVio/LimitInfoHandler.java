/*
 * Writes one row with Current, Limit and Type taken from the LimitInfo attribute of the context.
 * If the attribute is missing, a one-row Account query is run first and the attribute is read
 * again.
 */
package AlmeVio;

import java.util.Hashtable;

public class LimitInfoHandler implements Operation {

   @Override
   public void execute(RequestContext context) throws ApiException {
      if (ResultStore.getAttribute(context, "LimitInfo") == null) {
         // runs a minimal query when no limit information has been recorded yet
         ResultStore.executeQuery("SELECT Id FROM Account LIMIT 1", (ConnectionConfig) context.getObject("connection"));
      }
      Hashtable limitInfo = (Hashtable)ResultStore.getAttribute(context, "LimitInfo");
      DatabaseObject row = context.getInputRow();
      // The key is cleared, so the row is committed without a key.
      row.setKey((String)null);
      row.setValue("Current", (String)limitInfo.get("current"));
      row.setValue("Limit", (String)limitInfo.get("limit"));
      row.setValue("Type", (String)limitInfo.get("type"));
      context.commitRow();
   }


   @Override
   public String getDescription() {
      return null;
   }
}
