package AlmeVio;

import java.util.Vector;

/**
 * An element kept in a NodeTree: its name, path, text values, attributes and child elements.
 */
public class TreeNode
{
	private final String name;
	private final String path;
	private final boolean joinValues;
	private final Vector<String> values = new Vector<String>();
	private final Vector<TreeNode> children = new Vector<TreeNode>();
	private final Vector<String> attributeNames = new Vector<String>();
	private final Vector<String> attributeValues = new Vector<String>();

	public TreeNode(String path, String name, boolean joinValues)
	{
		this.path = path;
		this.name = name;
		this.joinValues = joinValues;
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	/**
	 * The text; several values are joined one a line, or else the first one counts.
	 */
	public String getText()
	{
		if (values.isEmpty())
			return null;
		return joinValues ? String.join("\r\n", values) : values.get(0);
	}

	public Vector<String> getValues()
	{
		return values;
	}

	public Vector<TreeNode> getChildren()
	{
		return children;
	}

	public boolean hasChildren()
	{
		return !children.isEmpty();
	}

	public Vector<String> getAttributeNames()
	{
		return attributeNames;
	}

	public Vector<String> getAttributeValues()
	{
		return attributeValues;
	}

	public boolean hasAttributes()
	{
		return !attributeNames.isEmpty();
	}

	void addValue(String value)
	{
		if (value != null)
			values.add(value);
	}

	void addAttribute(String name, String value)
	{
		attributeNames.add(name);
		attributeValues.add(value);
	}
}
