package AlmeVio;

/**
 * Listener interface for file-related events.
 */
public interface FileEventListener extends ListenerBase
{
  /**
   * Called when a file event occurs.
   */
  void onFileEvent(String eventType, String sourcePath, String destinationPath, long timestamp);

  /**
   * Called when a file event occurs, including additional metadata.
   */
  void onFileEventDetailed(String eventType, String sourcePath, String destinationPath, long timestamp, String fileSize, long remainingRows, long totalRows, String checksum, String status);

  /**
   * Called when rows are fetched.
   */
  void onRowsFetched(int rowsFetched, int remainingRows, boolean[] totalRows);

  /**
   * Called when the status of a file event changes.
   */
  void onStatusChanged(String eventType, String sourcePath, String destinationPath, String status);

  /**
   * Reports transfer progress; percent is an int while the byte counts are long, so large
   * transfers are not truncated in the byte fields.
   */
  void onProgress(int percent,
      String fileName,
      long bytesTransferred,
      long totalBytes,
      String status);
}
