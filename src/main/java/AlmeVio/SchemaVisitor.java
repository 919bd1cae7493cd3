package AlmeVio;

/**
 * Visits database objects and their children.
 */

public interface SchemaVisitor {
	public DatabaseObject[] visitChildren(
			String filter,
			DatabaseObject databaseObject);

	public void visit(
			String filter,
			DatabaseObject databaseObject,
			StatusListener progressInfo);
}
