/*
 * Moves a job's status record from a backup table into a status table of the latest layout,
 * upgrading an older status table first. A table's layout is identified by reading its columns and
 * testing the version handlers from newest to oldest. An old-layout table is copied to the backup
 * table, and the record read from that backup is written into a newly created latest-layout table.
 * syncStatus drives these steps through findStatusHandler, upgradeStatusTable and writeStatus.
 */
package AlmeVio;

public class SyncStatusManager {
   private ConnectionConfig config;
   private StatementExecutor queryExecutor;
   TableRef statusTable;
   private static String STATUS_TABLE_NAME = "CDATA_SYNC_STATUS";
   private TableRef backupTable;
   private static String STATUS_BACKUP_TABLE_NAME = "CDATA_SYNC_STATUS_BACKUP";
   private TableInfo context;
   // the first entry is the latest table version
   private static StatusTableHandler[] statusVersions = new StatusTableHandler[]{new StatusTableHandlerV4(), new StatusTableHandlerV3(), new StatusTableHandlerV2(), new StatusTableHandlerV1()};

   public SyncStatusManager(ConnectionConfig config, StatementExecutor queryExecutor, TableInfo context) {
      this.config = config;
      this.context = context;
      this.queryExecutor = queryExecutor;
      String catalog = this.config.getSyncCatalog();
      String schema = this.config.getSyncSchema();
      this.statusTable = new TableRef(catalog, schema, STATUS_TABLE_NAME);
      this.backupTable = new TableRef(catalog, schema, STATUS_BACKUP_TABLE_NAME);
   }

   /**
    * Returns 1 when a record was written and 0 otherwise; a record is written only when a backup
    * table exists or was just made and holds a record for this job, source and target.
    */
   public int syncStatus(SyncContext job, String source, String target) throws Exception {
      int result = 0;
      StatusTableHandler current = this.findStatusHandler(this.statusTable);
      StatusRecord status;
      // With no status table, a record found in the backup goes into a newly created latest-layout
      // table, because writeStatus receives a null handler.
      if(current == null) {
         StatusTableHandler backup = this.findStatusHandler(this.backupTable);
         if(backup != null) {
            try {
               status = backup.getRecord(job, source, target);
            } catch (Exception e) {
               throw new Exception("Unable to query the status table.", e);
            }

            if(status != null) {
               try {
                  result = this.writeStatus(current, status, job, source, target);
               } catch (Exception e) {
                  throw new Exception("Unable to update the \'CDATA_SYNC_STATUS\' table.", e);
               }
            }
         }
      } else if(current.isLatestVersion()) {
         // With a latest-layout table present, a record left in the backup is written into it, by
         // update or insert.
         StatusTableHandler backup = this.findStatusHandler(this.backupTable);
         if(backup != null) {
            try {
               status = backup.getRecord(job, source, target);
            } catch (Exception e) {
               throw new Exception("Unable to query the status table.", e);
            }

            if(status != null) {
               try {
                  result = this.writeStatus(current, status, job, source, target);
               } catch (Exception e) {
                  throw new Exception("Unable to update the \'CDATA_SYNC_STATUS\' table.", e);
               }
            }
         }
      } else {
         // An old layout is found, so any existing backup is dropped before the current table is
         // copied into the backup.
         StatusTableHandler backup = this.findStatusHandler(this.backupTable);
         if(backup != null) {
            backup.dropTable();
            backup = null;
         }

         StatusTableHandler upgraded;
         try {
            upgraded = this.upgradeStatusTable(current);
            // current is cleared so that writeStatus creates a new latest-layout status table.
            current = null;
         } catch (Exception e) {
            throw new Exception("Failed to backup the old status row.", e);
         }

         try {
            status = upgraded.getRecord(job, source, target);
         } catch (Exception e) {
            throw new Exception("Unable to query the status table.", e);
         }

         if(status != null) {
            try {
               result = this.writeStatus(current, status, job, source, target);
            } catch (Exception e) {
               throw new Exception("Unable to update the \'CDATA_SYNC_STATUS\' table.", e);
            }
         }
      }

      return result;
   }

   public boolean hasStatusTable() {
      StatusTableHandler handler = this.findStatusHandler(this.statusTable);
      // True only when a status table exists in a layout older than the latest; a missing or
      // latest-layout table gives false.
      return handler != null && !handler.isLatestVersion();
   }

   static StatusTableHandler latestVersionHandler() {
      return statusVersions[0];
   }

   StatusTableHandler findStatusHandler(TableRef table) {
      ColumnInfo[] columns;
      try {
         columns = this.queryExecutor.getColumns(table.getCatalog(), table.getSchema(), table.getTable());
      } catch (Exception e) {
         // Null when the columns cannot be read.
         return null;
      }

      StatusTableHandler[] handlers = statusVersions;
      int count = handlers.length;

      for(int i = 0; i < count; ++i) {
         StatusTableHandler handler = handlers[i];
         if(handler.matches(columns)) {
            // The matching prototype creates a handler bound to this table; when no layout
            // matches, the method returns null.
            return handler.create(this.config, this.queryExecutor, table, this.context);
         }
      }

      return null;
   }

   int writeStatus(StatusTableHandler handler, StatusRecord status, SyncContext job, String source, String target) throws Exception {
      // A null handler means there is no usable status table, so a latest-layout table is created
      // and the record is inserted.
      if(handler == null) {
         handler = latestVersionHandler().create(this.config, this.queryExecutor, this.statusTable, this.context);
         handler.createTable();
         handler.insertRecord(status);
      } else {
         if(!handler.isLatestVersion()) {
            throw new Exception("Internal error: The \'CDATA_SYNC_STATUS\' table is not the latest version.");
         }

         // A record already stored for the same job, source and target is updated; otherwise a new
         // one is inserted.
         if(handler.getRecord(job, source, target) != null) {
            handler.updateRecord(status);
         } else {
            handler.insertRecord(status);
         }
      }

      return 1;
   }

   private StatusTableHandler upgradeStatusTable(StatusTableHandler handler) throws Exception {
      if(handler == null) {
         throw new Exception("Internal error: The \'CDATA_SYNC_STATUS\' table does not exist.");
      } else if(handler.isLatestVersion()) {
         throw new Exception("Internal error: The \'CDATA_SYNC_STATUS\' table is already the latest version.");
      } else {
         // The old-layout rows are copied to the backup table, and a handler of the old version
         // bound to the backup is returned for reading it.
         TableCopier.copyTable(this.queryExecutor, this.statusTable, this.backupTable);
         StatusTableHandler backup = handler.create(this.config, this.queryExecutor, this.backupTable, this.context);
         return backup;
      }
   }
}
