package AlmeVio;

/**
 * Told by a ListsClient of each item it reads, of status lines and of its requests' progress.
 */
public interface ListsListener {
    void onItem(int index, String id, String title, String created);

    void onStatus(String message);

    void onProgress(int code, String message);
}
