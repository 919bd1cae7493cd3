/*
 * Adds no members to SqlComponent, so implementing it only tags a component type.
 */
package AlmeVio;

public abstract interface SqlFunctionMarker
  extends SqlComponent
{}
