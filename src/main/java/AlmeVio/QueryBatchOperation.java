/*
 * Runs a bulk query procedure that either resumes from a rows@next token or validates the input,
 * creates or loads a query job, creates or reads its batches, closes the job and waits until one
 * batch is COMPLETED. The request record is copied from the procedure input and shared by every
 * step. The steps write jobid, batchid, resultid, query and id into it, and the record is finally
 * sent with ResultOperation along with the nextpage token. That token holds the job id, the
 * batches still pending with their states, and any unread result ids, so a later call can
 * continue. reportBatchError throws unless skiperrors is true, in which case processing goes on.
 */
package AlmeVio;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class QueryBatchOperation extends NameMapper implements Operation
{
  private final String contentType = "CSV";
  private final String queryAction = "query";
  /**
   * Set by deleteJob so that the close operation runs at most once per instance.
   */
  private boolean jobDeleted = false;
  private boolean skipErrors = false;
  /**
   * Filled in by validateSelectQuery and sent as objectname when a new job is created. It stays
   * empty when no query was parsed.
   */
  private String objectName  = "";
  private DatabaseObject request;
  
  @Override
  public String getDescription()
  {
    return null;
  }

  @Override
  public void execute(RequestContext context) throws ApiException
  {
    // The inherited context field must be set before any helper runs, because each helper reads
    // parameters and runs operations through it.
    this.context = context;
    String batchId;
    String jobId;
    String resultId;
    String nextPage;
    Hashtable<String, String> batches;
    
    // Check skipErrors parameter
    skipErrors = PlatformUtils.toBoolean(this.context.getParameter("skiperrors"), false);
    // Get input from procedure
    request = this.context.createRecord();
    PlatformUtils.copyValues(this.context.getInput(), request, false);
    // Get parameters
    batchId = this.context.getParameter("batchid");
    resultId = this.context.getParameter("resultid");
    // Check next page parameter
    nextPage = this.context.getParameter("rows@next");
    // A non-empty rows@next value means an earlier call left batches or results pending, so no new
    // job or batch is created.
    if (!PlatformUtils.isNullOrEmpty(nextPage))
    {
      nextPage = this.resolveNextPage(resultId, nextPage);
    }
    else
    {
      //No active job/resultId
      this.validateBatchInput();
      // The order matters: the job must exist before batches are created under it, the job is
      // closed only after its batches exist, and only then does waiting for a completed batch
      // start.
      jobId = this.createQueryJob();
      batches = this.getBatchStates(jobId, batchId);
      this.deleteJob(jobId);
      nextPage = this.waitForBatchCompletion(resultId, batches, jobId);
    }
    // Send the next page to procedure
    request.setValue("nextpage", nextPage);
    
    // Send the request to procedure
    context.sendResponse(new ResultOperation(), request);
  }
  
  /*
   * Check input parameters
   */
  private void validateBatchInput() throws ApiException
  {
    String chunkSize;
    String batchId;
    String jobId;
    String query;
    
    chunkSize = this.context.getParameter("chunksize");
    batchId = this.context.getParameter("batchid");
    jobId = this.context.getParameter("jobid");
    query = this.context.getParameter("query");

    // A query is needed only when batchid or jobid is missing. If both are given, the query and
    // chunksize checks are skipped.
    if(PlatformUtils.isNullOrEmpty(batchId) || PlatformUtils.isNullOrEmpty(jobId))
    {
      // Without a batch and a job a query is required
      if (PlatformUtils.isNullOrEmpty(query))
      {
        throw new ApiException("Query batch invalid input", "Query or BatchId and JobId should be specified : order to execute this stored procedure.");
      }
      
      this.validateSelectQuery();
      // Because -1 is passed as the default, a missing chunksize fails the lower bound. Accepted
      // values run from 0 to 250000, so "0" passes and "300000" is rejected.
      if(PlatformUtils.toInt(chunkSize, -1) < 0 || PlatformUtils.toInt(chunkSize, -1) > 250000)
        throw new ApiException("Query batch invalid input", "ChunkSize should be an integer equal or greater than 0 and equal or lower than 250 000.");
    }
  }
  
  /*
   * Validations for Query parameter
   */
  private void validateSelectQuery() throws ApiException
  {
    //If query was specified then validate query is correct, check object etc
    String query = this.context.getParameter("Query");

    if(!PlatformUtils.isNullOrEmpty(query))
    {
      // Every exception inside this block, including the ApiExceptions thrown here, is rewrapped
      // as a "Query Validation" ApiException that carries PlatformUtils.getErrorMessage of the
      // cause.
      try
      {
        // Parse query and validate query
        final SelectStatement s = SelectStatement.parse(query);
        if (s.getType() != StatementType.SELECT)
        {
          throw new ApiException("Query Validation", "Invalid SELECT statement");
        }
        // The table name of the parsed SELECT becomes the object name of the job created later.
        this.objectName = s.getQueryExpression().getTableName();

        if (PlatformUtils.isNullOrEmpty(this.objectName))
        {
          throw new ApiException("Query Validation", "Invalid SELECT statement, table missing.");
        }
      
        //If query contains * then replace with objects columns
        ColumnList columns = s.getQueryExpression().getColumns();

        //If columns = * then get all columns
        if(columns.size() == 1 && ((ColumnList)columns).get(0) instanceof CountAllMarker)
          this.replaceStarWithColumns(this.objectName, query);
        else //Otherwise only column names are allowed
          this.checkNoConstantColumns((ColumnList<TableReference>) columns);
        }
        catch (Exception e)
        {
          throw new ApiException("Query Validation", PlatformUtils.getErrorMessage(e));
        }
      }
    }
    
  /*
   * Replaces * in the SELECT statement with the object columns
   */
  private void replaceStarWithColumns(String objectName, String query) throws ApiException
  {
    ColumnInfo[] columnList;
    String fields;
    String fld;
    
    // The inherited connection field is set from the "connection" context attribute before the
    // inherited getColumnsForTable is called.
    this.connection = (ConnectionInfo)this.context.getAttribute("connection");
    fields = "";
    // The column names are joined with ", ", so columns Id and Name give "Id, Name". The result
    // replaces "*" in the query, and it is stored in the request, whose query later becomes the
    // batch aggregate.
    columnList = getColumnsForTable(objectName);
    for (ColumnInfo column : columnList)
    {
      fld = column.getName();
      if (fields.length() > 0)
        fields += ", ";

      fields += fld;
    }
    
    query = query.replace("*", fields);
    this.request.setValue("query", query);
  }
  
  /*
   * Throws if the column list has constants, formulas or * together with column names
   */
  private void checkNoConstantColumns(ColumnList<TableReference> columns) throws ApiException
  {
    for(TableReference  col:columns)
    {
      // Any wildcard, function or count-all column rejects the whole column list.
      if(col instanceof WildcardField || col instanceof FunctionField || col instanceof CountAllMarker)
        throw new ApiException("Query Validation", "Only column names are allowed : SELECT statement. Do not add constants or formulas as columns. You must use * or column names, not both at the same time.");
    }
  }
  
  private String createQueryJob() throws ApiException
  {
    String jobId;
    DatabaseObject[] jobs;
    int batchesFailed;
    int recordsFailed;
    DatabaseObject jobRequest;
    
    // Get jobId
    jobId = this.request.getValue("jobid");
    // Create the job request from the procedure input
    jobRequest = this.context.createRecord();
    PlatformUtils.copyValues(this.request, jobRequest, false);
    // Without a jobid a new query job is created using CSV content and the parsed object name.
    // Otherwise the existing job is looked up by id.
    if (PlatformUtils.isNullOrEmpty(jobId))
    {
      jobRequest.setValue("action", "query");
      jobRequest.setValue("contenttype", this.contentType);
      jobRequest.setValue("objectname", this.objectName);
      jobs = this.context.runOperation(new CreateJobOperation(), jobRequest);
    }
    else
    {
      // Get the specified job
      jobRequest.setValue("id", jobId);
      jobs = this.context.runOperation(new GetJobOperation(), jobRequest);
    }

    // Only the first returned job is checked. Its id replaces jobId, and any failed batches or
    // records are reported.
    if (jobs != null && jobs.length > 0)
    {
      batchesFailed = PlatformUtils.toInt(jobs[0].getValue("numberbatchesfailed"), 0);
      recordsFailed = PlatformUtils.toInt(jobs[0].getValue("numberrecordsfailed"), 0);
      jobId = jobs[0].getValue("id");
      if (batchesFailed > 0 || recordsFailed > 0)
      {
        this.reportBatchError("Query Batch", (PlatformUtils.isNullOrEmpty(jobId) ? "Failed to create job." : "Specified job failed.") + " Number of batches failed:" + batchesFailed + ". Number of records failed:" + recordsFailed);
      }
    }
    else
    {
      this.reportBatchError("Query Batch", PlatformUtils.isNullOrEmpty(jobId) ? "Failed to create job." : "Failed to get specified job");
    }

    // If no job came back and skiperrors suppressed the error, the returned id is whatever jobid
    // the request held.
    return jobId;
  }
    
  private Hashtable<String, String> getBatchStates(String jobId, String batchId) throws ApiException
  {
    // allData is false, so batches that are still NOTPROCESSED are reported as errors.
    return this.fetchBatchStates(jobId, batchId, false);
  }
  
  private Hashtable<String, String> fetchBatchStates(String jobId, String batchId, boolean allData) throws ApiException
  {
    final Hashtable<String, String> states;
    DatabaseObject[] batches;
    String state;
    String batch;
    String aggregateId;
    DatabaseObject jobRequest;
    DatabaseObject batchElement;
    
    aggregateId = "";
    batchElement = null;
    states = new Hashtable<String, String>();
    // Create the batch request from the procedure input
    jobRequest = this.context.createRecord();
    PlatformUtils.copyValues(request, jobRequest, false);
    
    jobRequest.setValue("jobid", jobId);
    // Without a batchId a new batch is created. batchElement is the same record as jobRequest, so
    // the values set here also go into the GetBatch call below.
    if (PlatformUtils.isNullOrEmpty(batchId))
    {
      batchElement = jobRequest;
      batchElement.setValue("id", jobId);
      batchElement.setValue("contenttype", this.contentType);
      batchElement.setValue("action", "query");
      batchElement.setValue("aggregate", batchElement.getValue("query"));
      
      batches = this.context.runOperation(new CreateBatchOperation(), batchElement);
      // Wait before checking the batches
      try
      {
        // There is a fixed 10-second pause before batch states are read. An interruption is
        // ignored.
        Thread.sleep(10000);
      }
      catch (Exception e)
      {
        ;
      }
      
      // With a chunk size poll the aggregate batch until it is NOTPROCESSED
      if (PlatformUtils.toInt(this.request.getValue("chunksize"), 0) > 0 && batches != null && batches.length > 0)
      {
        aggregateId = batches[0].getValue("id");
        state = batches[0].getValue("state");
        while(!PlatformUtils.isEqual(state, "NOTPROCESSED"))
        {
          state = fetchBatchStates(jobId, aggregateId, true).get(aggregateId);
        }
      }
    }
    else
    {
      jobRequest.setValue("batchid", batchId);
    }

    batches = this.context.runOperation(new GetBatch(), jobRequest);

    if (batches != null && batches.length > 0)
    {
      for (int i = 0; i < batches.length; i++)
      {
        state = batches[i].getValue("state");
        batch = batches[i].getValue("id");
        // The batch polled above is left out of the result and its checks, so only the other
        // batches are tracked.
        if(!PlatformUtils.isEqual(aggregateId, batch))
        {
          // A batch is reported when it is FAILED, when it has failed records, or when it is
          // NOTPROCESSED outside the polling call.
          if (PlatformUtils.isEqual(state, "FAILED") || (PlatformUtils.isEqual(state, "NOTPROCESSED") && !allData) || PlatformUtils.toInt(batches[i].getValue("numberrecordsfailed"), 0) > 0)
          {
            reportBatchError("Query Batch", "Batch failed with state: " + state + ". State message:" + batches[i].getValue("StateMessage"));
          }
          // A batch's state is stored even after its error was suppressed by skiperrors.
          states.put(batch, state);
        }
      }

      return states;
    }
    else
    {
      // When no batches are returned the job is closed and an exception is thrown even if
      // skiperrors is set.
      this.deleteJob(jobId);
      throw new ApiException("Query Batch", (PlatformUtils.isNullOrEmpty(batchId) ? "Failed to create batch." : "Failed to get specified batch."));
    }
  }
  
  private Vector<String> fetchBatchResults(String jobId, String batchId, String resultId) throws ApiException
  {
    String resultElement;
    final Vector<String> result;
    DatabaseObject[] batchesResults;
    DatabaseObject jobRequest;
    String resultquery;
    
    result = new Vector<String>();
    // Create the request from the procedure input
    jobRequest = this.context.createRecord();
    PlatformUtils.copyValues(request, jobRequest, false);
    // A given result id is returned as the only element without any remote call.
    if(PlatformUtils.isNullOrEmpty(resultId))
    {    
      jobRequest.setValue("jobid", jobId);    
      jobRequest.setValue("batchid", batchId);
    
      // Get the batch results
      batchesResults = this.context.runOperation(new GetBatchResultsOperation(), jobRequest); 
      if (batchesResults != null && batchesResults.length > 0)
      {
        for (int k = 0; k < batchesResults.length; k++)
        {
          // A result's id is used when present; otherwise its "result" value is used. An empty
          // element is still added before the error is reported.
          resultElement = PlatformUtils.isNullOrEmpty(batchesResults[k].getValue("id")) ? batchesResults[k].getValue("result") : batchesResults[k].getValue("id");
          result.add(resultElement);
          if (PlatformUtils.isNullOrEmpty(resultElement))
          {
            reportBatchError("Batch Query", "Batch result failed. Error:" + batchesResults[k].getValue("Errors_Message"));
          }
        }
      }
      else
      {
        reportBatchError("Query Batch", "Failed to get results for batch:" + batchId);
      }
    }
    else
    {
      // Use the given result id
      resultquery = resultId;
      result.add(resultquery);
    }
    
    return result;
  }
  
  private void deleteJob(String jobId) throws ApiException
  {
    // The job is closed only when the caller supplied no jobid, and only once. Closing writes the
    // id into the shared request. Failures are swallowed so that closing never aborts the
    // procedure.
    if (PlatformUtils.isNullOrEmpty(this.context.getParameter("jobid")) && !jobDeleted)
    {
      try
      {
        request.setValue("id", jobId);
        context.runOperation(new CloseJobOperation(), this.request);
        jobDeleted = true;
      }
      catch (Exception e)
      {
        ;
      }
    }
  }

  /**
   * Resolves the rows@next value of a previous call and returns the next page value.
   * @param inResultId the result id
   * @param nextPage the rows@next value
   * @return the next page value
   * @throws ApiException 
   */
  private String resolveNextPage(String inResultId, String nextPage) throws ApiException
  {
    String nextPart;
    String[] statuses;
    String[] pages;
    String[] results;
    String nextpage;
    String jobId;
    String batchId;
    String[] fBatches;
    int i;
    String[] b;
    Hashtable<String, String> completedBatches;
    
    nextPart = "";
    completedBatches = new Hashtable<String, String>();
    
    // Split the previous next page value into its parts
    fBatches = PlatformUtils.split(nextPage, "|");
    // A token that contains "Results" carries unread result ids. Its first result becomes the
    // resultid for this call, the job id comes from the segment before the first "|", and the
    // remaining results are removed from or rebuilt into the token.
    if (nextPage.contains("Results"))
    {
      if (fBatches.length == 3)
        pages = PlatformUtils.split(fBatches[2], ";");
      else
        pages = PlatformUtils.split(fBatches[1], ";");
      
      batchId = pages[0];
      results = PlatformUtils.split(pages[1], ",");
      for (i = 0; i < results.length; i++)
      {
        if (i == 0)
        {
          inResultId = pages[0];
          this.request.setValue("resultid", inResultId);
          this.request.setValue("jobid", fBatches[0]);
          this.request.setValue("batchid", PlatformUtils.replace(batchId, "Results", ""));
        }
        else
        {
          nextPart += (nextPart.length() == 0 ? "Results" + batchId + "|" + pages[i] : "," + pages[i]);
        }
      }

      nextpage = PlatformUtils.replace(nextPage, nextPart.length() > 0 ? inResultId + "," : "Results" + batchId + "|" + inResultId, "");
    }
    else
    {
      // For "J|BatchesB1;InProgress,B2;Queued", stripping "Batches" from the second segment gives
      // the map {B1=InProgress, B2=Queued}. Waiting then resumes with job J.
      statuses = PlatformUtils.split(PlatformUtils.replace(fBatches[1], "Batches", ""), ",");
      for (int k = 0; k < statuses.length; k++)
      {
        b = PlatformUtils.split(statuses[k], ";");
        completedBatches.put(b[0], b[1]);
      }

      jobId = fBatches[0];
      nextpage = this.waitForBatchCompletion(inResultId, completedBatches, jobId);
    }

    return nextpage;
  }

  /**
   * Waits until one batch is completed and returns the next page value with the remaining batches and results.
   * @param inResultElement The result id
   * @param completedBatches The batch ids and their states
   * @param jobId The job id
   * @return the next page value
   * @throws ApiException
   */
  private String waitForBatchCompletion(String inResultElement, Hashtable<String, String> completedBatches, String jobId) throws ApiException
  {
    String batchResultKey;
    String batchResultStatus;
    String result;
    boolean firstPass;
    Enumeration<String> keys;
    String batchId;
    
    batchResultStatus = "";
    result = "";
    // On the first sweep the given states are trusted without any remote call. Later sweeps
    // refresh every state that is not COMPLETED through getBatchStates.
    firstPass = false;
    
    while(!PlatformUtils.isEqual(batchResultStatus, "COMPLETED"))
    {
      keys = completedBatches.keys();
      while (keys.hasMoreElements())
      {
        batchId = keys.nextElement();
        batchResultStatus = completedBatches.get(batchId);
        //Check status
        if(!PlatformUtils.isEqual(batchResultStatus, "COMPLETED") && firstPass)
        {
          batchResultStatus = getBatchStates(jobId, batchId).get(batchId);
        }
        
        //If the batch is completed then get its results else check another batch
        if(PlatformUtils.isEqual(batchResultStatus, "COMPLETED"))
        {
          // The completed batch is removed so that it does not appear in the pending part of the
          // token.
          completedBatches.remove(batchId);
            
          Vector<String> resultElements = fetchBatchResults(jobId, batchId, inResultElement);
          for (int m = 0; m < resultElements.size(); m++)
          {
            if (m == 0)
            {
              // The first result id is used by this response. Later ids are appended as
              // "Results<batch>;r2,r3" for later pages.
              this.request.setValue("resultid", resultElements.get(0));
              this.request.setValue("batchid", batchId);
              this.request.setValue("jobid", jobId);
            }
            else
            {
              result += (result.length() == 0 ? "Results" + batchId + ";" + resultElements.get(m) : "," + resultElements.get(m));
            }
          }
          // Only one completed batch is handled per call. The outer loop ends because the status
          // is now COMPLETED.
          break;
        }
      }
      
      firstPass = true;
    }
    
    // The token is the job id, "|Batches" and the remaining id;state pairs, followed by the
    // results part. For job J where B1 completed with results r1, r2 and r3 while B2 is Queued,
    // resultid is r1 and the token is "J|BatchesB2;QueuedResultsB1;r2,r3".
    StringBuilder nextPageRequest = new StringBuilder();
    keys = completedBatches.keys();
    while (keys.hasMoreElements())
    {
      batchResultKey = keys.nextElement();
      batchResultStatus = completedBatches.get(batchResultKey);
      batchResultStatus = batchResultKey + ";" + batchResultStatus;
      if (nextPageRequest.length() == 0)
      {
        nextPageRequest.append(jobId); nextPageRequest.append("|"); nextPageRequest.append("Batches"); nextPageRequest.append(batchResultStatus);
      }
      else
      {
        nextPageRequest.append("," + batchResultStatus);
      }
    }
    nextPageRequest.append(result);
    return nextPageRequest.toString();
  }
  
  private void reportBatchError(String operation, String errorMessage) throws ApiException
  {
    // When skiperrors is true the error is dropped and the caller goes on with whatever data it
    // has.
    if (!skipErrors)
    {
      throw new ApiException(operation, errorMessage);
    }
  }

}
