/*
 * Callbacks for a bulk job's creation status and for job errors.
 */
package AlmeVio;

public interface BulkJobListener extends EventListener2 {
    void onJobCreated(String jobId, int status, boolean success, boolean finished, String message);

    void onJobError(int code, String message);
}
