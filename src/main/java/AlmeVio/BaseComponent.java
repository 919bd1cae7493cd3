package AlmeVio;

/**
 * A node of the SQL syntax tree: a value, a column or function item, a list, a sub-query or a
 * condition. The name getters answer for items (columns and functions) and are null otherwise.
 */
public abstract class BaseComponent {

  /** The constant value of the node, or null when it is not constant. */
  public ExpressionValue getValue() {
    return null;
  }

  /** The value that SoqlBuilder formats into SOQL text. */
  public ExpressionValue getValueHolder() {
    return getValue();
  }

  /** True when the value does not depend on any row. */
  public boolean isConstant() {
    return false;
  }

  /** The value of the node; empty when it is not constant. */
  public ValueNode evaluate() {
    ExpressionValue v = getValue();
    return v == null ? ValueNode.empty() : new ValueNode(v.value, v.type);
  }

  /** The node as an operand of a literal function; null when it is not one. */
  public Operand asOperand() {
    return this instanceof Operand ? (Operand) this : null;
  }

  /** Item name: column or function name. */
  public String getName() {
    return null;
  }

  public String getColumnName() {
    return getName();
  }

  /** The name the item has in the result: its alias, else its name. */
  public String getOutputName() {
    return getName();
  }

  /** The table that owns the item. */
  public TableRef getTable() {
    return null;
  }

  /** Passes the visitor to the TableReferences at or below this node. */
  public void handle(TaskContext context) throws Exception {
  }

  /** Takes over state from the node this one replaces (see QueryRewriter). */
  protected void onAttach(BaseComponent source) {
  }
}
