package AlmeVio;

/**
 * Callbacks for the stages of a bulk job.
 */
public abstract interface JobListener
{
	public abstract void onStart(BulkJob job);

	public abstract void onFinish(BulkJob job);

	public abstract void onCancel(BulkJob job);

	public abstract void onRecord(BulkJob job, SalesforceRecord sfRecord);

	public abstract void onRecordError(BulkJob job, SalesforceRecord sfRecord);

	/**
	 * Carries the record that was in progress and the exception raised.
	 */
	public abstract void onFailure(BulkJob job, SalesforceRecord sfRecord, Exception ex);
}
