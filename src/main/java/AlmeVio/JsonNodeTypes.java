package AlmeVio;

/**
 * The kinds of JSON tree node (plain, array, root) and of node value; each COUNT is one past the
 * last kind.
 */
public class JsonNodeTypes {
	public static final int NODE_DEFAULT = 0;
	public static final int NODE_ARRAY = 1;
	public static final int NODE_ROOT = 2;
	public static final int NODE_COUNT = 3;

	public static final int VALUE_DEFAULT = 0;
	public static final int VALUE_STRING = 1;
	public static final int VALUE_NUMBER = 2;
	public static final int VALUE_LOWERCASE = 3;
	public static final int VALUE_NULL = 4;
	public static final int VALUE_COUNT = 5;
}
