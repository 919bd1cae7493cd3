/*
 * Rewrites a table reference by passing it through each condition in list order whose supports
 * check accepts it, and then hands the result to the inherited rewriting.
 */
package AlmeVio;

import java.util.List;

/**
 * Apply a series of conditions, followed by the base class's steps.
 *
 */
final class ChainedRewriter extends QueryRewriter
{
  private final List<PkceChallengeSource> conditions;
  
  public ChainedRewriter(List<PkceChallengeSource> conditions)
  {
    this.conditions = conditions;
  }
  
  @Override
  protected TableReference rewriteTableReference(TableReference tableRef)
    throws Exception
  {
    // Each applicable condition receives the output of the condition before it, so the order of
    // the list decides the final reference.
    for (PkceChallengeSource condition : this.conditions) {
      if (condition.supports(tableRef)) {
        tableRef = (TableReference)condition.createChallenge(tableRef);
      }
    }
    return super.rewriteTableReference(tableRef);
  }
}
