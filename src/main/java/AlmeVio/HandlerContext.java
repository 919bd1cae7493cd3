package AlmeVio;

import java.util.Hashtable;

/**
 * One group of rows as the aggregates see it: the state of each aggregate over the group's rows.
 */
public class HandlerContext {
  private final QueryContext query;
  private final Hashtable<SessionHandler, HandlerState> states = new Hashtable<SessionHandler, HandlerState>();

  public HandlerContext(QueryContext query) {
    this.query = query;
  }

  public QueryContext getQueryContext() {
    return query;
  }

  /** The state of an aggregate in this group, made by the aggregate on first use. */
  public HandlerState getState(SessionHandler handler) throws Exception {
    HandlerState state = states.get(handler);
    if (state == null) {
      states.put(handler, state = handler.createState(this));
    }
    return state;
  }
}
