/*
 * Serves query rows that are already in memory, held as a vector of row vectors, through a cursor.
 * next and previous move the cursor. getObject and getConverted read columns of the current row,
 * and they convert through the per-column converters when a different data type is asked for. A
 * second constructor builds a set with no rows and no columns that only carries a row number.
 */
package AlmeVio;

import java.util.Vector;

/**
 * A result set whose rows are held in a vector of row vectors.
 */
class VectorResultSet extends AbstractResultSet {

    /**
     * Each element is one row, and a row's elements are indexed like the columns array.
     */
    private Vector<Vector> rows;
    /**
     * Index into rows of the current row; -1 means before the first row.
     */
    private int cursor = -1;
    /**
     * Kept apart from cursor and set only by the constructor or setRowNumber.
     */
    private int rowNumber = -1;

    public VectorResultSet( QueryResultSet dolphinResultSet, ColumnInfo[] cols, Vector<Vector> rows ) {
        super(dolphinResultSet, null);
        this.columns = cols;
        this.rows = rows;
    }

    public VectorResultSet( QueryResultSet dolphinResultSet, int rowNumber ) {
        super(dolphinResultSet, null);
        this.columns = new ColumnInfo[ 0 ];
        this.rowNumber = rowNumber;
    }

    public void beforeFirst() throws Exception {
        rewind();
    }

    @Override
    public int getRowCount() {
        if ( rows == null ) {
            return 0;
        }
        return rows.size();
    }

    @Override
    public boolean previous() throws Exception {
        // At the first row previous returns false and leaves the cursor at 0.
        if ( cursor == 0 ) {
            return false;
        }
        cursor -= 1;
        return true;
    }

    @Override
    public boolean next() throws Exception {
        if ( rows == null ) {
            return false;
        }
        // With three rows, three calls move the cursor to 0, 1 and 2, and the fourth returns
        // false; with no rows the first call already returns false.
        if ( cursor == ( rows.size() - 1 ) ) {
            return false;
        }
        cursor += 1;
        return true;
    }

    @Override
    public boolean isWithinCursor( int rowNumber ) throws Exception {
        // True only for rows already passed: with cursor 3, rows 0 to 2 qualify and row 3 does
        // not.
        return ( rowNumber >= 0 && rowNumber < cursor );
    }

    @Override
    public void clear() throws Exception {
        if ( !closed ) {
            this.cursor = -1;
            this.rows = null;
            super.clear();
        }
    }

    @Override
    public ColumnInfo[] getColumns() throws Exception {
        return this.columns;
    }

    @Override
    public Object getObject( int columnIndex ) throws Exception {
        // -99 tells getValue to return the stored object without conversion.
        return getValue( columnIndex, -99, -1 );
    }

    @Override
    public Object getConverted( int columnIndex, int dataType ) throws Exception {
        // Scale -1 means none was given, so getValue may take it from the column.
        return getValue( columnIndex, dataType, -1 );
    }

    @Override
    public int getColumnCount() {
        if ( rows == null ) {
            return 0;
        }
        // Counts the elements of the current row rather than the columns array.
        return rows.get( cursor ).size();
    }

    @Override
    public int getRowNumber() throws Exception {
        return rowNumber;
    }

    @Override
    public void setHandler( ResultHandler handler ) {}

    /**
     * @return  Returns the cursor.
     */
    @Override
    public int getCursor() throws Exception {
        return cursor;
    }

    /**
     * @param rowNumber The rowNumber to set.
     */
    public void setRowNumber( int rowNumber ) {
        this.rowNumber = rowNumber;
    }

    private Object getValue( int columnIndex, int dt, int scale ) throws Exception {
        if ( rows == null ) {
            return null;
        }
        Object value = rows.get( cursor ).get( columnIndex );
        if ( value == null ) {
            return  value;
        }
        final ColumnInfo col = columns[columnIndex];
        // No conversion happens when the caller asks for the raw value or for the column's own
        // data type.
        boolean shouldReturnAsIs = dt == -99 || dt == columns[columnIndex].getDataType();
        if ( shouldReturnAsIs ) {
            return value;
        } else {
            /* For these numeric target types the column's scale is used
             * when the caller did not pass one.
             */
            switch ( dt ) {
                case 2:
                case 3:
                case 6:
                case 8:
                    if ( scale == -1 )
                        scale = col.getScale();
                    break;
            }

            try {
                // The value is turned into text first, so the converter always receives a String.
                return converters[columnIndex].convert(String.valueOf(value), dt, scale);
            } catch (Exception e) {
                String strValue = String.valueOf(value);

                StringBuilder sb = new StringBuilder();

                sb.append("Error obtaining value '" + strValue + "' for column '" + col.getName() + "'. ");
                sb.append( "Failed to convert " + " to datatype: '" + TypeMapper.getTypeName( dt ) + "'. " +
                        "The original datatype of the column is: '" + TypeMapper.getTypeName( col.getDataType() ) + "'.");

                sb.append( " Original Exception: " + PlatformUtils.getErrorMessage( e ));

                // Report a warning instead of failing when conversion errors are tolerated.
                if ( toleratesConversionErrors(dt) ) {
                    // Without a handler the warning is skipped, but the caller still gets null.
                    if ( handler != null ) {
                        handler.warn( 0, "", sb.toString() );
                    }
                    return null;
                } else {
                    // Wrapping e keeps the original exception as the cause.
                    throw new ApiException("", sb.toString(), e);
                }
            }
        }
    }
}
