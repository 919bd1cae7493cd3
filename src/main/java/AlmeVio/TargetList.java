/*
 * List of targets for an IN expression. It can pull the values out when every entry belongs to one
 * table, and it chooses targets through weights, each set to 1 by resetWeights.
 */
package AlmeVio;

import java.util.Iterator;

class TargetList extends ExpressionList {
   private int[] weights;

   public TargetList(ExpressionNode owner) {
      super("IN(targets)", owner, true);
   }

   public BaseComponent[] extractValues(TableRef owner) {
      BaseComponent[] result = new BaseComponent[size()];
      int i = 0;
      Iterator rows = this.iterator();
      while (rows.hasNext()) {
         ExpressionPart next = (ExpressionPart) rows.next();
         // One entry that is not a TargetColumn of the given table makes the whole result null.
         // For example, three entries where the second comes from another table give null.
         if (next instanceof TargetColumn && PlatformUtils.isEqual(((TargetColumn) next).getTable().getName(), owner.getName())) {
            result[i++]= ((TargetColumn)next).getValue();
         }
         else {
            result = null;
            break;
         }
      }
      return result;
   }

   @Override
   public boolean isList() {
      return true;
   }

   @Override
   public boolean isNested() {
      ExpressionNode root = this;
      while (root.getParent() != null) {
         root = root.getParent();
      }
      // A list with no parent is its own root and is never nested; otherwise the root decides.
      return root != this && root.isNested();
   }

   @Override
   public boolean hasAggregate() {
      Iterator it = getChildren().iterator();
      while (it.hasNext()) {
         ExpressionPart cb = (ExpressionPart) it.next();
         if (cb.hasAggregate()) {
            return true;
         }
      }
      return false;
   }

   @Override
   public ValueSelector createSelector(boolean randomIndex) {
      // With more than one entry the weighted selector is used, so resetWeights must run after the
      // entries are added.
      return size() > 1 ? new WeightedSelector(weights) : super.createSelector(randomIndex);
   }

   public void resetWeights() {
      // The array is sized by the entry count at call time, so entries added later have no weight.
      weights = new int[size()];
      for (int i = 0; i < size(); i++) {
         weights[i]=1;
      }
   }
}
