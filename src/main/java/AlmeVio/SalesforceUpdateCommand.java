/*
 * Carries out an UPDATE against a Salesforce object. execute tries the bulk API when the
 * usebulkapi connection property is true, and otherwise a named operation. If neither reports that
 * it handled the update, it builds new: and null: request parameters from the statement and runs
 * an UpdateQueryCommand, whose rows arrive through addResponse into results. The outcome then
 * becomes outputs, through collectResults for the operation path or updateAffectedRows for the
 * others.
 */
package AlmeVio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class SalesforceUpdateCommand extends SalesforceOperations implements ResultListener, SchemaCreator2 {
   @Override
   public void execute(RequestContext request) throws ApiException {
      this.initialize(request);
      this.requestParams.setAttribute("objectname", getObjectName(this.stripCustomSuffix, this.connection, this.query.getStatement().getTableName()));
      boolean bulkDone = false;
      boolean operationDone = false;
      String operation = "salesforceUpdateRow";
      if(PlatformUtils.toBoolean(this.connection.getProperty("usebulkapi"), false)) {
         bulkDone = this.executeBulk((ResultListener)this);
      } else {
         operationDone = this.executeOperation(operation, this);
      }

      String table = this.query.getStatement().getTableName();
      // Fallback path, taken when the bulk call returned false or the operation path was not run
      // or returned false.
      if(!bulkDone && !operationDone) {
         DatabaseObject item = request.createItem();
         ConnectionPropertiesBuilder.populateProperties(request, item);
         item.setAttribute("query:table", table);
         item.setAttribute("connectionobject", this.connection.getProperty("connectionobject"));
         String nullColumns = this.fieldInfoReader.getNullColumns(this.query.getStatement()).toLowerCase();
         String clearedColumns = this.fieldInfoReader.getClearedColumns(this.query.getStatement()).toLowerCase();
         // The lower-cased comma lists become vectors so that column names can be matched with
         // indexOf; an empty list yields one empty entry.
         Vector nullColumnList = PlatformUtils.toVector(nullColumns.split(","));
         Vector clearedColumnList = PlatformUtils.toVector(clearedColumns.split(","));
         ColumnInfo[] columns = this.getColumnsForTable(table);
         HashMap values = this.buildFieldValueMap(this.query.getStatement());
         List ids = new ArrayList();
         this.collectIdFilterValues(ids, table, this.query.getStatement().getCriteria());
         ColumnInfo[] columnArray = columns;
         int count = columns.length;

         for(int i = 0; i < count; ++i) {
            ColumnInfo column = columnArray[i];
            // Pseudo columns and read-only columns are never sent.
            if(!PlatformUtils.toBoolean(column.getAttribute("IsPseudoColumn"), false) && !column.isReadOnly()) {
               String columnName = column.getColumnName().toLowerCase();
               String paramName = resolveColumnValue(this.stripCustomSuffix, column, columnName);
               ColumnInfo tableColumn = ColumnAttributes.getTable(this.context, this.context.getInput("table")).getColumn(columnName);
               // 16 is java.sql.Types.BOOLEAN, 93 is java.sql.Types.TIMESTAMP
               if(tableColumn.isNullable() || tableColumn.getDataType() != 16 || !PlatformUtils.isNullOrEmpty((String)values.get(columnName))) {
                  // Columns listed as null, and cleared timestamp columns, are sent empty with a
                  // null: flag, so cleared column x of type 93 gets new:x='' and null:x='true';
                  // other cleared columns take the value branch.
                  if(nullColumnList.indexOf(columnName) == -1 && (clearedColumnList.indexOf(columnName) == -1 || column.getDataType() != 93)) {
                     // Columns with no value in the statement are left out of the request.
                     if(values.get(columnName) != null) {
                        String formatted = this.formatValue(column, (String)values.get(columnName));
                        this.requestParams.setAttribute("new:" + paramName, formatted);
                     }
                  } else {
                     this.requestParams.setAttribute("new:" + paramName, "");
                     this.requestParams.setAttribute("null:" + paramName, "true");
                  }
               }
            }
         }

         this.putNewFieldValues();
         this.addPolymorphicParams();
         // Only the first id collected from the WHERE criteria is used; with no ids, get(0) throws
         // IndexOutOfBoundsException.
         this.requestParams.setAttribute("id", (String)ids.get(0));
         this.requestParams.setAttribute("connectionobject", this.connectionName);
         ((Executor)request).execute(new UpdateQueryCommand(), this.requestParams, this);
      }

      // The bulk and fallback paths both report through updateAffectedRows.
      if(operationDone) {
         this.collectResults(this.results, operation);
      } else {
         this.updateAffectedRows(this.results);
      }

   }

   @Override
   public String getSoapAction() {
      return null;
   }

   @Override
   public void addResponse(OutputRow item) throws ApiException {
      ResultRow row = (ResultRow)item;
      this.results.add(row);
   }

   private void updateAffectedRows(Vector results) throws ApiException {
      if(results.size() > 0) {
         ResultRow row = (ResultRow)results.get(0);
         if(PlatformUtils.toBoolean(row.getValue("success"), false)) {
            this.context.setOutput("@affectedrows", "1");
            this.context.pushOutput();
            this.context.setOutput("id", row.getValue("id"));
            this.context.pushOutput();
         } else {
            this.context.setOutput("@affectedrows", "0");
            this.context.pushOutput();
         }
      }

   }
}
