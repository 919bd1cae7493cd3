package AlmeVio;

import java.util.List;

/**
 * Replaces the "*" of a select list by the described columns of the table the step's select list
 * reads; a statement without "*" comes back as it is.
 */
class AsteriskExpander {
  SelectStatement expandAsterisk(SelectStatement statement, SelectStepBase step) throws Exception {
    int star = 0;
    while (star < statement.getColumns().size() && !(statement.getColumns().get(star) instanceof CountAllMarker)) {
      star++;
    }
    if (star == statement.getColumns().size()) {
      return statement;
    }
    SelectStatement expanded = (SelectStatement) statement.clone();
    expanded.columns.remove(star);
    List<ColumnInfo> described = step.context.getTableSchema(step.selectList.getName()).getColumns();
    for (int i = 0; i < described.size(); i++) {
      expanded.columns.add(star + i, new ColumnRef2(step.selectList, described.get(i).getName()));
    }
    return expanded;
  }
}
