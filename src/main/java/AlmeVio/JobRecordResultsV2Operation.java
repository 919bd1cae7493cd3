/*
 * Fetches the per-record result CSV of a Salesforce ingest job and commits one output row for each
 * CSV record. execute reads JobId, columnDelimiter and recordState from the query criteria, and
 * the record state chooses the endpoint and sets one of three flags. After the session is ensured,
 * it requests the CSV with the bearer session. writeRows parses the body with the chosen
 * delimiter, and writeRow maps each record's columns to output values according to the flags. The
 * flags, jobId and columnDelimiter are instance fields that execute must fill in before the
 * helpers read them.
 */
package AlmeVio;

import java.util.Vector;

public class JobRecordResultsV2Operation extends SalesforceConnector implements Operation {
	
	private boolean successful = false;
	private boolean failed = false;
	private boolean unprocessed = false;
	private String jobId;
	private String columnDelimiter;

	@Override
	public void execute(RequestContext record) throws ApiException {
		// The inherited context field is set first because writeRows and writeRow use it for the
		// progress log, setValue and commitRow.
		context = record;
		BaseTask criteria = ((SelectStatement) context.getObject("query"))
				.getQuery().getCriteria();
		
		jobId = ColumnAttributes.getValue((BaseComponent) criteria, "JobId");
		columnDelimiter = ColumnAttributes.getValue((BaseComponent) criteria, "columnDelimiter");
		String recordState = ColumnAttributes.getValue((BaseComponent) criteria, "recordState");
		// Each missing input raises error code "500" with the name of that input as its argument.
		if (PlatformUtils.isNullOrEmpty(jobId)) {
			throw new ErrorCodeException("500", new String[] { "JobId" });
		}
		if (PlatformUtils.isNullOrEmpty(columnDelimiter)) {
			throw new ErrorCodeException("500", new String[] { "ColumnDelimiter" });
		}
		if (PlatformUtils.isNullOrEmpty(recordState)) {
			throw new ErrorCodeException("500", new String[] { "RecordState" });
		}

		String operation;
		// The state is matched case-insensitively. It picks the endpoint path segment and sets
		// exactly one flag, which the row helpers read later.
		if (PlatformUtils.equalsIgnoreCase(recordState, "successful")) {
			operation = "successfulResults";
			successful = true;
		} else if (PlatformUtils.equalsIgnoreCase(recordState, "failed")) {
			operation = "failedResults";
			failed = true;
		} else if (PlatformUtils.equalsIgnoreCase(recordState, "unprocessed")) {
			operation = "unprocessedRecords";
			unprocessed = true;
		} else {
			throw Messages.createException("",
					"The record type {0} is invalid. Set RecordState value to one of SUCCESSFUL, FAILED or UNPROCESSED.",
					new Object[] { recordState });
		}

		// This must run before the URL is built, because it supplies the serverUrl and sessionId
		// used below.
		ensureSession(record);
		// Everything before "/Soap/" is kept as the base. For example, "base/Soap/u/43.0" with
		// JobId J1 and failed records gives "base/data/v43.0/jobs/ingest/J1/failedResults".
		// serverUrl must contain "/Soap/", or substring receives -1 and throws.
		String url = serverUrl.substring(0, serverUrl.indexOf("/Soap/"))
				+ "/data/v43.0/jobs/ingest/" + jobId + "/" + operation;

		HttpRequest request = new HttpRequest(record.getConnectionSettings());
		request.setUrl(url);

		request.setContentType("application/json; charset=UTF-8");
		request.setAccept("text/csv");
		request.setAuthorization("Bearer " + sessionId);

		HttpResponse response = new HttpResponse(request);

		try {
			// The body is read and written out inside try so that any ApiException goes through
			// the 404 mapping, and finally closes the response on every path.
			String body = new XmlResponseReader().readBody(response);

			writeRows(body);
		} catch (ApiException ex) {
			handleResultsError(response, ex);
		} finally {
			response.close();
		}
	}

	/**
	 * A 404 status becomes a NotFoundException that keeps the original message. Any other error is
	 * rethrown unchanged.
	 */
	private void handleResultsError(HttpResponse response, ApiException ex)
			throws ApiException {
		if (response.getStatusCode() == 404) {
			throw new NotFoundException(ex.getMessage());
		}

		throw ex;
	}

	private void writeRows(String body) throws ApiException {
		// Comma is used for COMMA and for any delimiter name not listed below.
		String delim = ",";
		if (PlatformUtils.equalsIgnoreCase(columnDelimiter, "BACKQUOTE")) {
			delim = "`";
		} else if (PlatformUtils.equalsIgnoreCase(columnDelimiter, "CARET")) {
			delim = "^";
		} else if (PlatformUtils.equalsIgnoreCase(columnDelimiter, "PIPE")) {
			delim = "|";
		} else if (PlatformUtils.equalsIgnoreCase(columnDelimiter, "SEMICOLON")) {
			delim = ";";
		} else if (PlatformUtils.equalsIgnoreCase(columnDelimiter, "TAB")) {
			delim = "\t";
		}

		CsvParser csvReader = new CsvParser(body,
				delim, "\n", true);

		Vector rows = csvReader.getRows(0, -1);
		Vector columns = csvReader.getColumnNames();

		// The loop starts at index 1, so the first parsed row is never written as a record.
		if (rows != null && rows.size() >= csvReader.getHeaderRowCount()) {
			for (int i = 1; i < rows.size(); i++) {
				// One "*" is written to the progress log for each record.
				context.getProgressLog().write("*");
				StringBuilder writeRow = new StringBuilder();

				// successful and failed results carry two leading status columns
				int j = unprocessed ? 0 : 2;
				for (; j < columns.size(); j++) {
					// The kept columns are rejoined with commas whatever the input delimiter was.
					// For example, a pipe-delimited failed record "7|bad|A|B" gives
					// RowFromOriginalCSV "A,B".
					writeRow.append(((Vector) rows.get(i)).get(j));
					if (j < columns.size() - 1) {
						writeRow.append(",");
					}
				}
				writeRow(rows, i, writeRow);

			}
		}
	}

	/**
	 * Successful rows take Id and Created from the first two CSV columns. Failed rows take Id
	 * then Error from them. Unprocessed rows have no status columns. JobId, RecordState and
	 * ColumnDelimiter are echoed back on every row.
	 */
	private void writeRow(Vector rows, int i, StringBuilder writeRow)
			throws ApiException {
		if (successful) {
			context.setValue("Id",
					(String) ((Vector) rows.get(i)).get(0));
			context.setValue("Created",
							(String) ((Vector) rows
									.get(i)).get(1));
			context.setValue("RowFromOriginalCSV", writeRow.toString());
		} else if (failed) {
			context.setValue("Error",
					(String) ((Vector) rows.get(i)).get(1));
			context.setValue("Id",
					(String) ((Vector) rows.get(i)).get(0));
			// Failed and unprocessed records always report Created as "false".
			context.setValue("Created", "false");
			context.setValue("RowFromOriginalCSV", writeRow.toString());
		} else if (unprocessed) {
			context.setValue("Created", "false");
			context.setValue("RowFromOriginalCSV", writeRow.toString());
		}
		context.setValue("JobId", jobId);

		// RecordState is written in title case, whatever case the input used.
		context.setValue("RecordState", (successful ? "Successful"
				: failed ? "Failed" : unprocessed ? "Unprocessed" : ""));
		context.setValue("ColumnDelimiter", columnDelimiter);
		// The row is committed only after every value has been set.
		context.commitRow();
	}

	@Override
	public String getDescription() {
		return null;
	}

}
