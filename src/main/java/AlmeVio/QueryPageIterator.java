package AlmeVio;

/**
 * Fills one page of the shared QueryPageBuffer with each row's columns, in the buffer's column
 * order.
 */
public class QueryPageIterator implements ReportAction {

    public String getLabel() {
        return "";
    }
    
	private RequestContext context;
	private PageBuffer pageBuffer;
	private PageRow pageCursor;
	private boolean filled;

    public QueryPageIterator(RequestContext context, String[] names, int capacity) throws ApiException {
    	this.context = context;
		this.pageBuffer = (PageBuffer)context.getObject("QueryPageBuffer");
    	// The shared buffer is sized once by the first iterator, as capacity times the column
    	// count; later sizes are ignored.
    	if (!this.pageBuffer.isInitialized()) {
    		this.pageBuffer.initialize(capacity * names.length, names);
    	}
    	this.pageCursor = this.pageBuffer.acquirePage();
    }
    
	public void releasePage() throws ApiException {
		// Emits the current row before handing the page back to the buffer.
		this.context.getInputRow().setState((String)null);
		this.context.emitRow();
		if (this.filled) {
			this.pageBuffer.returnPage(this.pageCursor);
			this.filled = false;
		}
	}

	/**
	 * Adds a row to the buffer: the row the page held goes to the buffer and the page takes this
	 * one; releasePage hands on the last.
	 */
	public void addRow(DatabaseObject row) throws ApiException {
		if (this.filled) {
			this.pageBuffer.returnPage(this.pageCursor);
			this.pageCursor = this.pageBuffer.acquirePage();
		}
		onRow(row);
		this.filled = true;
	}

	/**
	 * Each row an op run through executeBuffered reports is added.
	 */
	@Override
	public void report(DatabaseObject row) throws ApiException {
		addRow(row);
	}

    @Override
    public void onRow(DatabaseObject currentRow) throws ApiException {
    	// Fills the page with the row, replacing what it held.
    	this.pageCursor.clear();
    	int columnIndex = 0;
    	for (String columnName : this.pageCursor.getColumnNames()) {
    		this.pageCursor.setColumn(columnIndex, ScriptDataConnection.value(currentRow, columnName));
    		columnIndex++;
    	}
	}
}
