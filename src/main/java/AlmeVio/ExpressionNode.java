package AlmeVio;

/**
 * A node of an expression under its parent node (null for the root).
 */
public abstract class ExpressionNode extends ExpressionPart {
   private final ExpressionNode parent;

   protected ExpressionNode(ExpressionNode parent) {
      this.parent = parent;
   }

   public ExpressionNode getParent() {
      return parent;
   }

   /** True for a node that stands for a nested query; none of the base kinds does. */
   public boolean isNested() {
      return false;
   }
}
