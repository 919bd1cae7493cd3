package AlmeVio;

/**
 * A source of rows the planner may ask the connection about (null for the connection's own
 * tables).
 */
public interface FieldSource {
  String getName();
}
