package AlmeVio;

/** left AND right, left OR right. */
public class AndOrCondition extends BaseTask {
  private final BaseComponent left;
  private final LogicalOp operator;
  private final BaseComponent right;

  public AndOrCondition(BaseComponent left, LogicalOp operator, BaseComponent right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  public BaseComponent getLeft() {
    return left;
  }

  public BaseComponent getRight() {
    return right;
  }

  public LogicalOp getOperator() {
    return operator;
  }

  @Override
  public boolean isConstant() {
    return left.isConstant() && right.isConstant();
  }

  @Override
  public ExpressionValue getValue() {
    if (!isConstant()) return null;
    boolean l = left.getValue().asBoolean(false), r = right.getValue().asBoolean(false);
    return new ExpressionValue(Boolean.valueOf(operator == LogicalOp.And ? l && r : l || r));
  }

  @Override
  public void handle(TaskContext context) throws Exception {
    left.handle(context);
    right.handle(context);
  }

  /** Ready when both sides can be decided without a row. */
  @Override
  public boolean isReady() {
    return isConstant();
  }

  @Override
  public void run() throws Exception {
    if (!isReady()) throw new ApiException("SQL", "The condition depends on row values: " + this);
  }

  @Override
  public String toString() {
    return "(" + left + " " + operator.name().toUpperCase() + " " + right + ")";
  }
}
