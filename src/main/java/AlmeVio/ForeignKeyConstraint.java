package AlmeVio;

/**
 * Encapsulates the information of a foreign key.
 *
 */
public class ForeignKeyConstraint extends Constraint {

	/**
	 * The local columns are set once in the constructor, while the referenced table is set later
	 * and is null until then.
	 */
	private final TableRef localColumns;
	private ColumnList<TableReference> referencedTable;
	
	/**
	 * Create foreign key constraint.
	 * 
	 * @param columns
	 * @param tr
	 */
	public ForeignKeyConstraint(ColumnList<TableReference> columns,
			TableRef tr) {
		// The given columns go to the base constraint as a FOREIGN_KEY.
		super(ConstraintType.FOREIGN_KEY, columns);
		this.localColumns = tr;
	}
	
	/**
	 * Set the reference table.
	 * 
	 * @param table
	 */
	public void setReferencedTable(ColumnList<TableReference> table) {
		this.referencedTable = table;
	}
	
	/**
	 * Get the reference table.
	 * 
	 * @return the reference table
	 */
	public ColumnList<TableReference> getReferencedTable() {
		return this.referencedTable;
	}

	public TableRef getLocalColumns()
	{
		return localColumns;
	}
}
