/*
 * Lists three routine kinds: table, function and procedure.
 */
package AlmeVio;

enum RoutineType {
	TABLE,
	FUNCTION,
	PROCEDURE;
}
