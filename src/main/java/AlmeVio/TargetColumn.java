package AlmeVio;

/**
 * A target of a list: a column of a table and the value it takes.
 */
class TargetColumn extends ExpressionPart {
   private final TableRef table;
   private final BaseComponent value;

   public TargetColumn(TableRef table, BaseComponent value) {
      this.table = table;
      this.value = value;
   }

   public TableRef getTable() {
      return table;
   }

   public BaseComponent getValue() {
      return value;
   }

   @Override
   public boolean hasAggregate() {
      return false;
   }
}
