package AlmeVio;

/**
 * The events of a StorageClient: its log lines, the status of each answer and the body of an
 * answer that failed.
 */
interface StorageClientListener {
    void onProgress(String progressName, int progressIndex) throws Exception;

    void onWarning(String e) throws Exception;

    void onStatus(String protocol, String statusCode, String statusText, String rawResponseText);

    void onCount(int count);

    void logError(int level, String message);

    void onFlags(int command, int flags, boolean[] doneFlag);

    void onPair(String name, String value);

    void logWarning(int duration, String operationName, String message);

    void onAttribute(String name, String value);

    void onHeader(String tag, String name, String type, long length, String date, String charset, String binding,
            String relationshipName, String additionalData, boolean nullAllowed, boolean identifier);

    void onRecord(int recordIndex, String name, String language, long beginPosition, String unknownEncoding, String uri,
            String uriParam);

    void onKeyValue(String key, String value);

    void onTiming(int group, long xmit, long recv, int status);

    /**
     * The body of an answer; the listener sets doesResponseSetError[0] when it is an error.
     */
    void onResponseBody(byte[] data, String type, String id, String tag, boolean[] doesResponseSetError);

    void logMessage(String msg);

    void onCode(int responseCode);

    void onBinary(int fileFormat, long memoSize, int memoBlockSize, byte[] memoBodyTemplate);
}
