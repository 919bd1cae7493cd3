package AlmeVio;

import java.math.BigDecimal;

/**
 * A comparison of the syntax tree: left op right. For IN the right side is a ValueList or a
 * SubqueryExpression; for IS and IS NOT it is the NULL constant. (ComparisonCondition is the
 * local engine's evaluator over Operands, a different thing.)
 */
public class ComparisonCriteria extends BaseTask {
  private final BaseComponent left;
  private final CompareOp operator;
  private final BaseComponent right;

  public ComparisonCriteria(BaseComponent left, CompareOp operator, BaseComponent right) {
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

  public CompareOp getOperator() {
    return operator;
  }

  public CompareOp getCompareOp() {
    return operator;
  }

  /** The operator as SOQL writes it: = != < <= > >= LIKE IN NOT IN IS IS NOT. */
  public String getOperatorSymbol() {
    return operator.symbol;
  }

  public String getOperatorText() {
    return getOperatorSymbol();
  }

  /** The left side as "table.column" text. */
  public String getLeftName() {
    return nameOf(left);
  }

  public String getRightName() {
    return nameOf(right);
  }

  private static String nameOf(BaseComponent c) {
    return c instanceof TableReference ? ((TableReference) c).getQualifiedName() : String.valueOf(c);
  }

  /** True for the negative operators !=, NOT IN and IS NOT. */
  public boolean isNegated() {
    return operator == CompareOp.NOT_EQUAL || operator == CompareOp.NOT_IN || operator == CompareOp.IS_NOT;
  }

  @Override
  public boolean isConstant() {
    return operator == CompareOp.FALSE || left.isConstant() && right.isConstant();
  }

  /** The result of a comparison of constants; a null operand gives a null (unknown) result. */
  @Override
  public ExpressionValue getValue() {
    if (!isConstant()) return null;
    if (operator == CompareOp.FALSE) return new ExpressionValue(Boolean.FALSE);
    Object l = left.getValue().value;
    if (operator == CompareOp.IS || operator == CompareOp.IS_NOT) {
      return new ExpressionValue(Boolean.valueOf((l == null) == (operator == CompareOp.IS)));
    }
    if (operator == CompareOp.IN || operator == CompareOp.NOT_IN) {
      boolean found = false;
      if (right instanceof ValueList) {
        for (BaseComponent v : ((ValueList) right).getValues()) {
          found |= compare(l, v.getValue().value) == 0;
        }
      } else {
        found = compare(l, right.getValue().value) == 0;
      }
      return new ExpressionValue(Boolean.valueOf(found == (operator == CompareOp.IN)));
    }
    Object r = right.getValue().value;
    if (l == null || r == null) return new ExpressionValue(null);
    if (operator == CompareOp.LIKE) {
      String regex = "\\Q" + r.toString().replace("\\E", "\\E\\\\E\\Q").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E";
      return new ExpressionValue(Boolean.valueOf(l.toString().matches("(?is)" + regex)));
    }
    int c = compare(l, r);
    boolean b;
    switch (operator) {
      case EQUAL: b = c == 0; break;
      case NOT_EQUAL: b = c != 0; break;
      case LESS: b = c < 0; break;
      case LESS_EQUAL: b = c <= 0; break;
      case GREATER: b = c > 0; break;
      default: b = c >= 0;
    }
    return new ExpressionValue(Boolean.valueOf(b));
  }

  /** Numbers compare by value, anything else by text. */
  private static int compare(Object l, Object r) {
    if (l == null || r == null) return l == r ? 0 : 1;
    try {
      return new BigDecimal(l.toString()).compareTo(new BigDecimal(r.toString()));
    } catch (NumberFormatException e) {
      return l.toString().compareTo(r.toString());
    }
  }

  @Override
  public void handle(TaskContext context) throws Exception {
    if (left != null) left.handle(context);
    if (right != null) right.handle(context);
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
    return left + " " + operator.symbol + " " + right;
  }
}
