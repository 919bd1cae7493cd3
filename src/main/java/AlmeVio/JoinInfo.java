package AlmeVio;

/**
 * One join of a SELECT as SoqlBuilder resolves it against the objects' relationships: the two
 * tables, the relationship that links them, and whether it runs from parent to child.
 */
public class JoinInfo {
  public TableRef leftTable;
  public TableRef rightTable;
  public JoinType joinType;
  /** The right table is a child of the left one (a nested sub-select in SOQL). */
  public boolean isChildRelation;
  public String relationshipName;
  public String childRelationName;
  /** The relationship field points at the parent by name (a polymorphic "what"/"who" field). */
  public boolean namePointing;
  public boolean isValid;
  public JoinInfo parentJoin;
}
