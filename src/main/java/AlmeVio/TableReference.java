package AlmeVio;

/**
 * Table reference is basic class for represent table source.
 */
public abstract class TableReference extends BaseComponent implements TaskHandler {
    /**
     * Table name.
     */
    private final String tableName;
    
    /**
     * Table alias.
     */
    private final String alias;

    /**
     * table info.
     */
    private TableInfo tableInfo;
    
    /**
     * Create table reference.
     * @param tableName table name.
     * @param alias     table alias.
     */
    protected TableReference(String tableName, String alias) {
        this.tableName = tableName;
        this.alias = alias;
    }
    
    /**
     * Get table name.
     * @return table name.
     */
    public String getTableName() {
        return tableName;
    }
    
    /**
     * Get table alias name.
     * @return alias name.
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Get table owner.
     * @return owner table.
     */
    public TableRef getOwner() {
        // The base class has no owner; subclasses that return one change the results of
        // getOwnerName and getQualifiedName.
        return null;
    }

    /**
     * Get table owner name.
     * @return owner name string.
     */
    public String getOwnerName() {
        TableRef owner = getOwner();
        if (owner != null) return owner.getName();
        return null;
    }

    /**
     * Get qualified table name.
     * @return qualified table name.
     */
    public String getQualifiedName() {
        // Example: owner schema "s" with table "t" gives "s.t"; with no owner, or an empty schema
        // name, it gives "t".
        StringBuffer buffer = new StringBuffer();
        TableRef owner = getOwner();
        if (owner != null) {
            buffer.append(owner.getSchemaName());
        }
        // A dot is added only when a schema name was written, so an empty schema produces no
        // leading dot.
        if (buffer.length() > 0) buffer.append(".");
        if (getTableName() != null) {
            buffer.append(getTableName());
        }
        else if (getAlias() != null) {
            buffer.append(getAlias());
        }
        return buffer.toString();
    }

    /**
     * Get inner source.
     * @return inner source if offered.
     */
    public BaseComponent getInnerSource() {
        return null;
    }
    
    /**
     * Check table is sub query.
     * @return true if table is sub query.
     */
    public boolean isSubquery() {
        return false;
    }
    
    /**
     * Check is table source.
     * @return true if table is table source.
     */
    public boolean isTableSource() {
        return true;
    }
    
    /**
     * Evaluate value.
     * @return evaluated value of sub query or empty value.
     * @throws Exception if process error.
     */
    public ValueNode evaluateValue() throws Exception {
        // Without an inner source this returns an empty value rather than evaluating anything.
        BaseComponent source = getInnerSource();
        if (source != null) {
            return source.evaluate();
        }
        return ValueNode.empty();
    }
    
    /**
     * Get parent of this component.
     * @return parent source component.
     */
    public BaseComponent getParent() {
        return null;
    }

    /**
     * Check if alias is different.
     * @return true if alias name is valid and different.
     */
    public boolean isAliasDifferent() {
        boolean result = false;
        // Returns false when either name is null; a case difference such as "A" versus "a" counts
        // as different.
        if (getTableName() != null && getAlias() != null) {
            if (getTableName().equals(getAlias())) {
                result = false;
            }
            else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Get table info.
     * @return table info.
     */
    public TableInfo getTableInfo() {
        return tableInfo;
    }

    /**
     * Set table info.
     * @param info table info.
     */
    public void setTableInfo(TableInfo info) {
        tableInfo = info;
    }

    /**
     * Handle trigger action.
     * @param task trigger action.
     * @throws Exception if handle error.
     */
    @Override
    public void handle(TaskContext task) throws Exception {
        task.handle(this);
    }

    /**
     * Do on attached.
     * @param source   other source.
     */
    @Override
    protected void onAttach(BaseComponent source) {
        // The source is assumed to be a TableReference; only its table info is shared, by
        // reference.
        tableInfo = ((TableReference) source).tableInfo;
    }

    /**
     * Judge if alias is same.
     * @param name comparing name.
     * @return true if name matches with table name and alias.
     */
    public abstract boolean matchesName(String name);
}
