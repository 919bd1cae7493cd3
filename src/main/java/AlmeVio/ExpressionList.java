package AlmeVio;

import java.util.Iterator;
import java.util.Vector;

/**
 * A named list of expression parts; createSelector picks its items one at a time.
 */
class ExpressionList extends ExpressionNode {
   private final String name;
   private final boolean list;
   private final Vector<ExpressionPart> children = new Vector<ExpressionPart>();

   public ExpressionList(String name, ExpressionNode owner, boolean list) {
      super(owner);
      this.name = name;
      this.list = list;
   }

   public void add(ExpressionPart part) {
      children.add(part);
   }

   public Vector<ExpressionPart> getChildren() {
      return children;
   }

   public int size() {
      return children.size();
   }

   public Iterator<ExpressionPart> iterator() {
      return children.iterator();
   }

   public boolean isList() {
      return list;
   }

   @Override
   public boolean hasAggregate() {
      for (ExpressionPart part : children) {
         if (part.hasAggregate()) {
            return true;
         }
      }
      return false;
   }

   /** Picks the items' indexes in turn, or at random when randomIndex is set. */
   public ValueSelector createSelector(boolean randomIndex) {
      return new ValueSelector(size(), randomIndex);
   }

   @Override
   public String toString() {
      return name;
   }
}
