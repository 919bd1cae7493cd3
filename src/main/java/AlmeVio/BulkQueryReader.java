/*
 * Runs a query through the REST bulk query jobs endpoint. A first call creates a job, polls its
 * state until it is complete, then requests the first page of CSV results. A call that carries a
 * rows@next token of the form "jobId|locator" skips job creation and requests the page at that
 * locator. Every request sends the session id as a Bearer token. When a results response has a
 * usable sforce-locator header, LocatorAwareCall hands the next token to the page provider and
 * clears keepJobOpen, which decides whether execute's finally block stores the job and sends the
 * closing request.
 */
package AlmeVio;

import java.util.ArrayList;
import java.util.List;

public class BulkQueryReader extends SalesforceConnector implements SchemaCreator2 {
    /**
     * Filled with the endpoint root and "v" plus the API version: root R and version X give
     * R/data/vX/jobs/query.
     */
    private static final String BULK_QUERY_PATH_FORMAT = "{0}/data/{1}/jobs/query";

    private RequestContext config;
    private String jobUrl;
    private LogWriter logger;
    private String jobId;
    /**
     * Stays true unless a results response returns a locator; while true, the finally block in
     * execute stores and closes the job.
     */
    private boolean keepJobOpen = true;

    public RequestContext getConfig() {
        return config;
    }

    @Override
    public void execute(RequestContext config) throws ApiException {
        this.config = config;
        ensureSession(this.config);

        ConnectionConfig connConfig = (ConnectionConfig) this.config.getAttribute("connection");
        String apiVersion = "v" + connConfig.getString("apiversion");
        logger = connConfig.getLogger();
        // serverUrl must contain "/Soap/"; everything before it becomes the REST endpoint root,
        // and without it substring(0, -1) throws.
        String endpoint = serverUrl.substring(0, serverUrl.indexOf("/Soap/"));
        this.jobUrl = PlatformUtils.format(BULK_QUERY_PATH_FORMAT, new String[] { endpoint, apiVersion });
        int pollIntervalMs = PlatformUtils.parseInt(config.getParam("BulkPollingInterval"), 500);
        // The BulkQueryTimeout value, 25 by default, is multiplied by 60 and by 10000000; with the
        // default this gives 15000000000, the limit that waitForJobCompletion compares elapsed
        // currentMillis against.
        long timeoutMs = PlatformUtils.parseLong(config.getParam("BulkQueryTimeout"), 25L) * 60 * 10000000;
        int pageSize = connConfig.getInt("BulkPageSize", 2000);
        // A blank token means a first call; otherwise the token was built by LocatorAwareCall.
        String pageToken = this.config.getParam("rows@next");

        try {
            if (PlatformUtils.isBlank(pageToken)) {
                // Starts a new query job.
                pollUntilComplete(pollIntervalMs, timeoutMs);
                fetchResults(null, pageSize);
            } else {
                // Query all pages of the same query request.
                String[] tokens = PlatformUtils.split(pageToken, "|");
                // The token splits as "jobId|locator": for "J|L" the job id is J, and the next
                // page is requested with locator L.
                this.jobId = tokens[0];
                fetchResults(tokens[1], pageSize);
            }
        } catch (Exception e) {
            // Every failure, ApiException included, is rewrapped as an ApiException with code
            // "500" and the stack trace text.
            throw new ApiException("500", PlatformUtils.stackTraceOf(e));
        } finally {
            // Closes the job unless more result pages remain.
            if (keepJobOpen && this.jobId != null) {
                // Also reached when the query failed, as long as a job id was obtained;
                // storeCredentials gets the job id and the FROM object name, and a RowError from
                // the closing request is swallowed so it cannot replace the outcome of the try
                // block.
                storeCredentials((ConnectionConfig) config.getAttribute("connection"), this.jobId,
                        ((SelectStatement) this.config.getAttribute("query")).getFrom().getObjectName());
                try {
                    closeJob(this.jobId, false);
                } catch (RowError ignore) {
                }
            }
        }
    }

    @Override
    public String getDescription() {
        return null;
    }

    /**
     * Builds one results request and runs it through a ResultCollector; the first collected error
     * is rethrown, ApiExceptions pass through unchanged, and other exceptions become code 500.
     */
    private void fetchResults(String locator, int pageSize) throws ApiException {
        try {
            // Executes query request.
            CsvResultsFetcher querySource = new CsvResultsFetcher(this.jobUrl, this.jobId, this.sessionId, locator,
                    pageSize, this);
            ResultCollector collector = new ResultCollector((ConnectionConfig) this.config.getAttribute("connection"),
                    querySource);
            collector.execute();
            List errors = collector.getErrors();
            if (errors.size() > 0) {
                throw (RowError) errors.get(0);
            }
        } catch (Exception e) {
            if (e instanceof ApiException) {
                throw (ApiException) e;
            }
            throw new ApiException("500", PlatformUtils.stackTraceOf(e));
        }
    }

    private void pollUntilComplete(int pollIntervalMs, long timeoutMs) throws ApiException {
        // Sets up job query http call.
        HttpRequest req = new HttpRequest(this.config.getCurrentRow());
        req.setEncoding("NONE");
        req.setUrl(this.jobUrl);
        req.setContentType("application/json");
        req.setAccept("application/json");
        req.setAuthorization("Bearer " + this.sessionId);
        // Selects queryAll when querying archived objects.
        String operation = isArchived(this.config.getCurrentRow(), (SelectStatement) this.config.getAttribute("query"))
                ? "queryAll"
                : "query";
        JsonBuilder jsonBuilder = new JsonBuilder();
        jsonBuilder.set("/json/operation", operation, JsonOp.SET);
        jsonBuilder.set("/json/query", this.config.getParam("query"), JsonOp.SET);
        JobStatusParser parser = new JobStatusParser();
        JsonResponseHandler rh = new JsonResponseHandler(this.config);
        rh.setPath("/json");
        rh.setParser(parser);
        HttpExchange queryCall = new HttpExchange(req, rh);
        queryCall.setBody(jsonBuilder.toString());

        // Executes job query.
        queryCall.submit();
        // The parser read the new job's id from the /json path of the creation response.
        this.jobId = parser.getJobId();

        // Wait for job completion.
        waitForJobCompletion(req, rh, parser, pollIntervalMs, timeoutMs);
    }

    private void waitForJobCompletion(HttpRequest req, JsonResponseHandler rh, JobStatusParser parser,
            int pollIntervalMs, long timeoutMs) throws ApiException {
        // Starts at UNKNOWN so the loop runs at least once; each pass checks the timeout, then the
        // failure states, then sleeps and reads the state again.
        String state = "UNKNOWN";
        // The same request object is pointed at the job's own URL, jobUrl/jobId, for status reads.
        req.setUrl(this.jobUrl + "/" + this.jobId);
        long started = DateValue2.getInstance().currentMillis();
        while (state != null && !state.equals("jobcomplete")) {
            if (DateValue2.getInstance().currentMillis() - started > timeoutMs) {
                // On timeout, only a job that is in progress or has its upload complete is
                // aborted; in every case the timeout exception is thrown.
                if ("inprogress".equals(state) || "uploadcomplete".equals(state)) {
                    if (logger != null) {
                        logger.log(2, "QueryBulkV2", "Abort job with jobId=" + this.jobId);
                    }
                    closeJob(this.jobId, true);
                }
                throw Messages.createException("QueryException", "Bulk query timeout expired.", new Object[0]);
            }
            if (state.equals("aborted") || state.equals("failed")) {
                throw Messages.createException("500",
                        PlatformUtils.formatMessage("Query failed with state: [{0}]", state), new Object[0]);
            }

            // Sleeping comes before each status read, so the first check happens one interval
            // after the job was created.
            sleepMillis(pollIntervalMs);
            // The shared handler is reset before each new exchange reuses it.
            rh.reset();
            HttpExchange statusCall = new HttpExchange(req, rh);
            statusCall.execute();
            state = parser.getState();
        }
    }

    private void closeJob(String jobId, boolean abort) throws ApiException {
        HttpRequest req = new HttpRequest(this.config.getCurrentRow());
        req.setEncoding("NONE");
        req.setUrl(this.jobUrl + "/" + jobId);
        req.setContentType("application/json");
        req.setAccept("application/json");
        req.setAuthorization("Bearer " + this.sessionId);

        String body = null;
        // Aborting sends a POST whose JSON body sets state to Aborted; otherwise a GET with no
        // body goes to the job URL.
        if (abort) {
            JsonBuilder jsonBuilder = new JsonBuilder();
            jsonBuilder.set("/json/state", "Aborted", JsonOp.SET);
            body = jsonBuilder.toString();
        }
        HttpExchange closeJob = new HttpExchange(req, null);
        closeJob.setBody(body);
        if (abort) {
            closeJob.post();
        } else {
            closeJob.get();
        }
    }

    /**
     * Records the state and id fields of each response; state is lowercased, which is why
     * waitForJobCompletion compares against lowercase names.
     */
    private class JobStatusParser implements ResponseParser {
        private String state;
        private String jobId;

        private JobStatusParser() {
            this.state = "UNKNOWN";
            this.jobId = null;
        }

        public String getState() {
            return this.state;
        }

        public String getJobId() {
            return this.jobId;
        }

        @Override
        public void parseResponse(RequestContext ctx) throws ApiException {
            this.state = ctx.getInputRow().getField("state").toLowerCase();
            this.jobId = ctx.getInputRow().getField("id");
        }
    }

    private class LocatorAwareCall extends HttpExchange {
        private String lastLocator = null;
        private PageProvider pageProvider = null;
        private BulkQueryReader owner;

        public LocatorAwareCall(HttpRequest req, ResponseHandler rh, BulkQueryReader reader) throws ApiException {
            super(req, rh);
            this.owner = reader;
        }

        public void setLocator(String locator) {
            this.lastLocator = locator;
        }

        public void setPageProvider(PageProvider pageProvider) {
            this.pageProvider = pageProvider;
        }

        @Override
        public void onHeader(String name, String value) {
            super.onHeader(name, value);
            // The header name is matched without case, and a blank value or the text null is
            // ignored; a usable locator becomes lastLocator, which holds the job id, joined to it
            // by "|", and clears keepJobOpen so execute leaves the job open.
            if (name.toLowerCase().equals("sforce-locator") && !PlatformUtils.isBlank(value)
                    && !value.toLowerCase().equals("null")) {
                this.pageProvider.setQueryId(this.lastLocator + "|" + value);
                this.owner.keepJobOpen = false;
            }
        }
    }

    private class CsvResultsFetcher implements RowSource {
        private final List<DatabaseObject> records;
        private LocatorAwareCall request;

        public CsvResultsFetcher(String endpointUrl, String jobId, String sessionId, String locator, int batchSize,
                BulkQueryReader owner) throws ApiException {
            this.records = new ArrayList();
            HttpRequest req = new HttpRequest(owner.getConfig().getCurrentRow());
            req.setEncoding("NONE");
            // Yields endpoint/jobId/results?maxRecords=N&, then the URL-encoded locator when one
            // is given; a batch size below 1 becomes 2000.
            String url = PlatformUtils.format("{0}/{1}/results?", new String[] { endpointUrl, jobId });
            if (batchSize < 1) {
                batchSize = 2000;
            }

            url = url + "maxRecords=" + batchSize + "&";
            if (!PlatformUtils.isBlank(locator)) {
                url = url + "locator=" + PlatformUtils.urlEncode(locator);
            }
            req.setUrl(url);
            req.setContentType("text/csv");
            req.setAuthorization("Bearer " + sessionId);
            this.request = new LocatorAwareCall(req, new CsvResponseHandler(new RequestSettings(owner.getConfig())),
                    owner);
            // Holds the job id, so the token built in onHeader starts with it.
            this.request.setLocator(jobId);
            // Uses the provider that AbstractPagedResult's constructor stores under
            // "pageprovider"; onHeader calls setQueryId on it, so it must be present when a
            // locator arrives.
            this.request.setPageProvider((PageProvider) owner.getConfig().getAttribute("pageprovider"));
        }

        @Override
        public void open() throws Exception {
            // open sends the results request.
            this.request.execute();
        }

        @Override
        public List<DatabaseObject> fetchRows() throws Exception {
            return this.records;
        }
    }
}
