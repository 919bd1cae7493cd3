package AlmeVio;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class QueryBulkOperation extends SalesforceConnector implements CsvRowListener, CharacterListener, Operation {
	/* XML template for the job info request used to start a new bulk job
	 * "query" or "queryAll" is in place of first parameter
	 * the object name is in place of second parameter
	 * "Serial" or "Parallel" is in place of third parameter
	 */
	private static final String JOB_INFO_TEMPLATE = "<jobInfo " +
											   "xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\">\r\n" +
											   "  <operation>{0}</operation>\r\n" +
											   "  <object>{1}</object>\r\n" +
											   "  <concurrencyMode>{2}</concurrencyMode>\r\n" +
											   "  <contentType>CSV</contentType>\r\n" +
											   "</jobInfo>";
	/* XML to close the job by sending an update request
	 */
	private static final String CLOSE_JOB_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
												"<jobInfo xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\"><state>Closed</state></jobInfo>";
	/* Objects that do not end with __c that support chunked 'query' access */
	private static final String[] STANDARD_OBJECTS = {
		"account",
		"campaign",
		"campaignmember",
		"case",
		"contact",
		"lead",
		"loginhistory",
		"opportunity",
		"task",
		"user"
	};
	/* Further objects that support chunked 'query' access from API version 50 */
	private static final String[] API50_OBJECTS = {
		"accountcontactrelation",
		"accountteammember",
		"aivisitsummary",
		"asset",
		"b2bmktactivity",
		"b2bmktprospect",
		"candidateanswer",
		"casearticle",
		"casecomment",
		"conversationentry",
		"einsteinanswerfeedback",
		"emailmessage",
		"engagementscore",
		"event",
		"eventrelation",
		"feeditem",
		"individual",
		"leadinsight",
		"livechattranscript",
		"loyaltyledger",
		"loyaltymembercurrency",
		"loyaltymembertier",
		"loyaltypartnerproduct",
		"loyaltyprogrammember",
		"loyaltyprogrampartner",
		"note",
		"objectterritory2association",
		"opportunitycontactrole",
		"opportunityhistory",
		"opportunitylineitem",
		"opportunitysplit",
		"opportunityteammember",
		"pricebook2",
		"pricebookentry",
		"product2",
		"quicktext",
		"quote",
		"quotelineitem",
		"replytext",
		"scoreintelligence",
		"termdocumentfrequency",
		"transactionjournal",
		"userrole",
		"voicecall",
		"workorder",
		"workorderlineitem"
	};
	/* Further objects that support chunked 'query' access from API version 51 */
	private static final String[] API51_OBJECTS = {
		"claim",
		"claimparticipant",
		"contractlineitem",
		"customerproperty",
		"insurancepolicy",
		"insurancepolicyasset",
		"insurancepolicyparticipant",
		"productconsumed",
		"productrequired",
		"servicecontract"
	};
	private final Object lock = new Object();
	private String baseUrl;
	private HttpTransport restClient;
	private BatchStatusReader xmlWriter;
	private ResultQueue batchResultParser;
	private String jobId;
	private String batchId;
	private BatchResultTracker batchQueue;
	private int queryTimeoutMillis;
	private int pollingIntervalMillis;

	private LogWriter logger;
	private Exception pendingError;
	/* The event sink used to capture the results as they come in to us */
	private ContentSink contentSink;

	private int pageSize;
	private PageBuffer pageBuffer;
	private DataPage currentPage;
	private int columnIndex;
	private ArrayList<String> columnNames = new ArrayList<String>();
	private int[] dummyFieldIndexes;
	private int[] columnMapping;
	private HashMap aliasMap = new HashMap();
	private boolean readingHeader;
	private long lastPollTime;

	@Override
	public String getDisplayName() {
		return null;
	}

	private void logInfo(String text) {
		if(logger != null) {
			logger.log(2, "[Salesforce|Batch] ", text);
		}
	}

	/*
	 * Checks if the given object supports chunked query access
	 */
	private boolean isQueryableObject(String objectName) throws ConnectorException {
		// Custom objects ending in __c are always treated as queryable in chunks, whatever the API
		// version.
		if(objectName.endsWith("__c")) {
			return true;
		}
		// API version defaults to 33 when unset, which enables only the standard object list.
		int apiVersion = (int)ConnectorUtils.toDouble(input.getProperty("APIVersion"), 33.0);
		for(String item : STANDARD_OBJECTS) {
			if(item.equals(objectName)) {
				return true;
			}
		}
		if(apiVersion >= 50) {
			for(String item : API50_OBJECTS) {
				if(item.equals(objectName)) {
					return true;
				}
			}
		}
		if(apiVersion >= 51) {
			for(String item : API51_OBJECTS) {
				if(item.equals(objectName)) {
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * Parses a "column=alias;..." list into a lookup table
	 *
	 * @param text The raw column alias mapping
	 * @return The alias table with column names for keys and aliases for values
	 */
	private HashMap parseAliasMapping(String text) {
		HashMap map = new HashMap();
		if(!ConnectorUtils.isEmpty(text)) {
			// Each entry must hold an equals sign; an entry without one leaves parts with a single
			// element and fails on parts[1].
			for(String entry : ConnectorUtils.split(text, true, ";")) {
				String parts[] = ConnectorUtils.split(entry, true, "=");
				/* Column name canonicalized to lowercase for case-insensitive Hashmap lookup */
				map.put(parts[0].toLowerCase(), parts[1]);
			}
		}
		return map;
	}

	/*
	 * Creates the bulk query job and its query batch, storing their IDs
	 *
	 * @param parallel Whether to configure the job for parallel processing (otherwise serial)
	 */
	private void createQueryJob(boolean parallel) throws ConnectorException {
		String objectName = input.getProperty("objectname").toLowerCase();
		HttpCall jobRequest = restClient.createRequest(baseUrl, "application/xml; charset=UTF-8", input.getContext());
		XmlResponseReader reader = new XmlResponseReader();
		try {
			xmlWriter.reset();
			xmlWriter.setLenient(true);
			// Archived queries need queryAll so that archived rows are included; otherwise query
			// is used.
			String operation = isArchived(input.getContext(), (SelectStatement)input.getObject("query"))
					? "queryAll" : "query";
			jobRequest.setBody(ConnectorUtils.format(JOB_INFO_TEMPLATE, new String[] {
				operation,
				objectName,
				parallel ? "Parallel" : "Serial"
			}));
			xmlWriter.load(reader.post(jobRequest));
			xmlWriter.setXPath("/jobInfo/id");
			jobId = xmlWriter.getText();
		} catch(Exception e) {
			try {
				xmlWriter.reset();
				xmlWriter.load(reader.getErrorBody());
				xmlWriter.setXPath("/error/exceptionMessage");
				// This throw is caught by the inner catch just below, so its message is replaced
				// by the combined text.
				throw new ConnectorException("QueryBulk",
											 "Failed to create job: " + xmlWriter.getText());
			} catch(Exception e2) {
				throw new ConnectorException("QueryBulk",
											 "Failed to create job: " + ConnectorUtils.errorText(e) +
											 ": " + ConnectorUtils.errorText(e2));
			}
		} finally {
			jobRequest.close();
		}

		// The job ID must already be set, since the batch URL is built from it.
		HttpCall batchResponse = restClient.createRequest(baseUrl + jobId + "/batch/",
											  "text/csv; charset=UTF-8", input.getContext());
		try {
			reader.reset();
			batchResponse.setBody(input.getProperty("query"));
			xmlWriter.reset();
			xmlWriter.load(reader.post(batchResponse));
			xmlWriter.setXPath("/batchInfo/id");
			batchId = xmlWriter.getText();
		} catch(Exception e) {
			throw new ConnectorException("QueryBulk", "Failed to create batch: " +
										 ConnectorUtils.errorText(e));
		} finally {
			batchResponse.close();
		}
	}

	/*
	 * Fetches the result list for the given batch and enqueues
	 * each result from it for the download workers.
	 *
	 * @param id The batch ID of the batch being queried
	 * @return The number of results enqueued
	 */
	private int fetchBatchResults(String id) throws ConnectorException {
		String url = baseUrl + jobId + "/batch/" + id + "/result";
		logInfo("Fetching results of batch " + id);
		HttpCall resultList = restClient.createRequest(url, null, input.getContext());
		String response = new XmlResponseReader().get(resultList);
		resultList.close();
		xmlWriter.reset();
		xmlWriter.setLenient(true);
		xmlWriter.load(response);
		xmlWriter.setXPath("/result-list");
		int resultCount = 0;
		for(int i = 0; i < xmlWriter.getChildCount(); i++) {
			// XPath child positions are 1-based, hence i plus 1; the path is reset after each
			// child so the next index is taken from the list node.
			xmlWriter.setXPath("/result-list/[" + (i + 1) + "]");
			if(ConnectorUtils.equalsIgnoreCase("result", xmlWriter.getElementName())) {
				String resultId = xmlWriter.getText();
				logInfo("Enqueuing result " + resultId + " for batch " + id);
				/* Enqueue a string in the format "batchid|resultid|resultUrl" */
				batchResultParser.enqueue(id + "|" + resultId + "|" + url + "/" + resultId);
				resultCount++;
			}
			xmlWriter.setXPath("/result-list");
		}
		logInfo("Batch " + id + " had " + resultCount + " results");
		return resultCount;
	}

	/*
	 * Polls the state of the batch tracker and enqueues new results
	 */
	private void pollBatches() throws ConnectorException {
		long now = System.currentTimeMillis();
		// Calls closer together than the polling interval do nothing, so this is cheap to call on
		// every record.
		if(now - lastPollTime >= pollingIntervalMillis) {
			lastPollTime = now;
			batchQueue.refreshJob();
			String bid;
			// Each completed batch has its result list fetched once, and its result count recorded
			// so the tracker can tell when all results are processed.
			while((bid = batchQueue.findCompletedBatch()) != null) {
				int resultCount = fetchBatchResults(bid);
				batchQueue.setPendingCount(bid, resultCount);
			}
		}
	}

	/*
	* Closes the current job
	*/
	public String closeJob() throws ConnectorException {
		String url = baseUrl + jobId;
		HttpCall request = restClient.createRequest(url, "application/xml; charset=UTF-8", input.getContext());
		String response = null;
		try{
			request.setBody(CLOSE_JOB_XML);
			return new XmlResponseReader().post(request);
		} finally{
			request.close();
		}
	}

	/*
	 * Takes the files downloaded by the workers and reads them into the page buffer
	 * until all batches are done, then closes the job.
	 *
	 * @param batches The array of download workers
	 */
	private void processDownloads(BulkBatch[] batches) throws ConnectorException {
		lastPollTime = 0L;   // Time of last batch query
		int lastBatch = 0;   // Used to round robin across the workers
		BulkBatch batch;
		InputStream fileIn = null;
		// Files are read in 8 KB blocks fed straight to the CSV parser.
		byte[] data = new byte[8192];
		contentSink = new ContentSink(this);
		CsvParser parser = null;
		try {
			// The first poll runs before the loop so results of batches already done are queued
			// before isDone is checked.
			pollBatches();
			while(!batchQueue.allBatchesDone()) {
				pollBatches();
				/* Poll on a round robin basis for files submitted by download workers */
				DatabaseObject fileInfo = null;
				for(int count = 0; count < batches.length; count++) {
					// The scan starts one past the worker that last produced a file, so no single
					// worker is always served first.
					lastBatch = (lastBatch + 1) % batches.length;
					batch = batches[lastBatch];
					if(batch.poll(0)) {
						fileInfo = batch.takeResult();
						break;
					}
				}
				/* Loop back to poll if no work was returned from download workers */
				if(fileInfo == null) {
					// With no file ready, the loop waits one polling interval rather than
					// spinning.
					ConnectorUtils.waitOn(lock, pollingIntervalMillis);
					continue;
				}
				String filename = fileInfo.getString("filename");
				fileIn = ConnectorUtils.openFile(input, filename);
				readingHeader = true;
				parser = new CsvParser("utf-8", this);
				pendingError = null;
				logInfo("Got next file from download worker, reading file " + filename);
				// Reading stops at end of file or at the first error; only the first error is
				// kept, since later ones usually follow from it.
				while(pendingError == null) {
					try {
						int in = fileIn.read(data);
						if(in <= 0) {
							break;
						}
						parser.parse(data, 0, in);
					} catch(Exception e) {
						if(pendingError == null) {
							pendingError = e;
						}
					}
				}
				// A partly filled page is pushed here so the last rows of a file are not held back
				// until the next file.
				if(currentPage != null && currentPage.getRowCount() > 0) {
					pageBuffer.push(currentPage);
					input.signal();
					currentPage = null;
				}
				try {
					parser.finish(false);
				} catch(Exception e) {
				}
				parser = null;
				contentSink.reset();
				/* Delete the file on disk */
				logInfo("Current file completed, deleting " + filename);
				try {
					fileIn.close();
				} catch(Exception e) {
				}
				ConnectorUtils.deleteFile(filename);
				/* Mark the batch of this file as processed */
				batchQueue.decrementPending(fileInfo.getString("batchid"));
				/* Throw if received any error preventing processing of this file */
				if(pendingError != null) {
					if(pendingError instanceof ConnectorException) {
						throw(ConnectorException)pendingError;
					}
					throw new ConnectorException("Salesforce",
												 "Could not process data in batch file (" + filename +
												 "): " + ConnectorUtils.errorText(pendingError), pendingError);
				}
			}
		} finally {
			/* Release the sink, the parser and the file, then close the job */
			try {
				contentSink.close();
			} catch(Exception e) {
			}
			try {
				if(parser != null) {
					parser.finish(true);
				}
			} catch(Exception e) {
			}
			/* Close the current file if it is still open */
			try {
				if(fileIn != null) {
					fileIn.close();
				}
			} catch(Exception e) {
			}
			// The job is closed on every exit, including errors, after the sink, parser and file
			// are released.
			closeJob();
		}
	}

	@Override
	public void execute(InputRecord rec) throws ConnectorException {
		input = rec;
		ensureSession((RequestContext) rec);
		String downloadDir = input.getProperty("batchdownloaddir");
		String objectName = input.getProperty("objectname").toLowerCase();
		boolean useKeepAlive = ConnectorUtils.toBoolean(
								   input.getProperty("usehttpkeepalive"), false);
		boolean allowParallel = ConnectorUtils.toBoolean(
									input.getProperty("allowparallel"), true);
		boolean canChunk =
			isQueryableObject(objectName) &&
			ConnectorUtils.toBoolean(input.getProperty("bulkQuerySupportsChunking"), true);
		int dummyFieldCount = input.getCount("bulkquerydummyfields");
		if(dummyFieldCount > 0) {
			dummyFieldIndexes = new int[dummyFieldCount];
			for(int i = 0; i < dummyFieldCount; i++) {
				dummyFieldIndexes[i] = ConnectorUtils.toInt(
										   input.getIndexedProperty("bulkquerydummyfields", i), 0);
			}
		}
		restClient = new HttpTransport(sessionId, useKeepAlive, canChunk,
									   input.getProperty("chunkSize"));
		xmlWriter = new BatchStatusReader(null, this);
		aliasMap = parseAliasMapping(input.getProperty("aliasmapping"));
		ConnectionInfo connection = (ConnectionInfo)input.getObject("connection");
		logger = connection.getLogger();
		StateStoreWriter stateStore = (StateStoreWriter)input.getObject("statestore");
		QueryContext context = ((ConnectionConfig)connection).getQueryContext();
		pageSize = ConnectorUtils.toInt(input.getProperty("BulkPageSize"), 2000);
		// The timeout setting is in minutes, 20 by default, turned into milliseconds: 20 gives
		// 1200000.
		queryTimeoutMillis = ConnectorUtils.toInt(input.getProperty("BulkQueryTimeout"),
											  20) * 60000;
		int threadCount = ConnectorUtils.toInt(
							  connection.getProperty("MaxThreads"), 5);
		// Without parallel mode a single download worker is used, and the job is created in serial
		// mode.
		if(!allowParallel) {
			threadCount = 1;
		}
		pollingIntervalMillis = ConnectorUtils.toInt(input.getProperty("BulkPollingInterval"),
								500);
		BulkBatch[] batches = new BulkBatch[threadCount];
		pageBuffer = (PageBuffer)input.getObject("QueryPageBuffer");
		baseUrl = buildAsyncJobUrl(serverUrl);
		/* Create the job and its query batch to get their IDs */
		createQueryJob(allowParallel);
		try {
			batchResultParser = new ResultQueue();
			/* Create and start the download workers */
			for(int i = 0; i < batches.length; i++) {
				BulkBatch batch = input.startWorker(new DownloadWorker(i,
												 batchResultParser, downloadDir, restClient), input.getContext());
				batch.setRetries(5);
				batch.setTimeout(queryTimeoutMillis / 1000);
				// Each worker downloads one result at a time; parallelism comes from the number of
				// workers.
				batch.setConcurrency(1);
				/* Register the worker in the state store */
				WorkerState data = new WorkerState();
				data.worker = batch;
				// Workers are stored under keys of the form jobId-worker-i, so the job must exist
				// before workers start.
				stateStore.put(jobId + "-worker-" + i, data);
				batch.poll(0);
				batches[i] = batch;
			}
			String trackerUrl = baseUrl + jobId + "/batch/";
			// With chunking the service splits the query into several batches, so the tracker
			// watches the whole batch list; without it, only the one query batch.
			if(!restClient.isChunked()) {
				/* Without chunking, only track the single query batch */
				trackerUrl += batchId;
			}
			batchQueue = new BatchResultTracker((RequestContext) input, restClient,
												trackerUrl);
			/* With chunking in parallel mode, wait for the initial batch first */
			if(allowParallel && restClient.isChunked()) {
				logInfo("Waiting for dummy batch " + batchId + " to initialize");
				batchQueue.waitForBatchInit(batchId, queryTimeoutMillis, pollingIntervalMillis);
			}

			/* Process files on disk, deleting them as they are imported */
			processDownloads(batches);
		} finally {
			/* Shut down the result queue and the workers */
			if(batchResultParser != null) {
				batchResultParser.shutdown();
			}
			for(BulkBatch aBatch : batches) {
				aBatch.stop();
			}
			batchQueue.reportResults(context, objectName, jobId);
		}
	}

	@Override
	public void onCharacters(char[] ch, int start, int len) throws Exception {
		contentSink.write(ch, start, len);
	}

	@Override
	public void onField(String value) {
		// After the first error, further fields and records of the file are ignored until reading
		// stops.
		if(pendingError != null) {
			return;
		}
		if(readingHeader) {
			// Column names are collected only from the first file's header; later files reuse the
			// layout already allocated.
			if(!pageBuffer.isAllocated()) {
				String colName = value;
				// Aliases are looked up by lowercase column name, matching how parseAliasMapping
				// stores them.
				if(aliasMap.containsKey(value.toLowerCase())) {
					colName = (String)aliasMap.get(value.toLowerCase());
				}
				columnNames.add(colName);
			}
		} else {
			try {
				if(columnIndex == 0) {
					currentPage.newRow();
				}
				/* Map the CSV column to its position, skipping dummy fields */
				currentPage.setValue(columnMapping[columnIndex],
							  ConnectorUtils.isEmpty(value) ? null : value);
				columnIndex++;
			} catch(ConnectorException e) {
				pendingError = e;
			}
		}
	}

	@Override
	public void onRecordEnd() {
		if(pendingError != null) {
			return;
		}
		/* In header mode, we allocate the page buffer capable of holding
		 * a set number of records using the header as the column names */
		if(readingHeader) {
			if(!pageBuffer.isAllocated()) {
				int colCount = columnNames.size();
				/* Insert dummy columns at their specified indexes */
				if(dummyFieldIndexes != null) {
					for(int i = 0; i < dummyFieldIndexes.length; i++) {
						columnNames.add(dummyFieldIndexes[i], "cdata$dummy");
					}
				}
				/* Map each real column to its position among all columns */
				int colIndex = 0, realIndex = 0;
				// Example: real columns a, b with a dummy at index 1 give a, dummy, b and mapping
				// 0 to 0, 1 to 2.
				columnMapping = new int[colCount];
				for(String name : columnNames) {
					if(!name.equals("cdata$dummy")) {
						columnMapping[colIndex] = realIndex;
						colIndex++;
					}
					realIndex++;
				}
				try {
					String[] colNames = columnNames.toArray(new String[columnNames.size()]);
					// The buffer holds pageSize rows across all columns, so 2000 rows of 5 columns
					// take 10000 cells.
					pageBuffer.allocate(pageSize * columnNames.size(), colNames);
				} catch(Exception e) {
					pendingError = e;
					return;
				}
				// Column names are dropped once the buffer exists, since only the first header
				// fills it.
				columnNames = null;
			}
			readingHeader = false;
		}
		/* Fetch a new page when there is none or the current one is full */
		columnIndex = 0;
		// A full page is pushed and a new one fetched at record end, so no row spans two pages.
		if(currentPage == null || currentPage.isFull()) {
			try {
				// Batches are polled here too, so new results keep being queued while a long file
				// is read.
				pollBatches();
				if(currentPage != null) {
					pageBuffer.push(currentPage);
					input.signal();
				}
				currentPage = pageBuffer.nextPage();
			} catch(ConnectorException e) {
				pendingError = e;
			}
		}
	}
}
