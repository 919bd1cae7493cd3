/*
 * Fetches batch information for an asynchronous job over HTTP and turns the XML reply into result
 * rows. The job id is required and checked before the session is ensured. With a batch id the URL
 * names that single batch; without one it covers every batch of the job.
 */
package AlmeVio;

public class GetBatchOperation extends SalesforceConnector implements SchemaCreator2 {
	private RequestContext inputRecord;

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public void execute(RequestContext context) throws ApiException {
		inputRecord = context;
		String jobId = inputRecord.getParameter("jobid");
		String batchId = inputRecord.getParameter("batchid");
		if (PlatformUtils.isEmpty(jobId))
			throw Messages.createException("300", "The attribute {0} is required by {1}.", new Object[]{"JobId", "GetBatch"});
		ensureSession(context);
		String urlStr = buildAsyncJobUrl(serverUrl) + jobId + "/batch";
		if (! PlatformUtils.isEmpty(batchId))
			urlStr += "/" + batchId;
		HttpRequest request = new HttpRequest(inputRecord.getCurrentRow());
		request.setUrl(urlStr);
		request.setContentType("application/xml; charset=UTF-8");
		request.setHeader("X-SFDC-Session", sessionId);
		HttpResponse resp = new HttpResponse(request);
		try {
			XmlResponseReader reader = new XmlResponseReader();
			String responseBody = reader.read(resp);
			XmlReader xml = new XmlReader();
			xml.setInput(responseBody);
			// A single-batch reply has a batchInfo root, while a list reply nests batchInfo
			// elements under batchInfoList.
			if (! PlatformUtils.isEmpty(batchId))
				extractXmlRows(context, xml, "/batchInfo");
			else
      			extractXmlRowsRecursive(context, xml, "/batchInfoList", "/batchInfoList/batchInfo", "", true);
		}
		finally {
			resp.close();
		}
	}
}
