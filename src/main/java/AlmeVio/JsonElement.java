/*
 * Generic base for a JSON tree node that holds a name, a raw string value, a node type and a value
 * type, with children of type T in a Vector and a separate data slot of type T. Every constructor
 * leads into the full constructor, which sets both type codes through the validating setters, so a
 * bad code throws ConnectorException during construction. Subclasses decide through copyChild how
 * incoming children are copied, and appendTo writes the node's value as JSON text.
 */
package AlmeVio;

import java.util.Vector;

public abstract class JsonElement<T> {
	public static final char SINGLE_QUOTE = 39;
	public static final char DOUBLE_QUOTE = 34;
	/**
	 * The setters compare type codes against NODE_TYPE_COUNT and VALUE_TYPE_COUNT as held in these
	 * statics, which serve as exclusive upper bounds.
	 */
	public static int NODE_TYPE_DEFAULT = JsonNodeTypes.NODE_DEFAULT;
	public static int NODE_TYPE_ARRAY = JsonNodeTypes.NODE_ARRAY;
	public static int NODE_TYPE_ROOT = JsonNodeTypes.NODE_ROOT;
	public static int NODE_TYPE_COUNT = JsonNodeTypes.NODE_COUNT;
	public static int VALUE_TYPE_DEFAULT = JsonNodeTypes.VALUE_DEFAULT;
	public static int VALUE_TYPE_STRING = JsonNodeTypes.VALUE_STRING;
	public static int VALUE_TYPE_NUMBER = JsonNodeTypes.VALUE_NUMBER;
	public static int VALUE_TYPE_LOWERCASE = JsonNodeTypes.VALUE_LOWERCASE;
	public static int VALUE_TYPE_NULL = JsonNodeTypes.VALUE_NULL;
	public static int VALUE_TYPE_COUNT = JsonNodeTypes.VALUE_COUNT;
	/**
	 * Specifies the type of JsonElement node, below NODE_TYPE_COUNT
	 */
	private int nodeType;
	/**
	 * Specifies the name of JsonElement node
	 */
	private String name;
	/**
	 * Specifies the value of JsonElement node
	 */
	private String value;
	/**
	 * Specifies the type of value, below VALUE_TYPE_COUNT
	 */
	private int valueType;
	/**
	 * Children nodes of this node
	 */
	private Vector<T> children;
	/**
	 * Specifies the data of this node
	 */
	private T data;
	/**
	 * Specifies the quote character written around string values. Double quote by default
	 */
	protected char quoteChar = DOUBLE_QUOTE;

	public JsonElement() throws ConnectorException {
		this(NODE_TYPE_DEFAULT, null, null, VALUE_TYPE_DEFAULT);
	}

	public JsonElement(int nodeType) throws ConnectorException {
		this(nodeType, null, null, VALUE_TYPE_DEFAULT);
	}

	public JsonElement(int nodeType, String name) throws ConnectorException {
		this(nodeType, name, null, VALUE_TYPE_DEFAULT);
	}

	public JsonElement(int nodeType, String name, String value) throws ConnectorException {
		this(nodeType, name, value, VALUE_TYPE_DEFAULT);
	}

	public JsonElement(int nodeType, String name, String value, int valueType) throws ConnectorException {
		this(nodeType, name, value, valueType, null);
	}

	public JsonElement(int nodeType, String name, String value, int valueType, Vector<T>
					   children) throws ConnectorException {
		setNodeType(nodeType);
		setName(name);
		setValue(value);
		setValueType(valueType);
		// Each incoming child passes through copyChild into a new vector, so later changes to the
		// caller's vector leave this node's list alone. A null argument gives an empty vector, so
		// getChildren never returns null.
		if(children != null) {
			this.children = new Vector<T>(children.size());
			for(int index = 0; index < children.size(); index++) {
				this.children.add(copyChild(children.get(index)));
			}
		} else {
			this.children = new Vector<T>();
		}
	}

	/**
	 * Copies a child of the node.
	 *
	 * @param jsonElement The child being copied
	 */
	public abstract T copyChild(T jsonElement) throws ConnectorException;

	/**
	 * Returns the live vector, not a copy, and the add, remove and clear methods below change that
	 * same vector.
	 */
	public Vector<T> getChildren() {
		return children;
	}

	public T getChild(int index) {
		return children.get(index);
	}

	public void addChild(T jsonElement) throws ConnectorException {
		getChildren().add(jsonElement);
	}

	public void removeChild(int index) throws ConnectorException {
		getChildren().remove(index);
	}

	public void clearChildren() throws ConnectorException {
		getChildren().clear();
	}

	public void setData(T jsonElement) throws ConnectorException {
		data = jsonElement;
	}

	public T getData() {
		return data;
	}

	public int getNodeType() {
		return nodeType;
	}

	public void setNodeType(int nodeType) throws ConnectorException {
		// Accepts 0 through NODE_TYPE_COUNT - 1. Any other value throws and leaves the current
		// type unchanged.
		if(nodeType < 0 || nodeType >= NODE_TYPE_COUNT) {
			throw new ConnectorException("JsonElement Error",
										 "Invalid JsonElement node type.");
		} else {
			this.nodeType = nodeType;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) throws ConnectorException {
		// Null or empty names are stored as the empty string, so getName does not return null
		// after construction.
		if(ConnectorUtils.isEmpty(name)) {
			this.name = "";
		} else {
			this.name = name;
		}
	}

	public String getValue() {
		return value;
	}

	public void appendTo(StringBuilder jsonText){
		// The checks run in order. A null value or the null value type writes null. A non-empty
		// string value is quoted and escaped. An empty value gets an empty pair of quotes if the
		// type is string or the node is a default node. The lowercase type lowercases the raw
		// text. Anything else is written unchanged. For example, "Abc" with VALUE_TYPE_STRING is
		// written quoted, and with VALUE_TYPE_LOWERCASE it is written as abc without quotes.
		if(valueType == VALUE_TYPE_NULL || value == null ) {
			jsonText.append("null");
		} else if(valueType == VALUE_TYPE_STRING && !ConnectorUtils.isEmpty(value)) {
			jsonText.append(quoteChar);
			ConnectorUtils.appendEscaped(value, false, jsonText);
			jsonText.append(quoteChar);
		} else if((valueType == VALUE_TYPE_STRING || nodeType == NODE_TYPE_DEFAULT) && "".equals(value)) {
			jsonText.append(quoteChar).append(quoteChar);
		} else if(valueType == VALUE_TYPE_LOWERCASE) {
			// An empty value that reaches this branch or the next one, on a non-default node with
			// a non-string type, appends nothing at all.
			jsonText.append(value.toLowerCase());
		} else {
			jsonText.append(value);
		}
	}

	/**
	 * No check is made here, and a null value is later written as null by appendTo.
	 */
	public void setValue(String value) {
		this.value = value;
	}

	public int getValueType() {
		return valueType;
	}

	public void setValueType(int valueType) throws ConnectorException {
		// Accepts 0 through VALUE_TYPE_COUNT - 1, and otherwise throws without changing the stored
		// type.
		if(valueType < 0 || valueType >= VALUE_TYPE_COUNT) {
			throw new ConnectorException("JsonElement Error",
										 "Invalid JsonElement value type.");
		} else {
			this.valueType = valueType;
		}
	}

	/**
	 * Used for both the opening and the closing quote, and only affects appendTo calls made after
	 * this.
	 */
	public void setQuoteChar(char quoteChar) {
		this.quoteChar = quoteChar;
	}
}
