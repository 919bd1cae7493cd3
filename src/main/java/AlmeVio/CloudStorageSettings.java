/*
 * Adds storage-specific settings to StorageSettingsBase. getProperty reads a property when the
 * request carries no value and writes it otherwise. It handles the access key, secret key and
 * storage class itself and passes unlisted names to the base class. The storage class is kept as
 * named flags and exposed as a number from 1 to 5. Row vectors are created in the constructor and
 * recreated on demand if null, and the factory methods construct new profile, connection and
 * option objects on each call.
 */
package AlmeVio;

import java.util.Vector;

public class CloudStorageSettings extends StorageSettingsBase {
    private Vector rowsA;
    private Vector rowsB;
    private Vector rowsC;
    
    public CloudStorageSettings(Object first, Object second) {
        super(first, second, 2);
        this.rowsA = new Vector();
        this.rowsB = new Vector();
        this.rowsC = new Vector();
    }
    
    protected StorageProfile createProfile() { return new StorageProfile(); }
    protected StorageConnectionSettings createConnectionSettings() { return new StorageConnectionSettings(); }
    @Override
    protected StorageOptions createOptions() { return new StorageOptions(); }
    
    /**
     * Each row getter recreates its vector when it is null, so callers never receive null.
     */
    @Override
    protected Vector getRowsA() {
        if (this.rowsA == null) this.rowsA = new Vector();
        return this.rowsA;
    }
    
    @Override
    protected Vector getRowsB() {
        if (this.rowsB == null) this.rowsB = new Vector();
        return this.rowsB;
    }
    
    @Override
    protected Vector getRowsC() {
        if (this.rowsC == null) this.rowsC = new Vector();
        return this.rowsC;
    }
    
    @Override
    protected String getProperty(PropertyRequest property) throws DecodeException {
        // A request without a value returns the current setting; a request with a value stores it
        // and returns an empty string.
        if (property.matches("AccessKey")) {
            if (property.isNull()) return this.getAccessKey();
            this.setAccessKey(property.getValue());
            return "";
        }
        if (property.matches("SecretKey")) {
            if (property.isNull()) return this.getSecretKey();
            this.setSecretKey(property.getValue());
            return "";
        }
        if (property.matches("StorageClass")) {
            if (property.isNull()) {
                return "" + this.getStorageClass();
            }
            this.setStorageClass(property.getIntValue());
            return "";
        }
        // Each name in this list is answered with a DecodeException with code 202; every other
        // name goes to the base class.
        if (!property.matches("CopyPartRange")
                && !property.matches("EnableTransferAcceleration")
                && !property.matches("IncludePartMD5")
                && !property.matches("MaxParts")
                && !property.matches("PartNumberMarker")
                && !property.matches("ProductToken")
                && !property.matches("ResponseCacheControl")
                && !property.matches("ResponseContentDisposition")
                && !property.matches("ResponseContentEncoding")
                && !property.matches("ResponseContentLanguage")
                && !property.matches("ResponseContentType")
                && !property.matches("ResponseExpires")
                && !property.matches("SessionToken")
                && !property.matches("SimpleUploadLimit")
                && !property.matches("UserToken")
                && !property.matches("UseServerSideEncryption")
                && !property.matches("UseTransferAcceleration")
                ) return super.getProperty(property);
        throw new DecodeException(202, "Unknown config property name \"" + property.getName() + "\".");
    }
    
    /**
     * Flags are tested in this order, so if several are set the first one checked wins; with none
     * set the result is 1.
     */
    private int getStorageClass() {
        if (this.storageClassFlags.has("MULTI_REGIONAL")) return 2;
        if (this.storageClassFlags.has("REGIONAL")) return 3;
        if (this.storageClassFlags.has("NEARLINE")) return 4;
        if (this.storageClassFlags.has("COLDLINE")) return 5;
        return 1;
    }
    
    /**
     * Codes 2 to 5 set one flag, and any other code, including 1, clears the flags. For example, 4
     * sets NEARLINE, and getStorageClass then reports 4 unless a flag tested earlier is also set.
     */
    private void setStorageClass(int storageClass) {
        switch (storageClass) {
            case 2:
                this.storageClassFlags.set("MULTI_REGIONAL");
                break;
            case 3:
                this.storageClassFlags.set("REGIONAL");
                break;
            case 4:
                this.storageClassFlags.set("NEARLINE");
                break;
            case 5:
                this.storageClassFlags.set("COLDLINE");
                break;
            default:
                this.storageClassFlags.clear();
        }
    }
    
    /**
     * Log calls are accepted and discarded.
     */
    @Override
    public void log(int code, String name, String value, long amount, String detail1, String detail2, String detail3) {}
    
    /**
     * Both getters return a freshly constructed object on every call rather than a stored one.
     */
    @Override
    protected ConnectionSettings getConnectionSettings() { return this.createConnectionSettings(); }
    @Override
    protected SessionProfile getSessionProfile() { return this.createProfile(); }
}
