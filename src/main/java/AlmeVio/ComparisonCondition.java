/*
 * Evaluates a binary comparison between a left operand and either one right operand or a list of
 * them, and returns a Boolean. The left side is evaluated once per call. IN and NOT_IN walk the
 * list and test each element for equality through the context's comparator. Every other operator
 * passes both results and the operator to that comparator.
 */
package AlmeVio;

import java.util.List;

/**
 * Implements a Condition created from a binary comparison.
 *
 */
final class ComparisonCondition extends AbstractSessionHandler {
    /** Left hand operand in the comparison. */
    private final Operand left;

    /** Right hand operand in the comparison. */
    private final Operand right;

    /**
     * Operands for IN and NOT_IN. This is null when the single-operand constructor is used, and
     * then right is set instead.
     */
    private final List<Operand> rightList;

    /** The comparison operation. */
    private final CompareOp operator;

    public ComparisonCondition(Operand left, CompareOp operator, Operand right) {
        super();
        this.left = left;
        this.operator = operator;
        this.right = right;
        this.rightList = null;
    }

    public ComparisonCondition(Operand left, CompareOp operator, List<Operand> right) {
        super();
        this.left = left;
        this.operator = operator;
        this.right = null;
        this.rightList = right;
    }

    @Override
    public Object evaluate( QueryContext context, ResultSetReader2 reader ) throws Exception {
        Object result1 = left.evaluate( context, reader );
        // Stops at the first equal element, so later list entries are never evaluated; an empty
        // list yields false.
        if ( operator == CompareOp.IN ) {
            for ( int i=0; i<rightList.size(); i++ ) {
                Object result2 = rightList.get(i).evaluate( context, reader );
                boolean addValue = context.getComparator().matches( result1, result2, CompareOp.EQUAL );
                if ( addValue ) {
                    return true;
                }
            }

            return false;

        } else if ( operator == CompareOp.NOT_IN ) {
            // Mirror of IN: any equal element gives false, and an empty list gives true.
            for ( int i=0; i<rightList.size(); i++ ) {
                Object result2 = rightList.get(i).evaluate( context, reader );
                boolean addValue = context.getComparator().matches( result1, result2, CompareOp.EQUAL );
                if ( addValue ) {
                    return false;
                }
            }

            return true;
        }

        Object result2 = right.evaluate( context, reader );

        return context.getComparator().matches( result1, result2, operator );
    }

    @Override
    public DataType getDataType(QueryContext context) throws Exception {
        return DataType.BOOLEAN;
    }
}
