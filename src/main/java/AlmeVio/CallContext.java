/*
 * Holds the inputs for one operation: connection, catalog item, object list, row count, value,
 * flags, operation kind and parameters. Every field is final, set once by the constructor and read
 * only through the getters.
 */
package AlmeVio;

import java.util.Hashtable;

class CallContext {
   private final ServiceConnection connection;
   private final QueryItem catalog;
   private final ObjectList table;
   private final int rowCount;
   private final Object value;
   private final int flags;
   private final OperationType operation;
   private final Hashtable parameters;

   public CallContext(ServiceConnection connection, QueryItem catalog, ObjectList table, int rowCount, Object value, int flags, OperationType operation, Hashtable parameters) {
      this.connection = connection;
      this.catalog = catalog;
      this.table = table;
      this.rowCount = rowCount;
      this.value = value;
      this.flags = flags;
      this.operation = operation;
      this.parameters = parameters;
   }

   /**
    * Builds a context for a named call. The name goes into value, flags are -1, row count is 0,
    * and connection, catalog and table are null.
    */
   public static CallContext forCall(String name, Hashtable parameters) {
      return new CallContext(null, null, null, 0, name, -1, OperationType.CALL_OPERATION, parameters);
   }

   public QueryItem getCatalog() {
      return this.catalog;
   }

   public ServiceConnection getConnection() {
      return this.connection;
   }

   public ObjectList getTable() {
      return this.table;
   }

   public int getRowCount() {
      return this.rowCount;
   }

   public Object getValue() {
      return this.value;
   }

   public int getFlags() {
      return this.flags;
   }

   public OperationType getOperation() {
      return this.operation;
   }

   public Hashtable getParameters() {
      return this.parameters;
   }
}
