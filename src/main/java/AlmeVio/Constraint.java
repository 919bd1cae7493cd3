/*
 * Pairs a constraint kind with the columns it covers; subclasses set both once through the
 * protected constructor, and neither changes afterward.
 */
package AlmeVio;

public  abstract class Constraint{

	private final ConstraintType constraintType;
	private final ColumnList<TableReference> columns;
	

	protected Constraint(ConstraintType _constraintType, ColumnList<TableReference> _columns) {
		this.constraintType = _constraintType;
		this.columns = _columns;
	}

	public ConstraintType getConstraintType() {
		return this.constraintType;
	}

	public ColumnList<TableReference> getColumns() {
		return columns;
	}

}
