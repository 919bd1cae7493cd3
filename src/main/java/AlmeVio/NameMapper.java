package AlmeVio;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class NameMapper
{
   public static String resolveObjectName(boolean stripSuffix,ConnectionInfo connection,String tableName) throws ApiException{ return resolvePhantomTable(stripSuffix,connection,tableName); }
   public static String getObjectName(boolean stripSuffix,ConnectionInfo connection,String tableName) throws ApiException{ return resolvePhantomTable(stripSuffix,connection,tableName); }

   public static final int DEFAULT_BATCH_SIZE=10000;
   public static final String DATE_FORMAT="yyyy-MM-dd";
   public static final String DATETIME_FORMAT="yyyy-MM-dd'T'HH:mm:sszzz";
   public static final String TIME_FORMAT="HH:mm:sszzz";
   public static final String SHORT_TIME_FORMAT="HH:mmzzz";
   
   
   public static final int PAGE_SIZE_LIMIT=28;
   public static final String OP_ADD_ROW="salesforceAddRow";
   public static final String OP_UPSERT_ROW="salesforceUpsertRow";
   public static final String OP_UPDATE_ROW="salesforceUpdateRow";
   public static final String OP_DELETE_ROW="salesforceDeleteRow";
   private static final int MAX_SESSION_RETRIES=1;
   public static final String[] FAULT_MESSAGE_PATHS={"/Envelope/Body/Fault/faultstring","/json/[1]/message"};
   public static final String[] FAULT_CODE_PATHS={"/Envelope/Body/Fault/faultcode","/json/[1]/errorCode"};
   public static final String[] RETRYABLE_FAULT_PATHS={"/Envelope/Body/Fault/faultcode","/Envelope/Body/Fault/faultcode",
                                             "/Envelope/Body/Fault/faultcode"};
    public static final String[] RETRYABLE_ERROR_CODES={"QUERY_TIMEOUT","REQUEST_RUNNING_TOO_LONG","SERVER_UNAVAILABLE"};


    protected Vector results=new Vector();
    protected RequestContext context=null;
    protected DatabaseObject requestParams=null;
    protected SelectStatement query=null;
    protected ConnectionInfo connection=null;
    protected SoqlBuilder fieldInfoReader=null;
    protected BulkBatch currentBatch;
    
    protected String connectionName=null;
    protected int bulkPageSize=2000;
    protected boolean stripCustomSuffix=false;
    protected boolean useDisplayNames=false;
    protected boolean aggregateCompoundFields;
    protected LogWriter sessionMetadata;


    protected void initialize(RequestContext context) throws ApiException{
        this.context=context;
        connection=(ConnectionInfo)context.getAttribute("connection");
        connectionName=connection.getProperty("connectionobject");
        sessionMetadata=connection.getLogger();
        query=(SelectStatement)this.context.getAttribute("query");
        boolean passthrough=Util.isTrue(connection.getProperty("QueryPassthrough"),false);
       // The field info reader is built only for parsed, non-passthrough queries. Otherwise it
       // stays null and the settings below are not applied.
       if(query!=null&&!passthrough){
           if(query.getStatementType()==StatementType.SELECT){
               // Rewriting happens before the reader is built, so field information matches the
               // statement that is actually run.
               if(query.getSelect().needsRewrite()){
                   //rewrite the query before reading its field information
                   query=rewriteQuery(query);
               }
           }
            fieldInfoReader=new SoqlBuilder(connection,query.getTarget());
        }
        requestParams=context.newRow();

        // Values are copied from the current row into a fresh row, so later setValue calls do not
        // change the caller's row.
        Util.copyValues(context.getCurrentRow(),requestParams,false);

        String responseType="xml";
        if(Util.toBoolean(context.getOption("UseReportAPI"),false)){
            responseType="json";
        }

        Util.configureFaultHandling(requestParams,FAULT_MESSAGE_PATHS,FAULT_CODE_PATHS,
                            RETRYABLE_FAULT_PATHS,RETRYABLE_ERROR_CODES,
                            "EQUALS",null,null,responseType);
        //populate the session properties into the request parameters
        SessionHelper.populateProperties(context,requestParams);

        // bulkpagesize is read only after the session properties are merged, so a value from
        // either source overrides 2000.
        bulkPageSize=Util.toInt(requestParams.getValue("bulkpagesize"),bulkPageSize);

        //cache the value for the stripCustomSuffix setting
        stripCustomSuffix=Util.toBoolean(requestParams.getValue("stripcustomsuffix"),false);
        useDisplayNames=Util.toBoolean(requestParams.getValue("usedisplaynames"),false);
        aggregateCompoundFields=Util.toBoolean(requestParams.getValue("aggregatecompoundfields"),false);

        //update the fieldInfoReader settings
        if(fieldInfoReader!=null){
            fieldInfoReader.setMapFieldNames(stripCustomSuffix);
            fieldInfoReader.setMapLabels(useDisplayNames);
        }

        //if PushTableNameAs has been set
        //then write the table name to it
        if(!Util.isNullOrEmpty(requestParams.getValue("PushTableNameAs"))){
            String connectionProperty=requestParams.getValue("PushTableNameAs");
            if(query!=null&&!passthrough){
                Criteria where=null;
                if(query.getTarget()!=null)  where=query.getTarget().getWhere();
                //get the table name
                if(Util.isNullOrEmpty(
                    requestParams.getValue("TableName"))){
                    //TableName is not set, so take it from the query
                    requestParams.setValue(connectionProperty,ColumnAttributes.getTableName((BaseComponent)where,"TableName"));
                }else{
                    requestParams.setValue(connectionProperty,requestParams.getValue("TableName"));
                }
            }
        }
     }

    /**Resolves operation names to operation classes.
     * @param operationName the name of the operation.
     * @return SchemaCreator2 implementing the operation
     */
    public static SchemaCreator2 createOperation(String operationName) throws ApiException{
        SchemaCreator2 result=null;
        if(operationName.equals("salesforceQuery")){
            result=new QueryOperation();
        }else if(operationName.equals("salesforceQueryMore")){
            result=new QueryMoreOperation();
        }else if(operationName.equals("salesforceQueryBulk")){
            result=new SalesforceBulkQuery();
        }else if(operationName.equals("salesforceUpdateRow")){
            result=new UpdateQueryCommand();
        }else if(operationName.equals("salesforceDeleteRow")){
            result=new DeleteRowOperation();
        }else if(operationName.equals("salesforceAddRow")){
            result=new AddRowOperation();
        }else if(operationName.equals("salesforceUpsertRow")){
            result=new UpsertRowOperation();
        }else if(operationName.equals("salesforceGetUserInfo")){
            result=new GetUserInfoOperation();
        }else if(operationName.equals("salesforceAuth")){
            result=new AuthOperation();
        }else if(operationName.equals("salesforceGetCustomReport")){
            result=new XmlHandler();
        }else if(operationName.equals("salesforceGetUserAuthorizationURL")){
            result=new GetUserAuthUrlOperation();
        }else if(operationName.equals("salesforceAbortJob")){
            result=new AbortJobOperation();
        }else if(operationName.equals("salesforceCloseJob")){
            result=new CloseJobOperation();
        } else if(operationName.equals("salesforceCloseJobV2")){
            result=new CloseJobV2Operation();
        }else if(operationName.equals("salesforceDeleteJobV2")){
            result=new DeleteJobV2Operation();
        }else if(operationName.equals("salesforceCreateBatch")){
            result=new CreateBatchOperation();
        }else if(operationName.equals("salesforceCreateJob")){
            result=new CreateJobOperation();
        }else if(operationName.equals("salesforceCreateJobV2")){
             result=new BulkJobHandler();
        }else if(operationName.equals("salesforceUploadJobDataV2")){
            result=new UploadJobDataV2Operation();
        } else if(operationName.equals("salesforceJobRecordResultsV2")){
            result=new BulkJobResults();
        } else if(operationName.equals("salesforceGetBatch")){
            result=new GetBatch();
        }else if(operationName.equals("salesforceGetBatchResults")){
            result=new GetBatchResultsOperation();
        }else if(operationName.equals("salesforceGetJob")){
            result=new GetJobOperation();
        }else if(operationName.equals("salesforceRefreshSession")){
            result=new AuthOperation();
        }else if(operationName.equals("salesforceadoDownloadAttachment")){
            result=new DownloadAttachmentOperation();
        }else if(operationName.equals("salesforceDescribeObject")){
            result=new DescribeObjectFieldsFunction();
        }else if(operationName.equals("salesforceadoQueryBatch")){
            result=new BulkQueryExecutor();
        }else if(operationName.equals("salesforceGetJobBatchIds")){
            result=new GetJobBatchIdsOperation();
        } else if(operationName.equals("salesforceConvertLead")){
            result=new ConvertLeadAction();
        } else if(operationName.equals("salesforceGetDeleted")){
            result=new GetDeletedOperation();
        } else if(operationName.equals("salesforceGetUpdated")){
            result=new UpdatedIdsQuery();
        } else if(operationName.equals("salesforceUploadDocument")){
            result=new UploadDocumentOperation();
        } else if(operationName.equals("salesforceMerge")){
            result=new MergeOperation();
        } else if(operationName.equals("salesforceUndelete")){
            result=new UndeleteOperation();
        } else if(operationName.equals("salesforceGetLimitInfo")){
            result=new LimitInfoHandler();
        }else{
            throw new ApiException("operation","The operation ["
                    +operationName+"] has not been mapped.");
        }
        return result;
    }

    /**
     * Converts a table function parameter with a "true"/"false" value into
     * to a boolean formatted as a string.
     * @param row the row containing the parameter
     * @param paramName the name of the parameter
     * @param defaultValue the default value to use if the parameter is
     * not present in the row.
     * @return the string representation of the boolean.
     * @throws ApiException if a problem occurs
     */
    public static String toBoolString(DatabaseObject row,String paramName,boolean
                                      defaultValue) throws ApiException{
        boolean boolValue=
                Util.toBoolean(row.getValue(paramName),defaultValue);
        return boolValue?"true":"false";
    }

    public void execute(SchemaCreator2 operation,ReportAction reportAction) throws ApiException{
        executeWithRetry(operation,reportAction,0);
    }

    /**Executes an operation.
     * @param operation the operation to be executed
     * @param reportAction action to take on successful return to report results
     * to the server or null if the operation doesn't report results back.
     * @throws ApiException 
     */
    private void executeWithRetry(SchemaCreator2 operation,ReportAction
                                                      reportAction,int retryCount)
                                                      throws ApiException{
        try{
            if(operation instanceof SalesforceBulkQuery){
                startBulkQuery(operation);
                fetchNextPage(0);
            }else{
                if(reportAction==null){
                    context.invoke(operation,requestParams);
                }else{
                    context.invokeAndReport(operation,requestParams,reportAction);
                }
            }
        }catch(ApiException ex){
            String errorCode=Util.errorMessage(ex);
            boolean retry=false;
            // An INVALID_SESSION_ID fault triggers at most MAX_SESSION_RETRIES (1)
            // re-authentication and retry. Any other error, or a failed re-login, rethrows the
            // original exception.
            if(errorCode.contains("INVALID_SESSION_ID")&&
                                  retryCount<MAX_SESSION_RETRIES){
                retry=SessionHelper.initiateSessionIfNeeded(0,
                       (ConnectionInfo)context.getAttribute("connection"),context,requestParams);
                if(retry){
                    //save the updated session information in our properties
                    SessionHelper.populateProperties(context,requestParams);
                    retryCount++;
                    executeWithRetry(operation,reportAction,retryCount);
                }
            }

            if(!retry) throw ex;
        }
    }

    /**
     * Adds the relation XML of each new field value of the statement
     * as a request parameter prefixed with "new:".
     * @throws ApiException if a problem occurs
     */
    protected void putNewFieldValues() throws ApiException{
        SoqlBuilder soqlBuilder = new SoqlBuilder(connection,query.getTarget());
        Hashtable fieldInfo= soqlBuilder.buildRelationXml();
        Enumeration keys=fieldInfo.keys();
        while(keys.hasMoreElements()) {
            String key=(String)keys.nextElement();
            String value=(String)fieldInfo.get(key);
            requestParams.setValue("new:"+key,value);
        }
    }

    /**
     * Adds the request parameters describing each polymorphic relation
     * of the statement.
     * @throws ApiException if a problem occurs
     */
    protected void addPolymorphicParams() throws ApiException{
        for (PolymorphicRelation relation :
               new SoqlBuilder(connection,query.getTarget()).getPolymorphicRelations()){
           requestParams.removeValue("new:"+relation.fieldName);
           requestParams.removeValue("new:"+relation.fieldName+"Type");
           requestParams.removeValue("new:"+relation.fieldName+"ExternalFieldName");
           requestParams.addValue("polymorphicRelationshipName",relation.relationshipName);
           requestParams.addValue("polymorphicFieldValue",relation.fieldValue);
           requestParams.addValue("polymorphicFieldType", relation.typeValue);
           requestParams.addValue("polymorphicExternalFieldName", relation.externalFieldValue);
        }
    }

    public boolean executeOperation(String operation,ReportAction
                                             reportAction) throws ApiException{
            boolean result=false;
            StatementType statementType=getOperationType();
            String tableName=getOperationTable();

            //if a statement type can't be identified it's not part of what we handle
            if(statementType!=StatementType.UNKNOWN&&!Util.isNullOrEmpty(tableName)){
                result=true;
                // An INSERT that names [externalidcolumn] is turned into an upsert, keyed on that
                // column's value.
                if(statementType==StatementType.INSERT&&query.getText().toLowerCase().contains("[externalidcolumn]")){
                    operation =OP_UPSERT_ROW;
                    statementType=StatementType.UPSERT;
                }
                executeSoapBatches(tableName,statementType,operation,reportAction);
            }
            return result;
        }


    public void executeSoapBatches(String tableName,StatementType statementType
                                   ,String operation,ReportAction
                                   reportAction) throws ApiException{
        String command="";
        String request="";
        if(statementType==StatementType.INSERT){
            command="insert";
            request="create";
        }else if(statementType==StatementType.UPDATE){
            command="update";
            request="update";
        }else if(statementType==StatementType.UPSERT){
            command="upsert";
            request="upsert";
        }else if(statementType==StatementType.DELETE){
            command="delete";
            request="delete";
        }

        //read the rows we send to the destination
        QueryContext dataObjects=((ConnectionConfig)connection).getDataObjects();
        BulkRowReader bulkData;
        try{
            bulkData=dataObjects.getRows(new TableRef(tableName));
        } catch(Exception ex){
            throw new ApiException("",CodedException.describe(ex));
        }

        boolean allornone=Util.toBoolean(connection.getProperty("allornone"),false);
        int count=0;
        // A SOAP call carries at most 200 records. The batchsize property can only lower this, and
        // values of 0 or less, or 200 and above, are ignored.
        int soapMaxRows=200;
        if(!Util.isNullOrEmpty(connection.getProperty("batchsize"))){
            int batchSize=Util.parseInt(connection.getProperty("batchsize"));
            if(batchSize>0&&batchSize<soapMaxRows)
                soapMaxRows=batchSize;
        }

        int rowsProcessed=0;
        requestParams.setValue("throwsoaperrors",
                (allornone+"").toLowerCase());
        results.clear();

        SchemaCreator2 currentOp=createOperation(operation);
        if(bulkData.getRowCount()>0){
            String lastKey="";
            boolean lastKeySent=false;

            ColumnMapper mapper=new ColumnMapper(bulkData,query,connection);
            StringBuilder soapBody=new StringBuilder();
            StringBuilder sObjectXml=new StringBuilder();

            String objectName=resolvePhantomTable(stripCustomSuffix,connection,query.getTarget().getName());

            while(bulkData.next()){
                // AllOrNone is limited to 200 rows. rowsProcessed resets with each request, so the
                // check fails once 200 rows are sent and more remain.
                if(allornone&&rowsProcessed>=200){
                    throw new ValidationException("The AllOrNone connection property cannot be used when "+
                            command+"ing more than 200 records at a time. Please set AllOrNone to false.");
                }

                //set the key column if we're doing an operation where a key is used
                if(statementType==StatementType.UPSERT&&lastKey.equals("")){
                    //find the index of the key value
                    int keyColumnIndex=bulkData.findColumn("externalidcolumn");
                    try{
                        String testKey=bulkData.getString(keyColumnIndex);
                        if(!Util.isNullOrEmpty(testKey)){
                            lastKey=testKey;
                        }else{
                            lastKey="id";
                        }
                    } catch(Exception listex){
                        throw new ApiException("BulkRowsManger",Util.errorMessage(listex),listex);
                    }
                }

                if(soapBody.length()==0){
                    soapBody.append("<"+request+" xmlns=\""+"urn:enterprise.soap.sforce.com\">");
                }

                //see if Id is specified if this is an update or delete
                if(command.equals("update")||command.equals("delete")){
                    int idColumnIndex=bulkData.findColumn("id");
                    String idValue;
                    try{
                        idValue = bulkData.getString(idColumnIndex);
                    } catch(Exception listex) {
                        throw new ApiException("BulkRowsManager", Util.errorMessage(listex), listex);
                    }
                    if(Util.isNullOrEmpty(idValue)){
                        throw new ApiException("IdNotFound","The Id column was not specified for " +
                                "all the rows to be updated or deleted.");
                    }
                }

                //a delete only sends the ids
                if(statementType==StatementType.DELETE){
                    int idColumnIndex=bulkData.findColumn("id");
                    String idValue;
                    try{
                        idValue=bulkData.getString(idColumnIndex);
                    } catch(Exception listex){
                        throw new ApiException("BulkRowsManager",Util.errorMessage(listex),listex);
                    }

                    soapBody.append("<ids>").append(Util.escapeXml(idValue)).append("</ids>");
                }else{
                    //if this is an upsert, make sure the key column is included
                    if(lastKeySent==false&&statementType==StatementType.UPSERT&&!lastKey.equals("")){
                        soapBody.append("<externalIDFieldName>").
                        append(Util.escapeXml(lastKey)).append("</externalIDFieldName>");
                        lastKeySent=true;
                    }
                    appendSObjects(soapBody,sObjectXml,objectName,bulkData,
                            statementType,mapper);
                }
                rowsProcessed++;
                count++;

                // Rows go out in chunks of soapMaxRows, and the remainder is sent after the loop.
                // For example, 450 rows with a limit of 200 make calls of 200, 200 and 50.
                if(rowsProcessed==soapMaxRows){
                    soapBody.append("</"+request+">");

                    //invoke the web service
                    requestParams.setValue("soapbody",soapBody.toString());
                    execute(currentOp,reportAction);

                    soapBody.setLength(0);
                    rowsProcessed=0;
                    // externalIDFieldName must open each new request body, so it is marked unsent
                    // again after every flush.
                    lastKeySent=false;
                }
            }

            //any remaining rows
            if(rowsProcessed>0){
                soapBody.append("</"+request+">");

                //invoke the web service
                requestParams.setValue("soapbody",soapBody.toString());

                execute(currentOp,reportAction);
            }
         }
    }

    /**
     * Populates the body of the SOAP message with sObject elements.
     * @param soapBody
     * @param nullElements
     * @param objectName
     * @param bulkData
     * @param statementType
     * @param mapper
     * @throws ApiException
     */
    private static void appendSObjects(StringBuilder soapBody,StringBuilder nullElements,
                                       String objectName,BulkRowReader bulkData,
                                       StatementType statementType,ColumnMapper mapper)
                                       throws ApiException{
        // The fieldsToNull buffer is reused across rows and cleared here. Null markers are
        // appended after all set values, just before </sObjects>.
        nullElements.setLength(0);
        soapBody.append("<sObjects xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:type='ns:"+objectName+"' "+
                "xmlns:ns='urn:sobject.enterprise.soap.sforce.com'>");

        for(int j=0;j<mapper.columnNames.length;j++){
            if(mapper.columns[j]==null&&mapper.relationshipParts[j]==null) continue;
            if(mapper.columns[j]!=null&&mapper.columns[j].isReadOnly()
                &&!mapper.columns[j].isUpdateable()) continue;
            //if this is an insert operation make sure
            //we only include createable fields as per the
            //Salesforce requirements
            if(statementType==StatementType.INSERT&&
               mapper.columns[j]!=null){
                if(!Util.toBoolean(mapper.columns[j].getAttribute("iscreateable"),true)) continue;
            }

            //skip externalIdColumn which is just a key column
            //and not an actual SObject field
            if(mapper.internalNames[j].equals("externalidcolumn")){
                continue;
            }

            //get the value
            String value;
            try{
                value=bulkData.getString(mapper.columnIndexes[j]);
            } catch(Exception sqle){
                throw new ApiException("BulkRowsManager",Util.errorMessage(sqle),sqle);
            }

            if(Util.isNullOrEmpty(value)){
                nullElements.append("<ns:fieldsToNull>").append(mapper.internalNames[j]).
                             append("</ns:fieldsToNull>");
            }else if(mapper.relationshipParts[j]==null&&mapper.columns[j]!=null){
                soapBody.append("<ns:").append(mapper.internalNames[j]).append(">");

                soapBody.append(Util.escapeXml(formatValue(mapper.columns[j],value)));

                soapBody.append("</ns:").append(mapper.internalNames[j]).append(">");
            }else if(mapper.relationshipParts[j]!=null){

                // A relationship column "Account.ExtId__c" becomes
                // <ns:Account><ExtId__c>value</ExtId__c></ns:Account>.
                String format="<ns:{0}><{1}>{2}</{1}></ns:{0}>";
                soapBody.append(Util.format(format,new String[]{mapper.relationshipParts[j][0],
                                mapper.relationshipParts[j][1],Util.escapeXml(value)}));
            }
        }

        //check to see if there's any null elements
        if(nullElements.length()>0)  soapBody.append(nullElements.toString());
        soapBody.append("</sObjects>");
    }




    /**
     * Processes Salesforce SOAP call return values. Takes a vector of ResultRows and adds
     * a row for each of them to the result table.
     * @param result the result of a salesforceCreate, salesforceUpsert, salesforceDelete,
     * salesforceUpdate, salesforceUpsert SOAP operation. This vector is generated from
     * SOAP input converted from the SOAP return value.
     * @param operationName the current operation being handled
     *
     * @throws ApiException if a problem occurs
     */
    public void collectResults(Vector result, String operationName)
                                             throws ApiException{
        //collect all of the results
        QueryContext dataObjects=((ConnectionConfig)connection).getDataObjects();

        String operationType=null;
        if(Util.equalsIgnoreCase(OP_ADD_ROW,operationName)){
            operationType="CREATED";
        }else if(Util.equalsIgnoreCase(OP_UPDATE_ROW,operationName)){
            operationType="UPDATED";
        } else if(Util.equalsIgnoreCase(OP_DELETE_ROW,operationName)){
            operationType="DELETED";
        }

        // Each row is added to the result table as success, status code, message, type-or-code,
        // affected count, operation type and id.
        for(int x=0;x<result.size();x++){
            Vector resultRow=new Vector();

            ResultRow returnValue=(ResultRow)result.get(x);
            // For an upsert, the operation type comes from each result's "created" flag. A missing
            // flag counts as CREATED.
            if(Util.equalsIgnoreCase(OP_UPSERT_ROW,operationName)){
                boolean created=
                Util.toBoolean(returnValue.getField("created"),true);
                operationType=(created?"CREATED":"UPDATED");
            }

            boolean success=
               Util.toBoolean(returnValue.getField("success"),false);;

            String id=returnValue.getField("id");
            resultRow.add((success?"True":"False"));

            resultRow.add(returnValue.getField("errors_statuscode"));
            resultRow.add(returnValue.getField("errors_message"));

            // Failed rows repeat the status code in the column that holds the operation type for
            // successful rows.
            if(success){
                 resultRow.add(operationType);
            }else{
                 resultRow.add(returnValue.getField("errors_statuscode"));
            }

            resultRow.add((success?"1":"0"));
            resultRow.add(operationType);
            resultRow.add(id);

            //add to table of results
            try{
                dataObjects.addRow(QueryContext.RESULT_TABLE,resultRow);
            } catch(Exception e) {
                throw new ApiException("BulkRowsManager",Util.errorMessage(e),e);
            }
        }
    }

    public String buildCreateMetadata(ColumnList<ColumnDef> columnDefs,String tableName,ArrayList<String>
                                      customFieldFullNames) throws ApiException{

        StringBuilder xb=new StringBuilder();
        xb.append("<createMetadata xmlns=\"http://soap.sforce.com/2006/04/metadata\">");
        for(ColumnDef column:columnDefs){
            xb.append("<metadata xsi:type=\"CustomField\">");
            // A column "Name" on table T becomes the custom field "T.name__c", "Score__c" "T.score__c".
            String name=column.name.toLowerCase();
            String fullName=tableName+"."+(name.endsWith("__c")?name:name+"__c");
            //Collect Full Names
            if(column.nullable){
                customFieldFullNames.add(fullName);
            }
            appendCustomField(fullName,column,xb);
            xb.append("</metadata>");
        }
        xb.append("</createMetadata>");
        return xb.toString();

    }

    public String buildUpdateProfile(ArrayList<String> customFieldFullNames) throws ApiException{

        StringBuilder xb=new StringBuilder();
        xb.append("<updateMetadata xmlns=\"http://soap.sforce.com/2006/04/metadata\">");
        xb.append("<metadata xsi:type=\"Profile\">");
        xb.append("<fullName>Admin</fullName>");
        for(String fieldName : customFieldFullNames) {
            xb.append("<fieldPermissions>");
            xb.append("<editable>true</editable>");
            xb.append("<field>"+fieldName+"</field>");
            xb.append("<readable>true</readable>");
            xb.append("</fieldPermissions>");
        }
        xb.append("</metadata>");
        xb.append("</updateMetadata>");
        return xb.toString();

    }
    
  
    public void appendCustomField(String fullName,ColumnDef columnDef,StringBuilder xb)
            throws ApiException
    {
                // Primary keys are rejected before any XML is written, so the externalId branch
                // below is never reached.
                if(columnDef.primaryKey)
                    throw new ApiException("500","You can not deifine a column as Primary Key for a custom object." +
                            "Instead you can use the 'Id column autogenerated by Salesforce.");
                String type="";
                try {
                    type=mapSqlTypeToSalesforce(columnDef.typeName);
                } catch(Exception e){
                    throw new ApiException("500",Util.errorMessage(e));
                }
                xb.append("<fullName>").append(fullName).append("</fullName>");
                xb.append("<label>").append(columnDef.name).append("</label>");
                xb.append("<type>").append(type).append("</type>");
                if(Util.equalsIgnoreCase(type,"LongTextArea")){
                    xb.append("<visibleLines>10</visibleLines>");
                }
                if(!Util.isNullOrEmpty(columnDef.defaultValue)){
                    xb.append("<defaultValue>").append(columnDef.defaultValue).append("</defaultValue>");
                }
                if(!columnDef.nullable){
                    xb.append("<required>true</required>");
                }
                if(columnDef.primaryKey){
                    xb.append("<externalId>true</externalId>");
                }

                // Number fields get a precision (18 by default) and a scale (0 by default). Other
                // types get a length only when a size is given.
                if(type.equals("Number")){
                    String precision=(Util.isNullOrEmpty(columnDef.size)?"18":
                    columnDef.size);
                    String scale=(Util.isNullOrEmpty(columnDef.scale)?"0":
                    columnDef.scale);
                        xb.append("<precision>").append(precision).append("</precision>");
                        xb.append("<scale>").append(scale).append("</scale>");
                }else if(!Util.isNullOrEmpty(columnDef.size)){
                        xb.append("<length>").append(columnDef.size).append("</length>");
                }                
    }    
    
    public String mapSqlTypeToSalesforce(String sourceType){
        if (Util.equalsIgnoreCase(sourceType, "tinyint") ||
                Util.equalsIgnoreCase(sourceType,"smallint") ||
                Util.equalsIgnoreCase(sourceType,"int") ||
                Util.equalsIgnoreCase(sourceType,"integer") ||
                Util.equalsIgnoreCase(sourceType,"long") ||
                Util.equalsIgnoreCase(sourceType,"double") ||
                Util.equalsIgnoreCase(sourceType,"float") ||
                Util.equalsIgnoreCase(sourceType,"bigint") ||
                Util.equalsIgnoreCase(sourceType,"decimal") ||
                Util.equalsIgnoreCase(sourceType,"numeric"))
            return "Number";
        if (Util.equalsIgnoreCase(sourceType,"date"))
            return "Date";
        if (Util.equalsIgnoreCase(sourceType,"time"))
            return "Time";
        if (Util.equalsIgnoreCase(sourceType,"timestamp") ||
            Util.equalsIgnoreCase(sourceType,"datetime"))
            return "DateTime";
        if(Util.equalsIgnoreCase(sourceType, "longtext")){
            return "LongTextArea";
        }
        // Any type not listed maps to Text, and that includes a null type.
        return "Text";        
    }

    /**
     * Builds the report JSON without field information.
     * @param reportFilter SOQL-ish string describing the filters to apply.
     * @return JSON string with all the details for the criteria.
     * @throws ApiException if a problem occurs.
     */
    public String buildReportJsonSimple(String reportFilter) throws ApiException{
        return buildReportJson(reportFilter,null);
    }

    /**
     * Builds a JSON message to be sent to a custom report. Appends any filter to query
     * the custom report with.
     * @param reportFilter (optional) the filter in "Field1=value1 AND field2=value2"
     * format
     * @param aliasTable table containing field information so that field names that have
     * been remapped to include internal Salesforce names rather than the label names
     * can be used in the filter.
     * @return the JSON describing the report type
     * @throws ApiException if problem occurs
     */
    public String buildReportJson(String reportFilter, FieldTable aliasTable) throws ApiException{
        JsonBuilder jb=new JsonBuilder();


        //since we've been provided "WHERE", load
        //it into an AND/OR structure.
        StringBuilder filterFormula=new StringBuilder();
        // The filter is parsed by wrapping it in a dummy SELECT. Input such as "WHERE a='1'"
        // yields that WHERE tree, and a missing WHERE clause is an error.
        String queryString="Select * from foo "+reportFilter;

        SelectStatement select=SelectStatement.parse(queryString);

        if(select.getTarget()==null||select.getSelect().getWhere()==
                                      null){
            throw Messages.createException("500","Failed to parse report filter [{0}].",new Object[]{reportFilter});
        }else{
            QueryTarget query=select.getSelect();
            // A one-element array acts as a counter shared across recursive calls. It numbers
            // filters from 1 in the order they appear in the tree.
            int[] index={1};

            //collect the custom report parameters specified as part of the WHERE clause
            appendReportFilter(aliasTable,query.getWhere(),jb,filterFormula,index);

            jb.set("/json/reportMetadata/hasDetailRows","true", JsonOp.BOOLEAN);
            jb.set("/json/reportMetadata/hasRecordCount","true", JsonOp.BOOLEAN);

            //check if the order by is present and append details to the JSON
            if(query.getOrderBy().size()>0){
                //handle any sort options
                ColumnList columnList=query.getOrderBy();
                for(int x=0; x<columnList.size();++x){
                    jb.set("/json/reportMetadata/sortBy["+x+"]/sortColumn",
                           resolveInternalName(aliasTable,((SortSpec)query.getOrderBy().get(x)).getColumnName()), JsonOp.STRING);
                    //add the sort order
                    jb.set("/json/reportMetadata/sortBy["+x+"]/sortOrder",
                           ColumnAttributes.sortOrderName(((SortSpec)query.getOrderBy().get(x)).getDirection()), JsonOp.STRING);
                }
            }

            //handle criteria for report filters
            jb.set("/json/reportMetadata/reportBooleanFilter",
                    filterFormula.toString(), JsonOp.STRING);
        }
        return jb.toString();
    }

    /**
     * @param aliasTable
     * @param where
     * @param json
     * @param filterFormula
     * @param index
     * @throws ApiException
     */
    protected void appendReportFilter(FieldTable aliasTable, BaseComponent
            where,JsonBuilder json,StringBuilder filterFormula, int[] index)
            throws ApiException{

        if(where instanceof AndOrCondition){
           AndOrCondition condition=(AndOrCondition)where;
            LogicalOp logicalOp=condition.getOperator();
            // AND and OR nodes are parenthesised. (a AND (b OR c)) gives "(1 AND (2 OR 3))", which
            // matches reportFilters[0..2].
            if(logicalOp==LogicalOp.And||logicalOp==LogicalOp.Or){
                filterFormula.append("(");
                appendReportFilter(aliasTable,condition.getLeft(),json,
                                         filterFormula,index);
                filterFormula.append(" ").append(
                        ColumnAttributes.logicalOperatorName(condition).toUpperCase()).
                        append(" ");
                appendReportFilter(aliasTable,condition.getRight(),json,
                                            filterFormula,index);
                filterFormula.append(")");
            }
        }else if(where instanceof ComparisonCriteria){
            ComparisonCriteria condition=(ComparisonCriteria)where;
            ColumnRef column=(ColumnRef)condition.getLeft();
            // Only column-versus-constant comparisons are allowed in report filters.
            if(!(condition.getRight() instanceof ConstantValue)){
                throw new ApiException("SalesforceReportException",
                        "Invalid filter criteria " +
                                "in ReportFilter parameter. Criteria must be in the " +
                                "format: WHERE ColumnName='value'.");
            }
            ConstantValue constant=(ConstantValue)condition.getRight();
            String operator = mapFilterOperator(condition.getOperatorText());
            String value=constant.getValue().asString((String)null);
            json.set("/json/reportMetadata/reportFilters["+
                    (index[0]-1)+"]/column",getReportColumnName(aliasTable,column),JsonOp.STRING);
            json.set("/json/reportMetadata/reportFilters["+
                    (index[0]-1)+"]/operator", operator,JsonOp.STRING);
            json.set("/json/reportMetadata/reportFilters["+
                    (index[0]-1)+"]/value", value,(value==null)?JsonOp.NULL:JsonOp.STRING);

            //add reference to entry like "1" for "(1 AND 2)"
            filterFormula.append(index[0]);
            index[0]++;
        }
    }

    /**
     * Returns the column name of columnExpression, 
     * after resolving aliases. 
     * 
     * @param aliasTable table containing field information so that field names that have
     * been remapped to include internal Salesforce names rather than the label names
     * can be used in the filter.
     * @param columnExpression column reference for which to 
     *  return a name
     * @return the name in the appropriate alias
     * @throws ApiException
     */
    private static String getReportColumnName(FieldTable
            aliasTable,ColumnRef columnExpression) throws
            ApiException{
        StringBuilder columnName=new StringBuilder();

        if(columnExpression.getTableRef()!=null){
            columnName.append(columnExpression.getTableRef().getAlias()).append(".");
        }
        columnName.append(resolveInternalName(aliasTable,columnExpression.getColumnName()));
        return columnName.toString();
    }

    /**
     * Maps the object name to the internal name for tables/objects/entities.
     * @param aliasTable the table to look in
     * @param objectName the object name in domain terms
     * @return the equivalent internal Salesforce representation of the objectName
     * @throws ApiException
     */
    private static String resolveInternalName(FieldTable aliasTable, String objectName) throws ApiException {
        String resolved;
        int index;
        // A name resolves to its internal name only when the alias table contains it and it has an
        // other:internalName attribute. Otherwise it is returned unchanged.
        if(aliasTable!=null&&(index=aliasTable.indexOf(objectName,null))>-1&&
                              aliasTable.getColumn(index).getAttribute("other:internalName")!=null){
            //resolve the name to the Salesforce internal representation
            resolved=aliasTable.getColumn(index).getAttribute("other:internalName");
        }else{
            //return the value that was passed in
            resolved=objectName;
        }
        return resolved;
    }


    /**
     * Maps the suffix of a field name to the appropriate JSON filter name.
     * @param filterOperation the SQL style of filter
     * @return the equivalent JSON filter suffix
     * @throws ApiException
     */
    protected  String mapFilterOperator(String filterOperation) throws ApiException{
        if (filterOperation.equals("=")) return "equals";
        if (filterOperation.equals("!=")) return "notEqual";
        if (filterOperation.equals("<")) return "lessThan";
        if (filterOperation.equals(">")) return "greaterThan";
        if (filterOperation.equals("<=")) return "lessOrEqual";
        if (filterOperation.equals(">=")) return "greaterOrEqual";
        // Unmapped operators are passed through as they are.
        return filterOperation;
    }


    private BulkBatch createBulkBatch(String jobId, String aggregate, String contentType,
            String tmpDir,int batchSize, String loggingInfo,boolean serial) throws ApiException {
        DatabaseObject row=context.newRow();
        // Each batch gets its own copy of the request parameters, so concurrent batches do not
        // share the job or body values.
        Util.copyValues(requestParams,row,true);
        row.setValue("id",jobId);
        row.setValue("aggregate",aggregate);
        row.setValue("contenttype",contentType);
        row.setValue("temporarydirectory",tmpDir);
        row.setValue("loggingbatchid",loggingInfo);

        int timeout=Util.toInt(requestParams.getValue("Timeout"),60);

        BulkBatch batch=context.startBatch(new CreateBatchOperation(),row);
        batch.setInterval(batchSize);
        batch.setThreadCount(1);
        batch.setTimeout(timeout);

        // This is called only when the flag is true, which is the default parallel mode.
        if(serial) batch.waitFor(0);

        return batch;
    }


    private String createBulkJob(ConnectionInfo connection,ReportAction reportAction,String objectName,
                               String operation,String contentType,String columnName) throws ApiException{
        String concurrencyMode="Parallel";

        if(!Util.isNullOrEmpty(connection.getProperty("BulkAPIConcurrencyMode"))){
            // Only "serial" in any case selects Serial. Every other value keeps Parallel.
            if("serial".equals(connection.getProperty("BulkAPIConcurrencyMode").toLowerCase())){
               concurrencyMode="Serial";
            }
        }

        requestParams.setValue("ObjectName", resolvePhantomTable(stripCustomSuffix, this.connection, objectName));
        requestParams.setValue("Action",operation);
        requestParams.setValue("ConcurrencyMode",concurrencyMode);
        requestParams.setValue("ContentType",contentType);
        requestParams.setValue("ExternalIdColumn",columnName);
        // ReuseJob asks for an existing matching job instead of a new one.
        requestParams.setValue("ReuseJob","true");


        results.clear();

        execute(new CreateJobOperation(),reportAction);

        // The job id comes from the first result that CreateJobOperation adds. An empty result
        // means no job.
        if(results.size()==0){
            throw new ValidationException("Unable to create a job for the batch!");
        }

        return ((ResultRow) results.elementAt(0)).getField("id");
    }


    /**
     * This blocks until at least one batch finishes. It polls each live batch for 10 units in
     * turn, records its id and closes it. Null entries mark batches that were already collected.
     */
    private void waitForAnyBatch(ArrayList<BulkBatch> batches,ArrayList<String> batchIds) throws
            ApiException{


        boolean done=false;
        while(!done){
             for(int x=0;x<batches.size();x++){
                    BulkBatch batch=(BulkBatch) batches.get(x);
                    if(batch!=null){

                        int interval=10;
                        if(batch.waitFor(interval)){
                            //update the batch id
                            batchIds.set(x,batch.getResult().getValue("id"));
                             //clean up the thread resources
                            batches.set(x,null);
                            batch.close();

                            // Only one batch is collected per call, so each caller decrements
                            // batchOutstanding by one.
                            done=true;
                            break;
                        }
                    }
            }
        }
    }


    private void saveBatchInfo(String batchId,int rowCount,String jobId,String objectName,
            QueryContext tempTables,boolean saveResults) throws ApiException{
        try{
            DatabaseObject row=context.newRow();
            row.setValue("batchid",batchId);
            row.setValue("jobid",jobId);
            row.setValue("TableName",objectName);
            tempTables.insertRecord("Info#TEMP",row);

            //if the result table exists then save the results
            if(saveResults){
                Vector resutlRow=new Vector();
                resutlRow.add("true");
                resutlRow.add(null);
                resutlRow.add(null);
                resutlRow.add(null);
                resutlRow.add(rowCount+"");
                resutlRow.add(batchId);
                resutlRow.add(jobId);
                resutlRow.add(objectName);
                resutlRow.add(null);
                tempTables.addRow(QueryContext.RESULT_TABLE,resutlRow);
            }
       } catch(ApiException e){
            throw e;
       }catch(Exception e) {
            throw new ApiException("Salesforce",Util.errorMessage(e),e);
        }
    }



    private int countBatchResults(ArrayList<String> batchIds,String jobId,String contentType,String objectName,
                                  QueryContext tempTables, boolean count) throws Exception{
        int inserted=0;

        for(String batchId:batchIds){
            //save and associate to temporary table
            DatabaseObject row=context.newRow();
            row.setValue("batchid",batchId);
            row.setValue("jobid",jobId);
            row.setValue("TableName",objectName);
            tempTables.insertRecord("Info#TEMP",row);

            requestParams.setValue("jobid",jobId);
            requestParams.setValue("batchid",batchId);
            requestParams.setValue("contenttype",contentType);

            for(DatabaseObject job:context.fetchRows(new GetBatchResultsOperation(),requestParams)){
                Vector resultRow=new Vector();
                boolean success=Util.equalsIgnoreCase(job.getValue("success"),"true");

                if(success){
                    inserted++;
                }

                if(count){
                    resultRow.add((success?"true":"false"));
                    resultRow.add((success?"1":"0"));
                    resultRow.add(job.getValue("errors_statuscode"));
                    resultRow.add(job.getValue("errors_message"));
                    resultRow.add((success?"1":"0"));
                    resultRow.add(batchId);
                    resultRow.add(jobId);
                    resultRow.add(objectName);
                    resultRow.add(job.getValue("id"));
                    tempTables.addRow(QueryContext.RESULT_TABLE,resultRow);
                }

            }

        }
        return inserted;
    }


    /**Executes a batch operation.
     * @param reportAction action to take on successful return to report results
     * to the server or null if the operation doesn't report results back.
     * @throws ApiException 
     * @returns true if the operation was handled, else false.
     */
    protected boolean executeBulk(ReportAction reportAction) throws
                                                  ApiException{
        boolean result=false;
        String queryText=query.getText();
        String command="";

        StatementType type=getOperationType();
        String objectName=getOperationTable();

        //if a statement type can't be identified it's not part of what we handle
        if(type!=StatementType.UNKNOWN&&!Util.isNullOrEmpty(objectName)){
            if(type==StatementType.INSERT){
                command="insert";

                if(queryText.toLowerCase().contains("[externalidcolumn]")){
                    command="upsert";
                }

            }else if(type==StatementType.UPDATE){
                command="update";
            }else if(type==StatementType.DELETE){
                command="delete";
            }else if(type==StatementType.UPSERT){
                command="upsert";
            }


            ConnectionInfo currentConnection=(ConnectionInfo)context.getAttribute("connection");
            QueryContext dataObjects=((ConnectionConfig)connection).getDataObjects();

            //see if the result table is supported
            boolean saveResults=false;

            try{
                // Per-row results are written only when LastResultInfo exists. Otherwise only
                // @affectedrows is set.
                saveResults=dataObjects.tableExists("LastResultInfo");
            } catch(Exception e){
                throw new ApiException("Salesforce",Util.errorMessage(e),e);
            }

             int defaultBatchSize=DEFAULT_BATCH_SIZE;
            if(!Util.isNullOrEmpty(currentConnection.getProperty("batchsize"))) {
                int batchSize=Util.parseInt(currentConnection.getProperty("batchsize"));
                // The bulk batch size can only be lowered from 10000, and values of 0 or less are
                // ignored.
                if(batchSize>0&&batchSize<DEFAULT_BATCH_SIZE) defaultBatchSize=batchSize;
            }

            result=true;
 
            String objectNameXml=query.getTarget().getName();
            String columnForKey="";

            if(command.equals("upsert")){
                // Upserts start with "id" as the key, which is replaced later by the first row's
                // externalidcolumn value if one is present.
                columnForKey="id";
            }

            //read the rows we send to the destination
            BulkRowReader bulkData;
            try
            {
                bulkData=dataObjects.getRows(new TableRef(objectName));
            } catch(Exception ex){
                throw new ApiException("",CodedException.describe(ex));
            }

            //the id of the bulk job
            String jobId=null;

            //construction variables
            ColumnMapper mapper=new ColumnMapper(bulkData,query,currentConnection);
            StringBuffer buffer=new StringBuffer();

            //the content type for the job
            String contentType="ZIP_XML";
            String batchContentType="XML";
            if(!Util.isNullOrEmpty(currentConnection.getProperty("BulkAPIContentType"))){
                if(currentConnection.getProperty("BulkAPIContentType").toLowerCase().equals("xml")) {
                    contentType="XML";
                    batchContentType="XML";
                }else if(currentConnection.getProperty("BulkAPIContentType").toLowerCase().equals("zip_xml")) {
                    contentType="ZIP_XML";
                    batchContentType="XML";
                }else if(currentConnection.getProperty("BulkAPIContentType").toLowerCase().equals("csv")) {
                    contentType="CSV";
                    batchContentType="CSV";
                }else if(currentConnection.getProperty("BulkAPIContentType").toLowerCase().equals("zip_csv")) {
                    contentType="ZIP_CSV";
                    batchContentType="CSV";
                }
            }

            //determine whether to wait for the batch results
            boolean waitForResults=Util.toBoolean(requestParams.getValue("WaitForBulkResults"),false);

            //headers are only used with CSV.
            StringBuilder csvHeaders=new StringBuilder();
            if(batchContentType.equals("CSV")){
                for(int x=0;x<mapper.columnNames.length;x++){
                    ColumnInfo column=mapper.columns[x];
                    if(column==null&&mapper.relationshipParts[x]==null) continue;
                    if(column!=null&&column.isReadOnly()
                            &&!column.isUpdateable()) continue;
                    //if this is an insert operation make sure
                    //we only include createable fields as per the
                    //Salesforce requirements
                    if(type==StatementType.INSERT&&
                       column!=null){
                        if(!Util.toBoolean(column.getAttribute("iscreateable"),true)) continue;
                    }

                    // A comma goes before a header only when an earlier header was written, so
                    // skipped leading columns leave no empty first cell. Testing x>0 alone would
                    // not be enough.
                    if(x>0&&(csvHeaders.length()!=0)){
                        csvHeaders.append(",");
                    }
                    csvHeaders.append(resolveColumnValue(stripCustomSuffix,column,mapper.internalNames[x]));
                }
                buffer.append(csvHeaders);
                buffer.append("\r\n");
            }

            results.clear();

            //the directory used during bulk operations for temporary files
            String tempDirectory=currentConnection.getProperty("temporarydirectory");

            //contains the allocated BulkBatch objects
            ArrayList<BulkBatch> batches=new ArrayList<BulkBatch>();
            ArrayList<String> batchIds=new ArrayList<String>();
            ArrayList<Integer> recordCounts=new ArrayList<Integer>();
            int totalCount=0;
            int batchNumber=0;
            int last=0;
            int batchOutstanding=0;
            String currentLoggingId=currentConnection.getProperty("_userconnection")+":batch-";

            // Despite its name, this flag is true in the default parallel mode and makes
            // createBulkBatch call waitFor(0).
            boolean serial=true;
            int maxThreads=Util.toInt(currentConnection.getProperty("MaxThreads"),5);

            if(!Util.isNullOrEmpty(currentConnection.getProperty("BulkAPIConcurrencyMode"))){
                 if("serial".equals(currentConnection.getProperty("BulkAPIConcurrencyMode").toLowerCase())){
                    // In Serial concurrency mode only one batch runs at a time. Here serial=false,
                    // so createBulkBatch does not call waitFor(0).
                    serial=false;
                    maxThreads=1;
                 }
            }

            ColumnInfo[] columns=new ColumnInfo[3];
            columns[0]=new ColumnInfo("BatchId",java.sql.Types.VARCHAR,30);
            columns[1]=new ColumnInfo("JobId",java.sql.Types.VARCHAR,30);
            columns[2]=new ColumnInfo("TableName",java.sql.Types.VARCHAR,255);
            // Info#TEMP is dropped and recreated, so each statement's batch list starts empty.
            recreateTempTable("Info#TEMP",columns,dataObjects);

            if(bulkData.getRowCount()>0){
                int commonRowIndex1=0;

                //buffer length after the last batch header, used to
                //detect rows that have not been sent yet
                int offset1=-1;
                
                if(batchContentType.equals("XML")){
                    buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
                    "<sObjects xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\" "+
                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
                }
                
                boolean firstDataCellPresent=false;

                while(bulkData.next()){
                    commonRowIndex1=commonRowIndex1+1;
                    if(batchContentType.equals("XML")){
                        buffer.append("<sObject>");
                    }

                    String value1;
                    for(int x=0;x<mapper.columnNames.length;x++){

                        // The externalidcolumn value is never sent as a field. Its first row's
                        // value replaces the "id" placeholder as the job's external id field name.
                        if(type==StatementType.UPSERT&&mapper.internalNames[x]!=null&&mapper.internalNames[x].toLowerCase().equals("externalidcolumn")){
                            if(columnForKey.equals("id")){
                                columnForKey=bulkData.getString(bulkData.findColumn("externalidcolumn"));
                            }
                            continue;
                        }

                        if(mapper.columns[x]==null&&mapper.relationshipParts[x]==null) continue;
                        if(mapper.columns[x]!=null&&mapper.columns[x].isReadOnly()
                                &&!mapper.columns[x].isUpdateable()) continue;
                        //if this is an insert operation make sure
                        //we only include createable fields as per the
                        //Salesforce requirements
                        if(type==StatementType.INSERT&&
                           mapper.columns[x]!=null){
                            if(!Util.toBoolean(mapper.columns[x].getAttribute("iscreateable"),true)) continue;
                        }

                        //get the value
                        try{
                            value1=bulkData.getString(mapper.columnIndexes[x]);
                        }catch(Exception sqle){
                            throw new ApiException("BulkRowsManager",Util.errorMessage(sqle),sqle);
                        }

                        String field=null;
                        if(!Util.isNullOrEmpty(value1)) field=formatValue(mapper.columns[x],value1);

                        //skip empty values of relationship references
                        boolean step1=(field==null
                                &&mapper.relationshipParts[x]!=null&&mapper.columns[x]==null);
                        //skip empty values of non-nullable boolean columns
                        boolean step2=(!step1&&field==null
                            &&!mapper.columns[x].isNullable()&&mapper.columns[x].getSqlType()==java.sql.Types.BOOLEAN);

                        if((step1)||(step2)) continue;

                        if(batchContentType.equals("XML")){
                            if(field==null){
                                buffer.append("<").append(mapper.internalNames[x]).append(" xsi:nil=\"true\"/>");
                            }else if(!Util.isNullOrEmpty(field)){
                                if(mapper.relationshipParts[x]!=null){
                                    buffer.append("<").append(mapper.relationshipParts[x][0]).append("><sObject><").append(mapper.relationshipParts[x][1]).append(">");
                                    buffer.append(Util.escapeXml(field));
                                    buffer.append("</").append(mapper.relationshipParts[x][1]).append("></sObject></").append(mapper.relationshipParts[x][0]).append(">");
                                }else{
                                    String fieldName=mapper.internalNames[x];
                                    buffer.append("<").append(fieldName).append(">");
                                    buffer.append(Util.escapeXml(field));
                                    buffer.append("</").append(fieldName).append(">");
                                }
                            }

                        }else if(batchContentType.equals("CSV")){
                                // The flag is never reset between rows. After the first cell of
                                // the first row, every later row starts with a comma whenever x>0,
                                // even if its leading columns were skipped.
                                if(x>0&&firstDataCellPresent){
                                    buffer.append(",");
                                }

                                if(field==null){
                                    // In CSV, "#N/A" sets the field to null, the counterpart of
                                    // xsi:nil in XML.
                                    buffer.append("#N/A");
                                }else if(!Util.isNullOrEmpty(field)){
                                    buffer.append(CsvEncoder.encode(field));
                                }

                                firstDataCellPresent=true;
                        }
                    }

                    if(batchContentType.equals("XML")){
                        buffer.append("</sObject>");
                    }else{
                        buffer.append("\r\n");
                    }

                    //the batch is full
                    if(commonRowIndex1==defaultBatchSize){
                        if(batchContentType.equals("XML")){
                            buffer.append("</sObjects>");
                        }

                        //create the job with the first batch
                        if(jobId==null){
                            jobId=createBulkJob(currentConnection,reportAction,objectNameXml,command,contentType,columnForKey);
                        }

                        //wait for any batch if the threshold of
                        //concurrent threads has been reached
                        if(batchOutstanding==maxThreads){
                            waitForAnyBatch(batches,batchIds);
                            batchOutstanding--;

                            //save the information of completed batches
                            while(!waitForResults&&last<batchNumber){
                                //see if this batch completed
                                if(batchIds.get(last)==null) break;
                                saveBatchInfo(batchIds.get(last)
                                    ,recordCounts.get(last),jobId,objectNameXml,dataObjects,saveResults);

                                //discard the saved batch Id and move the index
                                //of the completed batches
                                batchIds.set(last,null);
                                last++;
                            }
                        }

                        //add the batch to the batches collection
                        batchNumber++;
                        batches.add(createBulkBatch(jobId
                                ,buffer.toString(),contentType,tempDirectory,defaultBatchSize,
                                currentLoggingId+batchNumber,serial));

                        //add space to hold the id, ready for a value to
                        //be set later
                        batchIds.add(null);

                        //update the count of records that need to be handled
                        recordCounts.add(commonRowIndex1);
                        totalCount+=commonRowIndex1;
                        batchOutstanding++;

                        //clear the entries but reuse the capacity
                        buffer.setLength(0);

                        if(batchContentType.equals("XML")){
                            buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
                            "<sObjects xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\" "+
                            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
                            // This records the length of the bare batch header. The final flush
                            // sends a batch only when rows were appended after it.
                            offset1=buffer.length();
                       }else if(batchContentType.equals("CSV")){
                            // Later CSV batches end the header line with "\n", while the first
                            // batch uses "\r\n".
                            buffer.append(csvHeaders).append("\n");
                            offset1=buffer.length();
                       }

                        commonRowIndex1=0;

                    }
                }

                //there's some remaining data to send in the buffer.
                if(batchContentType.equals("XML")&&buffer.length()>offset1){
                    buffer.append("</sObjects>");

                    if(jobId==null){
                        jobId=createBulkJob(currentConnection,reportAction,objectNameXml,command,contentType,columnForKey);
                    }

                    //wait for any batch if the threshold of
                    //concurrent threads has been reached
                    if(batchOutstanding==maxThreads){
                        waitForAnyBatch(batches,batchIds);
                        batchOutstanding--;

                        //save the information of completed batches
                        while(!waitForResults&&last<batchNumber){
                            //see if this batch completed
                            if(batchIds.get(last)==null) break;
                            saveBatchInfo(batchIds.get(last)
                                ,recordCounts.get(last),jobId,objectNameXml,dataObjects,saveResults);

                            //discard the saved batch Id and move the index
                            //of the completed batches
                            batchIds.set(last,null);
                            last++;
                        }
                    }

                    //add the batch to the batches collection
                    batchNumber++;
                    batches.add(createBulkBatch(jobId,buffer.toString(),contentType,tempDirectory,defaultBatchSize,
                                 currentLoggingId+batchNumber,serial));

                    //add space to hold the id, ready for a value to be set later
                    batchIds.add(null);
                    //update the count of records that need to be handled
                    recordCounts.add(commonRowIndex1);
                    totalCount+=commonRowIndex1;
                    batchOutstanding++;

                }else if(batchContentType.equals("CSV")&&buffer.length()>offset1){
                    if(jobId==null){
                        jobId=createBulkJob(currentConnection,reportAction,objectNameXml,command,contentType,columnForKey);
                     }

                     //wait for any batch if the threshold of
                     //concurrent threads has been reached
                     if(batchOutstanding==maxThreads){
                         waitForAnyBatch(batches,batchIds);
                         batchOutstanding--;

                         //save the information of completed batches
                         while(!waitForResults&&last<batchNumber){
                             //see if this batch completed
                             if(batchIds.get(last)==null) break;
                             saveBatchInfo(batchIds.get(last)
                                 ,recordCounts.get(last),jobId,objectNameXml,dataObjects,saveResults);

                             //discard the saved batch Id and move the index
                             //of the completed batches
                             batchIds.set(last,null);
                             last++;
                         }
                     }

                     //add the batch to the batches collection
                     batchNumber++;
                     batches.add(createBulkBatch(jobId,buffer.toString(),contentType,tempDirectory,
                                 defaultBatchSize,currentLoggingId+batchNumber,serial));

                     batchIds.add(null);

                     //update the count of records that need to be handled
                     recordCounts.add(commonRowIndex1);
                     totalCount+=commonRowIndex1;
                     batchOutstanding++;
                }

            }

            //wait for any existing batches to finish
            while(batchOutstanding>0){
                waitForAnyBatch(batches,batchIds);
                batchOutstanding--;
            }

            //without waiting for results just save the batch information
            if(waitForResults==false){
                try{
                    while(last<batchIds.size()){
                        saveBatchInfo(batchIds.get(last),recordCounts.get(last),
                                            jobId,objectNameXml,dataObjects,saveResults);
                        //discard the saved batch Id and move the index
                        //of the completed batches
                        batchIds.set(last,null);
                        last++;
                    }
                }catch(Exception e){
                    throw new ApiException("Salesforce",Util.errorMessage(e),e);
                }

                //clear the collected results
                results.clear();

                //overwrite the affectedrows with the inserted
                if(!saveResults){
                    context.setVariable("@affectedrows",""+totalCount);
                    context.flushResults();
                }
            }//wait for the results
            else{
               int interval=Util.toInt(currentConnection.getProperty("BulkPollingInterval"),500);

               //the batches still to be completed
               Hashtable items=new Hashtable();
               for(String batchId:batchIds){
                   items.put(batchId,batchId);
               }

               requestParams.setValue("jobid",jobId);

               //loop until all batches are completed
               while(items.size()>0){
                   // Polling sleeps BulkPollingInterval milliseconds (500 by default) between
                   // status requests.
                   waitMillis(interval);

                   //get the state of the batches
                   for(DatabaseObject batch:context.fetchRows(new GetJobBatchIdsOperation(),requestParams)){
                       String batchId=batch.getValue("id");
                       if(items.containsKey(batchId)){
                           String state=batch.getValue("state");
                           // A batch is finished in any terminal state. Failed and NotProcessed
                           // batches also stop the polling.
                           boolean finished=state.equals("Completed")||state.equals("Failed")
                                                 ||state.equals("NotProcessed");

                           if(finished) items.remove(batchId);
                       }
                   }
               }

                //count the successful records of all batches
                int saved=0;
                try{
                    // Batch results are fetched in the content type used for the batches, not the
                    // zipped job type.
                    saved=countBatchResults(batchIds,jobId,batchContentType,objectNameXml,dataObjects,saveResults);
                } catch(Exception e){
                    throw new ApiException("Salesforce",Util.errorMessage(e),e);
                }

                //clear the collected results
                results.clear();

                //overwrite the affectedrows with the inserted
                if(!saveResults){
                    context.setVariable("@affectedrows",""+saved);
                    context.flushResults();
                }
            }
     }
     return result;
  }

    /**
     * Drops and creates a temporary table.
     * @param objectName
     * @param definition
     * @param tempTables
     * @throws ApiException
     */
    private static void recreateTempTable(String objectName,ColumnInfo[] definition,
                          QueryContext tempTables) throws ApiException{
        try{
            tempTables.dropTable(objectName);
        }catch(Exception e1){
            throw new ApiException("",CodedException.describe(e1));
        }

        try{
            tempTables.createTable(objectName,definition);
        }catch(Exception e){
            throw new ApiException("",CodedException.describe(e));
        }
    }



     /**
     * Determines whether the first dot in the part is part of a relationship. Will
     * ensure first dot is not part of the suffix like "foobar__c".
     * @param part
     * @param tableName
     * @return @true if part implies a relationship.
     */
    public static boolean isRelationshipReference(String part,String
            tableName){
        if(part==null) return false;

        String[] segments=Util.split(part,true,'.');
        // Two patterns count as relationships. One is a first dot right after "__r", as in
        // "Foo__r.Bar". The other is exactly two segments whose first segment is not the table
        // name, as in "Account.Name" on Contact.
        return ((part.indexOf("__r.")>0&&part.indexOf("__r.")+3==part.indexOf(".")
                  &&part.length()>part.indexOf(".")+1))
                  ||(segments.length==2&&!Util.equalsIgnoreCase(segments[0],tableName));
    }

    /**Gets the key columns for the table of the statement.
     * @throws ApiException 
     */
    protected ColumnInfo[] getPrimaryKeyColumns() throws
                                                 ApiException{
        TableRef tableReference=query.getTarget().getTableRef();
        return ColumnAttributes.getKeyColumns(connection,tableReference.getCatalog(),
                                             tableReference.getSchema(),tableReference.getTableName());
    }

    protected StatementType getOperationType(){
        StatementType result=StatementType.UNKNOWN;

        if(query.getInsert()!=null&&
                  query.getInsert().getTable()!=null){
            result=StatementType.INSERT;
        }else if(query.getDelete()!=null&&
                  query.getDelete().getTable()!=null){
            result=StatementType.DELETE;
        }else if(query.getUpdate()!=null&&
                  query.getUpdate().getTable()!=null){
            result=StatementType.UPDATE;
        }else if(query.getUpsert()!=null&&
                  query.getUpsert().getTable()!=null){
            result=StatementType.UPSERT;
        }

        return result;
    }

    protected String getOperationTable() throws ApiException{
        String result=null;

        if(query.getInsert()!=null&&
                  query.getInsert().getTable()!=null){
            result=query.getInsert().getTable().getName();
        }else if(query.getDelete()!=null&&
                  query.getDelete().getTable()!=null){
            result=query.getDelete().getTable().getName();
        }else if(query.getUpdate()!=null&&
                  query.getUpdate().getTable()!=null){
            result=query.getUpdate().getTable().getName();
        }else if(query.getUpsert()!=null&&
                  query.getUpsert().getTable()!=null){
            result=query.getUpsert().getTable().getName();
        }

        return result;
    }

    protected ColumnList<ColumnRef> getWhereCriteria() throws ApiException{
        ColumnList<ColumnRef> result=null;

        if(query.getInsert()!=null&&
                  query.getInsert().getTable()!=null){
            result=query.getInsert().getTable().getColumns();
        }else if(query.getDelete()!=null&&
                  query.getDelete().getTable()!=null){
            result=query.getDelete().getTable().getColumns();
        }else if(query.getUpdate()!=null&&
                  query.getUpdate().getTable()!=null){
            result=query.getUpdate().getTable().getColumns();
        }else if(query.getUpsert()!=null&&
                  query.getUpsert().getTable()!=null){
            result=query.getUpsert().getTable().getColumns();
        }

        return result;
    }

    /**Gets the column references owned by the operation, such as for a 
     * column list in an insert/update/delete/upsert statement.
     * 
     * @return A collection of column references, or null if
     * the statement type does not support column lists.
     */
    protected ColumnList<ColumnRef> getFilterCriteria(){
        ColumnList<ColumnRef> result=null;

        if(query.getInsert()!=null){
            result=query.getInsert().getColumns();
        }else if(query.getUpdate()!=null){
            result=query.getUpdate().getColumns();
        }else if(query.getUpsert()!=null){
            result=query.getUpsert().getColumns();
        }else if(query.getDelete()!=null){
            if(query.getDelete().getTable()!=null){
                result=query.getDelete().getTable().getColumns();
            }
        }
        return result;
    }

    /**Gets the columns of the given table.
     * @throws ApiException 
     */
    protected ColumnInfo[] getColumnsForTable(String tableName) throws
                                                      ApiException{
        return ColumnAttributes.getTableColumns(connection,tableName);
    }

    /**Gets the connection name from the connection property
     * "connectionobject".
     * @throws ApiException 
     */
    protected String getConnectionName() throws ApiException{
        return connection.getProperty("connectionobject");
    }

   /**Formats the String value based on the corrisponding column type.
    * @param column the column  specification
    * @param value the column value
    * @return the possibly tranformed column value
    */
   protected static String formatValue(ColumnInfo column,String value)
                                          throws ApiException{
       return (formatValueWithPattern(column,value,TIME_FORMAT));
  }

  /**
   * Formats the value using the DateValue2 class to use the
   * specified formatting.
   * @param column the column expecting the value
   * @param value the value to format
   * @param outputPattern the pattern used for formatting times.
   * @return the formatted value.
   *
   * @throws ApiException if a problem occurs
   */
  protected static String formatValueWithPattern(ColumnInfo column,String value,String outputPattern)
                                          throws ApiException{        
       if(column!=null){
           // Dates, timestamps and times are normalised to API formats. A Time column with value
           // "1:05 PM" is written in HH:mm:sszzz.
           int type=column.getSqlType();
           //if this is a date then format the value with
           //the correct format
           if(type==java.sql.Types.TIMESTAMP){
               value=DateValue2.parse(value,false,true)
                                               .format(DATETIME_FORMAT);
           }else if(type==java.sql.Types.DATE){
               value=DateValue2.parse(value,false,true)
                                               .format(DATE_FORMAT);
           }else if(type==java.sql.Types.TIME){
               value=DateValue2.parse(value,false,true)
                                               .format(outputPattern);
           }
       }
       return value;
  }

   /**Specifies whether there are filter columns in the parsed query.
    * @return true if there are filter criteria columns!
    */
   protected boolean hasFilterColumns(){
       return(!(query.getSelect()==null||
                                query.getSelect().getFilterColumns()==null||
                                query.getSelect().getFilterColumns().size()<=0));
   }

   /**
    * Returns the number of rows in a statement if it's valid.
    * @return the count or an empty string if invalid
    */
   protected String getRowLimit(){
       String result="";

       if(query.getTarget() instanceof QueryTarget&&
          query.getTarget() instanceof SelectQuery){
           // A negative limit means no limit, which gives an empty string.
           if(((QueryTarget)query.getTarget()).getLimit()>=0){
               result=""+((QueryTarget)query.getTarget()).getLimit();
           }
       }
       return result;
   }
   /**
    * Looks up an attribute of the column, falling back to the
    * attribute with the "OTHER:" prefix.
    * @param column the column to look in
    * @param attributeName the name of the attribute
    * @return the attribute value or null
    */
   public static String getColumnValue(ColumnInfo column,String attributeName){
        return getColumnAttribute(column,attributeName);
   }

   public static String getColumnAttribute(ColumnInfo column,String attributeName){
        String value=column.getAttribute(attributeName);
        if(value==null){
            value=column.getAttribute("OTHER:"+attributeName);
        }
        return value;
   }

    /**
     * Rewrites the specified Statement.
     * @param statement the SelectStatement to be rewritten.
     * @return the rewritten statement or the original statement if it couldn't be rewritten.
     */
    private SelectStatement rewriteQuery(SelectStatement statement){
        try{
            QueryRewriter rewriter=new QueryRewriter();
            return StatementRewriter.apply(statement,rewriter.rewrite((ConnectionConfig)connection,statement));
        } catch(Exception ex){
            // Any rewrite failure falls back to the original statement.
            return statement;
        }
    }

    
   public void waitMillis(int requiredMilliseconds) throws ApiException{
        long stopTime=System.currentTimeMillis()+requiredMilliseconds;

        //wait until the time at least elapses
        while(System.currentTimeMillis()<stopTime){
            Util.sleep(this, 50,true);
        }
   }
   
    
    /**
     * Looks up the internal name if it's a Phantom table. 
     * @param stripSuffix whether internal names should be used.
     * @param currentConnection Connection to use
     * @param tableName Table name to look up
     * @return The internal version of the table name
     * @throws ApiException
     */
    public static String resolvePhantomTable(boolean stripSuffix, 
            ConnectionInfo currentConnection,String tableName) throws ApiException{
        /* Only do phantom table translation if internal names are used
         * or the PhantomTables setting is on and the name is a phantom table.
         */
        boolean phantomOn = Util.isTrue(currentConnection.getProperty("PhantomTables"),false);
        if(stripSuffix||(phantomOn && PhantomTableCheck.isPhantomTable(tableName))){
            TableMetadata metadata = ColumnAttributes.getTableMetadata(currentConnection, null, null, tableName, true, false);
            if(metadata!=null&&metadata.getMetadataValue("internal")!=null){
                tableName=metadata.getMetadataValue("internal");
            }
        }
        return tableName;
   }
    
    /**
     * Looks up the internal name if it's a Phantom column. 
     * @param stripSuffix whether internal names should be used.
     * @param currentConnection Connection to use
     * @param tableName Table that contains the field 
     * @param fieldName Field name to look up
     * @return The internal version of the field name
     * @throws ApiException
     */
    public static String resolvePhantomColumn(boolean stripSuffix, 
            ConnectionInfo currentConnection,String tableName, 
            String fieldName) throws ApiException {
        if(stripSuffix){
            FieldTable aliasTable;
            aliasTable=ColumnAttributes.getFieldTable(currentConnection, null, null, tableName);
            if(aliasTable.indexOf(fieldName,null)>-1){
                ColumnInfo column=aliasTable.getColumnByName(fieldName);
                if(column.getAttribute("internal")!=null){
                    return column.getAttribute("internal");
                }else{
                    return fieldName;
                }
            }else{
                return fieldName;
            }
        }else{
            return fieldName;
        }
    }
    
    public static String resolveInternalColumnName(boolean stripSuffix, FieldTable aliasTable,String columnName) throws ApiException{
        if(stripSuffix&&aliasTable!=null){
            int index;
            if((index=aliasTable.indexOf(columnName,null))>-1){
                ColumnInfo column=aliasTable.getColumn(index);
                if(column.getAttribute("internal")!=null){
                    return column.getAttribute("internal");
                }else{
                    return columnName;
                }
            }else{
                return columnName;
            }
        }else{
            return columnName;
        }
    }



    
    /**
     * Returns the appropriate value for a column based on the stripCustomSuffix
     * parameter.
     * @param stripSuffix whether the column's internal name should be used.
     * @param column the column being looked up
     * @param defaultValue the value to be returned if the column is null.
     * @return the resolved column name
     */
    public static String resolveColumnValue(boolean stripSuffix,ColumnInfo column,
                                            String defaultValue){
        String result;
        //a null column resolves to the default value
        if (column!=null) {
	    if(stripSuffix&&column.getAttribute("internal")!=null){
	        result=column.getAttribute("internal");
	    }else{
	        result=column.getName();
	    }
        } else {
	    result=defaultValue;
	}

        return result;
    }


    public static boolean isSalesforceCustomName(String columnName){
        boolean result=false;
        String[] patterns={"__c","__s","__r"};
        if(columnName!=null){
            for(String pattern:patterns){
                if(columnName.endsWith(pattern)){
                    result=true;
                    break;
                }
            }
        }
        return result;
    }

     /**
     * Modifies the column name to ensure it has a unique name in the collection.
     * @param nameCollection the names used so far
     * @param newName the new name being appended, possibly made unique
     * @return the actually used name
     */
    public static String makeUniqueName(List<String> nameCollection, String newName) {
        return makeUniqueNameWithFallback(nameCollection,newName,newName);
    }

    /**
     * Modifies the column name to ensure it has a unique name in the collection. If there's a duplicate
     * name, a fallback name is used as the base name.
     * @param nameCollection the names used so far
     * @param newName the new name being appended, possibly made unique
     * @param fallbackName if {@code newName} is a non-unique name, use a name based on
     *            this value instead.
     * @return the actually used name
     */
    public static String makeUniqueNameWithFallback(List<String> nameCollection, String newName, String fallbackName) {
        int index=1;
        String baseName=newName;
        // Names are checked in lowercase, so the collection must hold lowercase names. A clash
        // swaps to the fallback, and any further clash adds 1, 2, … to the original name. For
        // example, "Id" with "id" already taken and a fallback of "Id" gives "Id1".
        if (nameCollection.contains(newName.toLowerCase())) {
            newName = fallbackName;
        }
        while (nameCollection.contains(newName.toLowerCase())) {
            newName=baseName+index++;
        }
        return newName;
    }
    
    
    /**
     * Looks up the value of a column based on the column name.
     * @param parsedColumns
     * @param fieldName
     * @return empty string if there's an empty value, a string representing the value
     * or null if there's a list specified (means multiple values). If there's a list,
     * null is used because the list can't be represented as a single term.
     */
    protected static String findFieldValue(List<ColumnRef> parsedColumns,String fieldName){
        String value=null;
        if(parsedColumns!=null){
            for(ColumnRef column:parsedColumns){
                if(Util.equalsIgnoreCase(column.getColumnName(),fieldName)){
                   // An explicitly empty value wins over an expression. A non-constant expression
                   // such as a list gives null.
                   if(column.hasEmptyValue()){
                       value="";
                       break;
                   }else if(column.getValueExpression()!=null){
                       if(column.getValueExpression().isConstant()){
                           value=column.getValueExpression().getValue().asString("");
                       }else{
                           value=null;
                       }
                       break;
                   }
                }
            }
        }
        return value;
    }
    
    /**Builds a HashMap using the column names as the keys and either empty
     * string, a string value or null if the field is a list.
     * 
     * @param entity entity containing the columns 
     * @return HashMap containing column information
     * @throws ApiException
     * @see #findFieldValue(List, String)
     */
    protected HashMap<String,String> buildFieldValueMap(ColumnOwner entity) throws ApiException{
        HashMap<String,String> map=new HashMap<String,String>();
        for(ColumnRef column:entity.getColumns()){
            String lcFieldName=column.getColumnName().toLowerCase();
            if(column.hasEmptyValue()){
                map.put(lcFieldName,"");
            }else if(column.getValueExpression()!=null){
                if(column.getValueExpression().isConstant()){
                    String expr=column.getValueExpression().getValue().asString("");
                    map.put(lcFieldName,expr);
                }else{
                    map.put(lcFieldName,null);
                }
            }else{
                map.put(lcFieldName,null);
            }
        }
        return map;
    }
    
   /**
     * Retrieves the values of any id columns. Recursively discovers
     * id = '' and id IN () conditions joined by AND.
     * @param ids collection of values for an id field
     * @param whereCriteria tree of comparison/criteria to be searched
     * @param toTable the table in which to find an id reference
     */
    protected void collectIdFilterValues(List<String> ids,String toTable,BaseComponent whereCriteria) throws ApiException{
        if(whereCriteria instanceof AndOrCondition){
           AndOrCondition condition=(AndOrCondition)whereCriteria;
            LogicalOp logicalOp=condition.getOperator();
            // Only AND branches are searched. Ids under an OR cannot be combined as a single set.
            if(logicalOp==LogicalOp.And){
                collectIdFilterValues(ids,toTable,condition.getLeft());
                collectIdFilterValues(ids,toTable,condition.getRight());
            }
        }else if(whereCriteria instanceof ComparisonCriteria){
            ComparisonCriteria condition=(ComparisonCriteria)whereCriteria;
            CompareOp op=condition.getCompareOp();
            if(op==CompareOp.IN||op==CompareOp.EQUAL){
                IdFilter id = new IdFilter();
                IdFilter values=new IdFilter();
                if (ColumnAttributes.extractComparison(condition, id, values, 
                        ColumnAttributes.getTableInfo(context, toTable), op, "")) {
                    if (Util.equalsIgnoreCase(id.getColumn().getName(), "id")) {
                        if (op==CompareOp.IN) {
                            ids.addAll(values.getValues());
                        } else {
                            // An equality value can be a comma-separated list of ids.
                            String ids2[] = (Util.tokenize(values.getValue(), ","));
                            if (ids!=null && ids2.length>0)
                                Util.addAll(ids, ids2);
                        }
                    }
                }
            }
        }
    }


    protected void restoreIterator() throws ApiException{
        StateStore iteratorStore=(StateStore)context.getAttribute("statestore");
        String iteratorId=ColumnAttributes.buildIteratorId(context,requestParams);
        requestParams.setValue("iteratorid",iteratorId);

        //if an iterator exists reuse its batch
        BatchCleanup cleanup=(BatchCleanup)iteratorStore.get(iteratorId);
        if(cleanup!=null){
            currentBatch=cleanup.batch;
        }
    }

    protected void startBulkQuery(SchemaCreator2 operation) throws ApiException{
        //the directory of the downloaded batch results
        String batchDir=requestParams.getValue("batchdownloaddir");

        //pass the parameters for the operation in like id/jobid
        //to differentiate between requests for different jobs
        currentBatch=context.startBatch(operation,requestParams);

        currentBatch.setThreadCount(1);

        // BulkQueryTimeout is in minutes and defaults to 20, so the default is 1200 seconds.
        int timeout=Util.toInt(context.getOption("BulkQueryTimeout"),20)*60;
        currentBatch.setTimeout(timeout);
        int interval=15;
        currentBatch.setInterval(interval);


        //save the batch for the current table
        StateStoreWriter iteratorStore=
           (StateStore)context.getAttribute("statestore");
        BatchCleanup cleanup=new BatchCleanup(currentBatch,batchDir);
        // The batch is stored under the iterator id so that restoreIterator and closeIterator on
        // later requests can find it.
        iteratorStore.put(requestParams.getValue("iteratorid"),cleanup);
    }

    protected void fetchNextPage(int index) throws ApiException{
        //if there's more data left download it and
        //increment the index.
        if(currentBatch.hasMore()){
            currentBatch.getResult();
            context.flushResults();
        }

        PageProvider pages=(PageProvider)context.getAttribute("pageprovider");
        pages.setPage(""+(index+1));
    }

    protected void closeIterator() throws ApiException{
        //get the iterator id if its exists
        StateStore iteratorStore=(StateStore)context.getAttribute("statestore");
        String iteratorId=requestParams.getValue("iteratorid");

        //get the saved cleanup task and execute it
        //immediately
        BatchCleanup cleanup=(BatchCleanup)iteratorStore.remove(iteratorId);
        // When a cleanup entry is stored, it closes the batch and deletes the download folder. Its
        // failures are ignored.
        if(cleanup!=null){
            try{
                 cleanup.cleanup();
            } catch(Exception cleanupFailure){
                //ignore
            }
        }else{
            currentBatch.close();
        }
    }
    /**
     * This holds a bulk query batch together with its download directory, so both are released
     * together when the iterator closes.
     */
    private static class BatchCleanup implements Cleanable{
        public final BulkBatch batch;
        public final String tempPath;

        public BatchCleanup(BulkBatch batch,String tempPath){
            this.batch=batch;
            this.tempPath=tempPath;
        }

        @Override
        public void cleanup() throws Exception{
            batch.close();
            Util.deletePath(tempPath);
        }
    }
     private static class ColumnMapper extends
                                            BaseFieldMapper{
        public String[] internalNames;
        public String[][] relationshipParts;
        public String objectName;
        public ColumnMapper(BulkRowReader bulkData,SelectStatement query,
        ConnectionInfo connection) throws ApiException{
            super(bulkData,query,connection,true);
            objectName=query.getTarget().getName();
        }

        @Override
        public void allocate(){
            internalNames=new String[columns.length];
            relationshipParts=new String[columns.length][];
        }

        @Override
        public void mapColumn(int xx){
            String columnLabel= columnNames[xx];
            if(columns[xx]!=null){
                relationshipParts[xx]=null;
                //set the internal name if it exists
                internalNames[xx]=(columns[xx].getAttribute("internal")!=null?
                                          columns[xx].getAttribute("internal"):
                                          columnLabel);
            }else if(NameMapper.isRelationshipReference(columnLabel,objectName)){
                //split it on the dot
                relationshipParts[xx]=new String[2];
                // "Account.ExtId__c" splits at the first dot into ["Account","ExtId__c"].
                relationshipParts[xx][0]=columnLabel.substring(0,
                        columnLabel.indexOf('.'));
                relationshipParts[xx][1]=columnLabel.substring(relationshipParts[xx][0].length()+
                        1);
                //set the internal name
                internalNames[xx]=columnLabel;
            }else if(columnLabel.toLowerCase().equals("externalidcolumn")){
                relationshipParts[xx]=null;
                internalNames[xx]=columnLabel;
            }else{
                relationshipParts[xx]=null;
             }
        }
    }

}
