package AlmeVio;

import java.util.List;
import java.util.Vector;

/**
 * The description of a table: where it is (catalog, schema), its name and type (TABLE, VIEW,
 * SYSTEM TABLE), its remarks, the relation it stands for, whether it is hidden, and extra
 * name/value information (the describe's label, internal name, other:* flags, ...). Extra names
 * are read ignoring case; "other:x" and "x" name the same entry.
 */
public class TableMetadata {
    private final String catalog;
    private final String schema;
    private final String name;
    private final String type;
    private final String remarks;
    private final String relationName;
    private final boolean hidden;
    /** String[] {name, value} pairs. */
    private final List extraInfo;

    public TableMetadata(String catalog, String schema, String name, String type, String remarks, String relationName,
            boolean hidden, List extraInfo) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.remarks = remarks;
        this.relationName = relationName;
        this.hidden = hidden;
        this.extraInfo = extraInfo == null ? new Vector() : extraInfo;
    }

    public String getCatalogName() { return catalog; }
    public String getSchemaName() { return schema; }
    public String getTableName() { return name; }
    public String getTableType() { return type; }
    public String getRemarks() { return remarks; }
    /** The fifth constructor value, which TableMetadataColumns stores as its Properties column. */
    public String getProperties() { return remarks; }
    public String getRelationName() { return relationName; }
    /** The sixth constructor value, which TableMetadataColumns stores as its Remark column. */
    public String getRemark() { return relationName; }
    public boolean isHidden() { return hidden; }

    /**
     * The value of an extra entry, or null.
     */
    public String getExtraInfo(String entry) {
        String bare = entry.regionMatches(true, 0, "other:", 0, 6) ? entry.substring(6) : entry;
        for (Object item : extraInfo) {
            String[] pair = (String[]) item;
            if (pair[0].equalsIgnoreCase(entry) || pair[0].equalsIgnoreCase(bare)
                    || pair[0].regionMatches(true, 0, "other:", 0, 6) && pair[0].substring(6).equalsIgnoreCase(bare)) {
                return pair[1];
            }
        }
        return null;
    }

    public String getAttribute(String entry) { return getExtraInfo(entry); }
    public String getMetadataValue(String entry) { return getExtraInfo(entry); }

    public String[] getExtraInfoNames() {
        String[] names = new String[extraInfo.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((String[]) extraInfo.get(i))[0];
        }
        return names;
    }

    /** The extra entries as String[] {name, value} pairs. */
    public List getExtraInfoList() { return extraInfo; }
}
