package AlmeVio;

import java.util.List;

/** The value list on the right of IN. */
public class ValueList extends BaseComponent {
  private final ColumnList<BaseComponent> values;

  public ValueList(ColumnList<BaseComponent> values) {
    this.values = values;
  }

  public List<BaseComponent> getValues() {
    return values;
  }

  @Override
  public boolean isConstant() {
    for (BaseComponent v : values) {
      if (!v.isConstant()) return false;
    }
    return true;
  }

  /** A list of constants as one value: their texts joined by commas. */
  @Override
  public ExpressionValue getValue() {
    if (!isConstant()) return null;
    StringBuilder text = new StringBuilder();
    for (BaseComponent v : values) {
      text.append(text.length() > 0 ? "," : "").append(v.getValue().asString(""));
    }
    return new ExpressionValue(text.toString());
  }

  @Override
  public void handle(TaskContext context) throws Exception {
    for (BaseComponent v : values) v.handle(context);
  }
}
