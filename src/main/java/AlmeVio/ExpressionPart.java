package AlmeVio;

/**
 * A part of an expression: a node, a list or a column of it.
 */
public abstract class ExpressionPart {
   /** True when the part is, or holds, an aggregate. */
   public abstract boolean hasAggregate();
}
