/*
 * Lists deleted records of the queried object within a time window and commits each record's id as
 * a result row through processRecord. The window's end defaults to now. Its start is clamped to 28
 * days before a reference time, which comes from the GetDeletedTimestamp setting or else the
 * current time. ContentDocument and ContentVersion are answered instead by a query for rows with
 * IsDeleted=true.
 */
package AlmeVio;

public class GetDeleted extends SalesforceOperations implements ReportAction, SchemaCreator2 {

    @Override
    public void execute(RequestContext context) throws ApiException {
        initialize(context);
        String objName = query.getFrom().getName();
        requestParams.put("objectname", resolveObjectName(useDisplayNames, connection, query.getFrom().getName()));
        DateFormatter fromTime = null;
        String tsValue = fieldInfoReader.getStartDate();
        if (!PlatformUtils.isEmpty(tsValue))
            fromTime = DateFormatter.parse(tsValue);
        DateFormatter toTime = null;
        tsValue = fieldInfoReader.getEndDate();
        if (!PlatformUtils.isEmpty(tsValue))
            toTime = DateFormatter.parse(tsValue);
        else
            toTime = DateFormatter.now();
        //28 days limit
        DateFormatter limit = null;
        tsValue = connection.getSetting("GetDeletedTimestamp");
        if (PlatformUtils.isEmpty(tsValue))
            limit = DateFormatter.now();
        else
            limit = DateFormatter.parse(tsValue);
        // A window that ends before this limit returns nothing; for example, a window ending 30
        // days before the reference yields no rows.
        limit.addDays(-28);
        if (toTime.compareTo(limit) < 0)
            return;
        // A missing or older start is moved up to the limit, and the warning shows the original
        // start or <NULL>.
        if (fromTime == null || fromTime.compareTo(limit) < 0) {
            ((ConnectionConfig)connection).logWarning(PlatformUtils.format("The started SystemModstamp is changed to {0}, "
            + "since, the GetDeleted operation can only get deleted data from the last {1} days.",
            new String[]{fromTime == null ? "<NULL>" : fromTime.format("yyyy-MM-dd'T'HH:mm:sszzz"), "28"}), 3);
            fromTime = limit;
        }
        long diff = toTime.getTime() - fromTime.getTime();
        if (diff < 60)
            toTime.addSeconds(60 - diff);
        if (PlatformUtils.equalsIgnoreCase(objName, "ContentDocument") 
        || PlatformUtils.equalsIgnoreCase(objName, "ContentVersion")) {
            // The generated query takes the original FROM alias as its source name.
            final String sql = String.format("SELECT Id FROM %s WHERE IsDeleted=true", objName);
            SelectStatement stmt = SelectStatement.parse(sql);
            stmt.getSource().setSource(query.getFrom().getAlias());
            context.put("query", stmt);
            context.execute(new SoqlQueryHandler(), requestParams);
            return;
        }
        requestParams.put("startdate", fromTime.format("yyyy-MM-dd'T'HH:mm:sszzz"));
        requestParams.put("enddate", toTime.format("yyyy-MM-dd'T'HH:mm:sszzz"));
        results.clear();
        ((RecordCallbackContext)context).execute(new DeletedRecordHandler(), requestParams, this);
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void processRecord(DatabaseObject obj) throws ApiException {
        FieldValue value = new FieldValue(obj, "id");
        context.setField("id", value);
        context.commit();
    }

}
