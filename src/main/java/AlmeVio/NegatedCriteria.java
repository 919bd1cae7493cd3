package AlmeVio;

/** NOT condition. */
public class NegatedCriteria extends BaseTask {
  private final BaseComponent operand;

  public NegatedCriteria(BaseComponent operand) {
    this.operand = operand;
  }

  public BaseComponent getOperand() {
    return operand;
  }

  /** The negated condition (the operand under its condition type). */
  public BaseTask getCriteria() {
    return (BaseTask) operand;
  }

  @Override
  public boolean isConstant() {
    return operand.isConstant();
  }

  @Override
  public ExpressionValue getValue() {
    return isConstant() ? new ExpressionValue(Boolean.valueOf(!operand.getValue().asBoolean(true))) : null;
  }

  @Override
  public void handle(TaskContext context) throws Exception {
    operand.handle(context);
  }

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
    return "NOT " + operand;
  }
}
