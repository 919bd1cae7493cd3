package AlmeVio;

import java.util.Hashtable;

/** The result tables of parsed statements, by the statement's SQL text. */
class SqlCache extends Hashtable<String, FieldTable> {
}
