package AlmeVio;

import java.util.Hashtable;
import java.util.Vector;

/**
 * What the push-down planner decided for a query: how much of it the service runs, the terms of
 * each clause left to local evaluation, and whether the rows are sorted here too.
 */
public class QueryPlan {
  public SupportLevel support = SupportLevel.Full;
  /** The rows are sorted here as well, after the service sorted them. */
  public boolean localSort;
  public final Hashtable<QueryClause, Vector<Object>> localTerms = new Hashtable<QueryClause, Vector<Object>>();

  public void addLocalTerm(Object term, QueryClause clause) {
    Vector<Object> terms = localTerms.get(clause);
    if (terms == null) {
      localTerms.put(clause, terms = new Vector<Object>());
    }
    terms.add(term);
  }
}
