/*
 * Callbacks for a bulk batch: start, finish and cancel, plus each record, each record error and
 * each failure with its exception.
 */
package AlmeVio;

public abstract interface JobListener
{
	public abstract void onStart(BulkBatch job);

	public abstract void onFinish(BulkBatch job);

	public abstract void onCancel(BulkBatch job);

	public abstract void onRecord(BulkBatch job, DatabaseObject sfRecord);

	public abstract void onRecordError(BulkBatch job, DatabaseObject sfRecord);

	public abstract void onFailure(BulkBatch job, DatabaseObject sfRecord, Exception ex);
}
