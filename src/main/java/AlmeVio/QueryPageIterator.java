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
		this.pageBuffer.returnPage(this.pageCursor);
	}

    @Override
    public void onRow(DatabaseObject currentRow) throws ApiException {
    	// Each row overwrites the page, so only the last row is kept.
    	this.pageCursor.clear();
    	int columnIndex = 0;
    	for (String columnName : this.pageCursor.getColumnNames()) {
    		this.pageCursor.setColumn(columnIndex, currentRow.getValue(columnName));
    		columnIndex++;
    	}
	}
}
