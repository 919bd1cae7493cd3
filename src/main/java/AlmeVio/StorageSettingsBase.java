package AlmeVio;

import java.util.Vector;

/**
 * The settings of a storage client, read and set by name through getProperty (StorageClient.config
 * hands it "name=value"): the credentials (AccessKey, SecretKey, UseEC2RoleCreds) and the storage
 * class flags; each kind of client keeps its own row lists and log.
 */
abstract class StorageSettingsBase {
    protected final StorageOptions storageClassFlags;
    private String accessKey = "";
    private String secretKey = "";
    private boolean useEc2RoleCreds;

    /**
     * Made with the client that owns the settings, the listener of its events and the kind of
     * client, which the kinds' own settings keep as they need.
     */
    protected StorageSettingsBase(Object owner, Object listener, int kind) {
        storageClassFlags = createOptions();
    }

    protected abstract StorageOptions createOptions();

    protected abstract Vector getRowsA();

    protected abstract Vector getRowsB();

    protected abstract Vector getRowsC();

    protected abstract ConnectionSettings getConnectionSettings();

    protected abstract SessionProfile getSessionProfile();

    public abstract void log(int code, String name, String value, long amount, String detail1, String detail2, String detail3);

    protected String getAccessKey() {
        return accessKey;
    }

    protected void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    protected String getSecretKey() {
        return secretKey;
    }

    protected void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    boolean getUseEc2RoleCreds() {
        return useEc2RoleCreds;
    }

    /**
     * UseEC2RoleCreds: the credentials come from the role of the machine the client runs on. Any
     * other name is refused with error 202.
     */
    protected String getProperty(PropertyRequest property) throws DecodeException {
        if (property.matches("UseEC2RoleCreds")) {
            if (property.isNull()) return "" + useEc2RoleCreds;
            useEc2RoleCreds = property.getBoolean();
            return "";
        }
        throw new DecodeException(202, "Unknown config property name \"" + property.getName() + "\".");
    }
}
