package AlmeVio;

/**
 * Receives an archive component's events. onBeginFile may set skip[0] to pass over the file.
 */
interface ArchiveListener
{
   void onBeginFile(int index, boolean[] skip);

   void onEndFile(int index);

   /** data is the bytes just written (with WriteToProgressEvent the file's content) or null. */
   void onProgress(byte[] data, int length, String file, long bytesProcessed);

   void onWarning(String message, int code, int index, String file);
}
