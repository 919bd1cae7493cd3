/*
 * Holds the options of one connection: two flags, a numeric timeout and several text values, each
 * kept inside its own StringHolder object. The constructor calls reset, so a new instance and a
 * reset one start from the same defaults. Text getters and setters read and write through the
 * holders, so a setter changes a holder's content and never replaces the holder itself.
 */
package AlmeVio;

public class ConnectionSettings implements Cloneable {
	private boolean readOnly;
	private StringHolder catalogName = new StringHolder();
	private StringHolder schemaName = new StringHolder();
	private boolean autoCommit;
	private StringHolder tableName = new StringHolder();
	private StringHolder tableType = new StringHolder();
	private StringHolder remarks = new StringHolder();
	private long timeout;
	private StringHolder userName = new StringHolder();
	private StringHolder password = new StringHolder();
	private StringHolder database = new StringHolder();
	
	/**
	 * Produces a ConnectionSettings with default values.
	 */
	public ConnectionSettings() {
		//sets default values
		reset();
	}
	
	/*Reset the values to default value*/
	public void reset() {
		readOnly = false;
		// Auto-commit is the only flag that defaults to true; readOnly starts false and timeout
		// starts at 0.
		autoCommit = true;
		timeout = 0;
		// Each holder is cleared in place rather than replaced, so the same holder objects stay in
		// use after a reset.
		catalogName.clear();
		schemaName.clear();
		tableName.clear();
		tableType.clear();
		remarks.clear();
		userName.clear();
		password.clear();
		database.clear();
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}
	
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
	
	public String getCatalogName() {
		return catalogName.get();
	}
	
	public void setCatalogName(String catalogName) {
		this.catalogName.set(catalogName);
	}
	
	
	public String getSchemaName() {
		return schemaName.get();
	}
	
	public void setSchemaName(String schemaName) {
		this.schemaName.set(schemaName);
	}
	
	public boolean isAutoCommit() {
		return autoCommit;
	}
	
	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}
	
	public String getTableName() {
		return tableName.get();
	}

	public void setTableName(String tableName) {
		this.tableName.set(tableName);
	}
	
	public String getTableType() {
		return tableType.get();
	}
	
	public void setTableType(String tableType) {
		this.tableType.set(tableType);
	}
	
	public String getRemarks() {
		return remarks.get();
	}
	
	public void setRemarks(String remarks) {
		this.remarks.set(remarks);
	}
	
	public long getTimeout() {
		return timeout;
	}
	
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	
	public String getUserName() {
		return userName.get();
	}
	
	public void setUserName(String userName) {
		this.userName.set(userName);
	}
	
	public String getPassword() {
		return password.get();
	}
	
	public void setPassword(String password) {
		this.password.set(password);
	}
	
	public String getDatabase() {
		return database.get();
	}
	
	public void setDatabase(String database) {
		this.database.set(database);
	}
	
	/*Function to clone the ConnectionSettings*/
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies field references, so a clone and its source share the same
		// StringHolder objects. Setting a text value on either one changes it for both, and reset
		// on either clears the text values of both. The boolean and long fields are copied by
		// value, so they stay independent.
		return super.clone();
	}	
}
