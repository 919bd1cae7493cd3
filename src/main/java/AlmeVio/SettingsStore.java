package AlmeVio;

import java.util.Hashtable;

/**
 * Where the OAuth values of a connection are kept between connections (OAuthSettingsLocation): a
 * file or a memory:// slot of the process (open), or an s3:// or gs:// object
 * (CloudStorageConnection). The value is the text of the settings; the user id picks nothing in
 * these stores.
 */
public interface SettingsStore {
    Hashtable<String, String> MEMORY = new Hashtable<String, String>();

    boolean isReady(String userId) throws Exception;

    /**
     * The settings text; empty when nothing is kept yet.
     */
    String getValue(String userId) throws Exception;

    void storeValue(String userId, String value) throws Exception;

    static SettingsStore open(ConnectionInfo config, final String location) throws Exception {
        if (CloudStorageConnection.isCloudPath(location)) {
            return CloudStorageConnection.create(config, location);
        }
        return new SettingsStore() {
            public boolean isReady(String userId) {
                return true;
            }

            public String getValue(String userId) throws Exception {
                if (location.toLowerCase().startsWith("memory://")) {
                    return PlatformUtils.valueOrDefault(MEMORY.get(location), "");
                }
                return PlatformUtils.fileExists(location) ? PlatformUtils.readFile(location) : "";
            }

            public void storeValue(String userId, String value) throws Exception {
                if (location.toLowerCase().startsWith("memory://")) {
                    MEMORY.put(location, value);
                } else {
                    java.io.File folder = new java.io.File(location).getAbsoluteFile().getParentFile();
                    folder.mkdirs();
                    PlatformUtils.writeFile(value, location);
                }
            }
        };
    }
}
