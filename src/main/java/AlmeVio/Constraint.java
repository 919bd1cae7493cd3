package AlmeVio;

/**
 * Base type for a table constraint, holding its kind and the columns it covers.
 */
public  abstract class Constraint{

	private final ConstraintType constraintType;
	private final ObjectList<ColumnRef> columns;
	

	protected Constraint(ConstraintType _constraintType, ObjectList<ColumnRef> _columns) {
		this.constraintType = _constraintType;
		this.columns = _columns;
	}

	public ConstraintType getConstraintType() {
		return this.constraintType;
	}

	public ObjectList<ColumnRef> getColumns() {
		return columns;
	}

}
