package AlmeVio;

/**
 * What a statement does beyond its kind: CREATE VIEW and ALTER VIEW parse as a SELECT with
 * CREATEVIEW or ALTERVIEW; CALL_OPERATION marks a CallContext for a procedure call.
 */
public enum OperationType {
  CREATEVIEW,
  ALTERVIEW,
  CALL_OPERATION;
}
