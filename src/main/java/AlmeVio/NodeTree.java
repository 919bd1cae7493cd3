package AlmeVio;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One buffered record of an XML stream: the record element (the root), the elements read inside it
 * as a tree of TreeNodes, and the records opened below it. Each element path is typed: 0 a simple
 * value, 1 an element with children, 2 an element repeated under its parent.
 */
public class NodeTree
{
	private final NodeTree parent;
	private final TreeNode root;
	private boolean joinValues;
	private final Vector<NodeTree> children = new Vector<NodeTree>();
	private final Vector<TreeNode> nodes = new Vector<TreeNode>();
	private final Hashtable<String, Integer> nodeTypes = new Hashtable<String, Integer>();
	/* the elements started and not yet ended, innermost last */
	private final Vector<TreeNode> open = new Vector<TreeNode>();

	public NodeTree(boolean joinValues)
	{
		this(null, "", "", joinValues);
	}

	private NodeTree(NodeTree parent, String path, String name, boolean joinValues)
	{
		this.parent = parent;
		this.joinValues = joinValues;
		root = new TreeNode(path, name, joinValues);
	}

	public void setJoinValues(boolean joinValues)
	{
		this.joinValues = joinValues;
	}

	/**
	 * Opens a record below this one.
	 */
	public NodeTree addChild(String path, String name)
	{
		NodeTree child = new NodeTree(this, path, name, joinValues);
		children.add(child);
		return child;
	}

	/**
	 * Starts an element inside the innermost open one (or at the top of the record).
	 */
	public void addElement(String path, Object name)
	{
		TreeNode node = new TreeNode(path, String.valueOf(name), joinValues);
		Vector<TreeNode> siblings = open.isEmpty() ? nodes : open.lastElement().getChildren();
		boolean repeated = false;
		for (TreeNode sibling : siblings)
			repeated |= sibling.getName().equals(node.getName());
		if (repeated)
			nodeTypes.put(path, 2);
		else if (!nodeTypes.containsKey(path))
			nodeTypes.put(path, 0);
		if (!open.isEmpty() && nodeTypes.get(open.lastElement().getPath()) == 0)
			nodeTypes.put(open.lastElement().getPath(), 1);
		siblings.add(node);
		open.add(node);
	}

	/**
	 * Adds an attribute to the element last started, or to the record element.
	 */
	public void addAttribute(Object name, Object value)
	{
		(open.isEmpty() ? root : open.lastElement()).addAttribute(String.valueOf(name), String.valueOf(value));
	}

	/**
	 * Ends the open element of the path with its text; the record's own path sets the record's text.
	 */
	public void setText(String path, Object text)
	{
		for (int i = open.size() - 1; i >= 0; i--)
		{
			if (open.get(i).getPath().equals(path))
			{
				open.get(i).addValue(text == null ? null : text.toString());
				open.setSize(i);
				return;
			}
		}
		if (path.equals(root.getPath()))
			root.addValue(text == null ? null : text.toString());
	}

	public NodeTree getParent()
	{
		return parent;
	}

	public String getPath()
	{
		return root.getPath();
	}

	public TreeNode getRoot()
	{
		return root;
	}

	public Vector<NodeTree> getChildren()
	{
		return children;
	}

	public boolean hasChildren()
	{
		return !children.isEmpty();
	}

	public void clearChildren()
	{
		children.clear();
	}

	public int getNodeCount()
	{
		return nodes.size();
	}

	public TreeNode getNode(int index)
	{
		return nodes.get(index);
	}

	public Hashtable<String, Integer> getNodeTypes()
	{
		return nodeTypes;
	}

	/**
	 * Drops everything buffered.
	 */
	public void close()
	{
		children.clear();
		nodes.clear();
		open.clear();
		nodeTypes.clear();
	}
}
