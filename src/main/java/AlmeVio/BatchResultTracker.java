/*
 * Tracks the state of each batch in a bulk job by parsing job status XML and reports one result
 * row per batch. refreshJob and waitForBatchInit fetch XML and give the body to batchStatusReader,
 * to which this tracker is passed as handler. Each closing batchInfo element copies the fields
 * gathered by startElement, setText and endElement into five maps keyed by batch id. Callers then
 * use findCompletedBatch, setPendingCount and decrementPending to count outstanding work per
 * batch. allBatchesDone tests for the end, and reportResults writes the summary rows.
 */
package AlmeVio;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

class BatchResultTracker implements BatchStatusReader.Handler
{
   public static final String STATE_COMPLETED = "Completed";
   
   public static final String STATE_FAILED = "Failed";
   
   public static final String STATE_NOT_PROCESSED = "NotProcessed";
   
   public static final String CODE_OK = "0";
   
   public static final String CODE_DROPPED = "1";
   
   public static final String CODE_FAILED = "2";
   
   private HashMap<String, String> batchStates;
   
   private HashMap<String, String> batchMessages;
   
   /**
    * -1 marks a batch seen in a response but not yet given a count through setPendingCount.
    */
   private HashMap<String, Integer> pendingCounts;
   
   private HashMap<String, Integer> processedCounts;
   
   private HashMap<String, Integer> failedCounts;
   
   private RequestContext session;
   
   private HttpTransport httpTransport;
   
   private String jobPath;
   
   private BatchStatusReader batchStatusReader;
   
   /**
    * Holds the last text passed to setText; endElement copies it into the field named by the
    * closing tag.
    */
   private String currentText;
   
   /**
    * Holds the fields of the batchInfo element being parsed; startElement empties all five at each
    * opening batchInfo.
    */
   private String currentBatchId;
   
   private String currentState;
   
   private String currentStateMessage;
   
   private String currentFailedCount;
   
   private String currentProcessedCount;
   
   private final Object lock = new Object();

   BatchResultTracker(RequestContext pSession, HttpTransport pHttpTransport, String pJobPath)
   {
      batchStates = new HashMap();
      batchMessages = new HashMap();
      pendingCounts = new HashMap();
      processedCounts = new HashMap();
      failedCounts = new HashMap();
      session = pSession;
      httpTransport = pHttpTransport;
      jobPath = pJobPath;
      batchStatusReader = new BatchStatusReader(this, this);
   }

   /**
    * Returns the first Completed batch, in the map's key order, whose pending count is still the
    * -1 marker, so it has no count yet. Returns null when no batch matches.
    */
   public String findCompletedBatch()
   {
      for (Enumeration i = PlatformUtils.keys(batchStates); i.hasMoreElements();)
      {
         String batchId = (String)i.nextElement();
         if (batchStates.get(batchId).equals(STATE_COMPLETED) && ((Integer)pendingCounts.get(batchId)).intValue() == -1)
         {
            return batchId;
         }
      }
      return null;
   }

   public void setPendingCount(String batchId, int count)
   {
      pendingCounts.put(batchId, new Integer(count));
   }

   /**
    * The batch must already have an entry; for an unknown id the get returns null and the unboxing
    * throws.
    */
   public void decrementPending(String batchId)
   {
      pendingCounts.put(batchId, new Integer(((Integer)pendingCounts.get(batchId)).intValue() - 1));
   }

   /**
    * Polls until the batch is listed with state NotProcessed, which counts as initialized. A
    * waitMilli of -1 removes the deadline. Otherwise the deadline is checked only before each
    * poll, so a poll that starts just before it still runs to the end. Each round first calls
    * PlatformUtils.waitOn with waitAfterMilli and then requests jobPath with the batch id
    * appended.
    */
   public void waitForBatchInit(String batchId, int waitMilli, int waitAfterMilli) throws ApiException
   {
      long waitUntil = System.currentTimeMillis() + waitMilli;
      // Only the reader is reset; the maps keep entries from earlier responses, and each parsed
      // batchInfo overwrites its own batch id.
      batchStatusReader.reset();
      batchStatusReader.setValidate(false);
      String requestUrl = jobPath + batchId;
      boolean initialized = false;
      while (!initialized && (waitMilli == -1 || System.currentTimeMillis() <= waitUntil))
      {
         PlatformUtils.waitOn(lock, waitAfterMilli);
         HttpResponse httpResponse = httpTransport.get(requestUrl, null, session.getCurrentRow());
         try
         {
            XmlResponseReader xmlResponseReader = new XmlResponseReader();
            batchStatusReader.parse(xmlResponseReader.readBody(httpResponse));
            if (batchStates.containsKey(batchId) && ((String)batchStates.get(batchId)).equals("NotProcessed"))
               initialized = true;
         }
         finally
         {
            // Released in finally, so a failed parse still frees the response.
            httpResponse.release();
         }
      }
      // Reached only when the deadline passed before the batch was seen as NotProcessed.
      if (!initialized)
         throw new ApiException("Salesforce", "Timed out waiting PK chunking to initialize.");
   }

   /**
    * Fetches the job path itself, so every batchInfo in that response updates its batch's entries
    * in the maps.
    */
   public void refreshJob() throws ApiException
   {
      batchStatusReader.reset();
      batchStatusReader.setValidate(false);
      HttpResponse httpResponse = httpTransport.get(jobPath, null, session.getCurrentRow());
      try
      {
         XmlResponseReader xmlResponseReader = new XmlResponseReader();
         batchStatusReader.parse(xmlResponseReader.readBody(httpResponse));
      }
      finally
      {
         httpResponse.release();
      }
   }

   /**
    * Returns true only when every known batch is Completed, Failed or NotProcessed and every
    * Completed batch has a pending count of exactly 0. A Completed batch at -1 (no count yet) or
    * at 2 keeps the result false. With no batches known the loop never runs and the result is
    * true.
    */
   public boolean allBatchesDone()
   {
      for (Enumeration i = PlatformUtils.keys(batchStates); i.hasMoreElements();)
      {
         String s = (String)i.nextElement();
         String state = (String)batchStates.get(s);
         boolean stepResult = false;
         if (state.equals("Completed") || state.equals("Failed") || state.equals("NotProcessed"))
            stepResult = true;
         else
            stepResult = false;
         if (!stepResult)
            return false;
         if (state.equals("Completed") && ((Integer)pendingCounts.get(s)).intValue() != 0)
            return false;
      }
      return true;
   }

   /**
    * Writes one nine-column row per batch: success flag, code, message, status word, processed
    * count, batch id, entity, job id and an empty last column. successCount counts Completed and
    * NotProcessed batches, so the exception at the end comes only after all rows are written and
    * only when neither state occurred.
    */
   public void reportResults(QueryContext queryContext, String jobId, String sqlEntity) throws ApiException
   {
      ResultWriter resultWriter = queryContext.getResultWriter();
      int successCount = 0;
      for (Enumeration i = PlatformUtils.keys(batchStates); i.hasMoreElements();)
      {
         String batchId = (String)i.nextElement();
         String stateStr = (String)batchStates.get(batchId);
         String stateMessageStr = batchMessages.containsKey(batchId) ? (String)batchMessages.get(batchId) : null;
         int processedCount = processedCounts.containsKey(batchId) ? ((Integer)processedCounts.get(batchId)).intValue() : 0;
         int failedCount = failedCounts.containsKey(batchId) ? ((Integer)failedCounts.get(batchId)).intValue() : 0;
         Vector<String> data = new Vector(9);
         if (stateStr.equals("Completed"))
         {
            successCount++;
            if (failedCount == 0)
            {
               data.add("true");
               data.add("0");
               data.add("");
               data.add("READ");
               data.add("" + processedCount);
               data.add(batchId);
               data.add(sqlEntity);
               data.add(jobId);
               data.add("");
            }
            else
            {
               // For example, 3 failed rows with message "x" give "3 failed rows: x"; an empty
               // message leaves just "3 failed rows".
               String messageStr = PlatformUtils.hasText(stateMessageStr) ? ": " + stateMessageStr : "";
               data.add("false");
               data.add("1");
               data.add(failedCount + " failed rows" + messageStr);
               data.add("DROPPED");
               data.add("" + processedCount);
               data.add(batchId);
               data.add(sqlEntity);
               data.add(jobId);
               data.add("");
            }
         }
         else if (stateStr.equals("NotProcessed"))
         {
            successCount++;
            data.add("true");
            data.add("0");
            data.add("Batch was canceled by Salesforce");
            data.add("CANCELED");
            data.add("0");
            data.add(batchId);
            data.add(sqlEntity);
            data.add(jobId);
            data.add("");
         }
         else
         {
            data.add("false");
            data.add("2");
            data.add(stateMessageStr);
            data.add("FAILED");
            data.add("0");
            data.add(batchId);
            data.add(sqlEntity);
            data.add(jobId);
            data.add("");
         }
         try
         {
            resultWriter.writeRow(data);
         }
         catch (ApiException ae)
         {
            throw ae;
         }
         catch (Exception e)
         {
            throw new ApiException("Salesforce", "Could not report status of bulk query: " + PlatformUtils.getErrorMessage(e), e);
         }
      }
      if (successCount == 0)
      {
         throw new ApiException("Salesforce", "Could not execute bulk query, all batches were unsuccessful. Check LastResultInfo#TEMP for more information.");
      }
   }

   /**
    * These parser events carry nothing the tracker uses.
    */
   @Override
   public void onStartDocument(String encoding)
   {
   }

   @Override
   public void onEndDocument(String encoding)
   {
   }

   @Override
   public void onWarning(int warningCode, String warningMessage)
   {
   }

   @Override
   public void onNamespaceStart(String namespaceName, String[] namespaceExpansion)
   {
   }

   @Override
   public void onComment(String commentText)
   {
   }

   @Override
   public void onProcessingInstruction(String piText)
   {
   }

   @Override
   public void onIgnorableWhitespace(String ws)
   {
   }

   @Override
   public void onAttributeValue(String attributeName, String attributeValue)
   {
   }

   @Override
   public void onAttributeEnd(String attributeName, String encoding)
   {
   }

   @Override
   public void setText(String text)
   {
      currentText = text;
   }

   @Override
   public void startElement(String elementName, String localTagName, String namespaceName, boolean hasAttributes)
   {
      // Emptying the fields here stops a batchInfo that lacks a child element from inheriting the
      // previous batch's value.
      if (localTagName.equals("batchInfo"))
      {
         currentBatchId = "";
         currentState = "";
         currentStateMessage = "";
         currentProcessedCount = "";
         currentFailedCount = "";
      }
   }

   @Override
   public void endElement(String elementName, String localTagName, String namespaceName, boolean hasChildren)
   {
      if (localTagName.equals("batchInfo"))
      {
         // The -1 marker is set only the first time a batch is seen, so a count from
         // setPendingCount survives later refreshes.
         if (!pendingCounts.containsKey(currentBatchId))
            pendingCounts.put(currentBatchId, new Integer(-1));
         batchStates.put(currentBatchId, currentState);
         batchMessages.put(currentBatchId, PlatformUtils.defaultIfNull(currentStateMessage, ""));
         try
         {
            // A missing or unparsable count becomes 0, either through the 0 default argument or
            // through the catch.
            processedCounts.put(currentBatchId, new Integer(PlatformUtils.parseInt(currentProcessedCount, 0)));
         }
         catch (Exception e)
         {
            processedCounts.put(currentBatchId, new Integer(0));
         }
         try
         {
            failedCounts.put(currentBatchId, new Integer(PlatformUtils.parseInt(currentFailedCount, 0)));
         }
         catch (Exception e)
         {
            failedCounts.put(currentBatchId, new Integer(0));
         }
      }
      else if (localTagName.equals("id"))
      {
         currentBatchId = currentText;
      }
      else if (localTagName.equals("state"))
      {
         currentState = currentText;
      }
      else if (localTagName.equals("stateMessage"))
      {
         currentStateMessage = currentText;
      }
      else if (localTagName.equals("numberRecordsProcessed"))
      {
         currentProcessedCount = currentText;
      }
      else if (localTagName.equals("numberRecordsFailed"))
      {
         currentFailedCount = currentText;
      }
   }
}
