/*
 * Stores named attributes as a map from name to slot index, with a parallel values vector. Each
 * slot holds a String, a Vector of values for a multi-valued attribute, or null. Lookups first try
 * the name as given, then each parent prefix joined with a colon, and on case-insensitive items a
 * normalized name. New names always take the next slot, equal to the map's size, so slots follow
 * insertion order. addString also tracks slots whose first value was null so that later adds keep
 * it.
 */
package AlmeVio;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class RsbItem
{
	/**
	 * setObjectAt silently ignores indexes outside 0 to 4096, while setStringAt and addValueAt
	 * throw for them.
	 */
	private static final int MAX_INDEX = 4096;

	private HashMap attributeIndex;

	private Vector values;

	private boolean caseSensitive;

	private Vector parents;

	/**
	 * These are slots whose first addString value was null. When a second value arrives, the slot
	 * becomes [null, value] instead of being overwritten.
	 */
	Vector<Integer> nullIndexes = null;
	boolean hasNullIndexes = false;

	/**
	 * The new item shares the same map, values and parents objects, so changes through either item
	 * are seen by both.
	 */
	public static RsbItem copyOf(RsbItem source){
		return new RsbItem(source.isCaseSensitive(), source.attributeIndex, source.values, source.getParents());
	}

	/**
	 * The result gets its own map and values vector, but stored elements such as inner lists are
	 * shared. Its parents list starts empty rather than being copied.
	 */
	public static RsbItem cloneItem(RsbItem source) throws ApiException
	{
		if (source == null)
		{
			return null;
		}

		RsbItem returnItem = new RsbItem(source.isCaseSensitive());
		
		// Copy the attribute names and their indexes
		HashMap attr = returnItem.getAttributeIndex();
		Enumeration e = KeyUtils.keys(source.attributeIndex);
		while (e.hasMoreElements())
		{
			String name = (String)e.nextElement();
			attr.put(name, (Integer)source.attributeIndex.get(name));
		}

		// Setup the Items values to match
		Vector vals = returnItem.getValues();
		// Sizing first and then setting by position keeps every index identical, including null
		// slots.
		vals.setSize(source.values.size());
		for (int i = 0; i < source.values.size(); i++)
			vals.setElementAt(source.values.elementAt(i), i);

		return returnItem;
	}

	/**
	 * Merging works in one of two modes. If this item already has names, each source name is
	 * written by putObject, which overwrites existing names and appends new ones. If this item has
	 * no names, its index map is replaced, along with its values and parents when the source has
	 * them.
	 */
	public void mergeFrom(RsbItem source) throws ApiException
	{
		if (source == null)
		{
			return;
		}

		if (source.attributeIndex == null || source.attributeIndex.size() <= 0)
		{
			return;
		}

		if (this.attributeIndex != null && this.attributeIndex.size() > 0)
		{
			// The count is the larger of the name and value counts, so every slot that holds a
			// value fits in the array. For example, with names at slots 0 and 5 and three values,
			// the count is 3 and the slot-5 name goes to the overflow list.
			int nameCnt = source.attributeIndex.size();
			if (source.values != null && source.values.size() > nameCnt)
				nameCnt = source.values.size();

			Vector names = null;
			String sNames[] = new String[nameCnt];
			Enumeration e = KeyUtils.keys(source.attributeIndex);
			while (e.hasMoreElements())
			{
				String name = (String)e.nextElement();
				if (name == null)
					continue;
				int i = ((Integer)source.attributeIndex.get(name)).intValue();
				if (i < nameCnt)
					sNames[i] = name;
				else
				{
					if (names == null)
						names = new Vector();
					names.add(name);
				}
			}

			int valCnt = source.values == null ? 0 :source.values.size();
			// Names are written in source slot order so that any new names get slots in the same
			// relative order. Slots with no name are skipped, and slots past the value count get
			// null.
			for (int i = 0; i < nameCnt; i++)
			{
				String name = sNames[i];
				if (name != null)
					this.putObject(name, i < valCnt ? source.values.elementAt(i) : null);
			}

			// Names whose slot lies beyond the value count carry no value, so they are added with
			// null.
			if (names != null)
			{
				for (int i = 0; i < names.size(); i++)
					this.putObject((String)names.get(i), null);
			}

			return;
		}

		// create or cleanup own attribute index
		if (this.attributeIndex == null)
			this.attributeIndex = new HashMap();
		else
			this.attributeIndex.clear();

		Enumeration e = KeyUtils.keys(source.attributeIndex);
		while (e.hasMoreElements())
		{
			Object name = e.nextElement();
			Object index = source.attributeIndex.get(name);
			this.attributeIndex.put(name, index);
		}

		// When the source has no values, this item keeps its current values next to the copied
		// map.
		if (source.values != null)
		{
			// copy values
			if (this.values == null)
				this.values = new Vector();
			else
				this.values.clear();
			Iterator it = source.values.iterator();
			while (it.hasNext())
			{
				this.values.add(it.next());
			}
		}

		if (source.parents != null)
		{
			// copy parents
			if (this.parents == null)
				this.parents = new Vector();
			else
				this.parents.clear();
			Iterator it = source.parents.iterator();
			while (it.hasNext())
			{
				this.parents.add(it.next());
			}
		}
	}

	/**
	 * The default constructor builds an item that is case-insensitive and has no attributes.
	 */
	public RsbItem()
	{
		this.caseSensitive = false;
		this.parents = new Vector();
		this.attributeIndex = new HashMap();
		this.values = new Vector();
	}

	public RsbItem(boolean _caseSensitive)
	{
		this.caseSensitive = _caseSensitive;
		this.parents = new Vector();
		this.attributeIndex = new HashMap();
		this.values = new Vector();
	}

	/**
	 * The given objects are stored directly; none may be null for the methods that dereference
	 * them.
	 */
	public RsbItem(boolean _caseSensitive, HashMap _attributeIndex, Vector _values, Vector _parents)
	{
		this.caseSensitive = _caseSensitive;
		this.parents = _parents;
		this.attributeIndex = _attributeIndex;
		this.values = _values;
	}

	public boolean isCaseSensitive()
	{
		return this.caseSensitive;
	}

	public void setCaseSensitive(boolean _caseSensitive) throws ApiException
	{
		// We can't allow an item that's already populated to become case-ignoring or we may have lost
		// the refs to the values with an incorrect case.
		if ((!_caseSensitive) && (this.attributeIndex.size() > 0))
		{
			throw new ApiException("RSBItem", "An item that already has attributes cannot be changed from case-sensitive to case-insensitive.");
		}
		this.caseSensitive = _caseSensitive;
	}

	public HashMap getAttributeIndex()
	{
		return this.attributeIndex;
	}

	public void setAttributeIndex(HashMap _attributeIndex)
	{
		this.attributeIndex = _attributeIndex;
	}

	/**
	 * This is an exact map lookup with no parent prefixes and no normalization, unlike findIndex.
	 */
	public int getIndex(String name)
	{
		if (this.attributeIndex.containsKey(name))
		{
			return ((Integer)this.attributeIndex.get(name)).intValue();
		}
		return -1;
	}

	public Vector getValues()
	{
		return this.values;
	}

	/**
	 * Unlike setObjectAt, this reports an out-of-range index instead of ignoring it.
	 */
	public void setStringAt(String _value, int _index) throws ApiException
	{
		if ((_index < 0) || (_index > MAX_INDEX))
		{
			throw new ApiException("rsb:item", "Invalid index " + _index);
		}
		this.setObjectAt(_value, _index);
	}

	/**
	 * The slot must already exist and hold a String or a Vector. A null slot throws the
	 * unknown-type error. A String with subIndex 0 is replaced. Otherwise the String becomes the
	 * head of a list, so "a" with subIndex 3 gives ["a", null, null, value].
	 */
	public void addValueAt(String _value, int _itemIndex, int _subIndex) throws ApiException
	{
		if ((_itemIndex < 0) || (_itemIndex > MAX_INDEX))
		{
			throw new ApiException("rsb:item", "Invalid index " + _itemIndex);
		}
		Object rawVal = this.values.get(_itemIndex);
		if (rawVal instanceof String)
		{
			if (_subIndex == 0)
			{
				this.setObjectAt(_value, _itemIndex);
			}
			else
			{
				Vector list = new Vector();
				list.add((String)rawVal);
				while (list.size() < _subIndex)
				{
					list.add(null);
				}
				list.add(_value);
				this.setObjectAt(list, _itemIndex);
			}
		}
		else if (rawVal instanceof Vector)
		{
			// The list is padded with nulls to subIndex and the value is appended at the end. A
			// list of size 3 with subIndex 1 therefore receives the value at position 3.
			Vector list = (Vector)rawVal;

			while (list.size() < _subIndex) list.add(null);
			
			list.add(_value);
			this.setObjectAt(list, _itemIndex);
		}
		else
		{
			throw new ApiException("rsb:item", "Unknown data type at index: " + _itemIndex);
		}
	}

	public void setObjectAt(Object _value, int _index)
	{
		if ((_index < 0) || (_index > MAX_INDEX))
		{
			return;
		}
		// Growing with setSize fills the new positions with null, so writing to slot 4 of an empty
		// item creates nulls in slots 0 to 3.
		if (this.values.size() < _index + 1)
		{
			this.values.setSize(_index + 1);
		}
		this.values.setElementAt(_value, _index);
	}

	/**
	 * The name is resolved with parent prefixes and case correction; an unknown name gives index
	 * -1, which getValueAt turns into null.
	 */
	public Object getValue(String name)
	{
		Object val = null;
		int index = getIndexIgnoringCase(name);
		val = getValueAt(index);
		return val;
	}

	public Object getValueAt(int _index)
	{
		if ((_index >= 0) && (_index + 1 <= this.values.size()))
		{
			return this.values.get(_index);
		}
		return null;
	}

	/**
	 * A plain String answers only subIndex 0, and list elements are cast to String. A missing slot
	 * or an out-of-range subIndex gives null.
	 */
	public String getStringAt(int _index, int _subIndex)
	{
		String val = null;

		if (_index >= 0 && _index + 1 <= this.values.size())
		{
			Object rawVal = this.values.get(_index);
			if (rawVal instanceof String && _subIndex == 0)
			{
				val = (String)rawVal;
			}
			else if (rawVal instanceof Vector && ((Vector)rawVal).size() > _subIndex)
			{
				val = (String)((Vector)rawVal).get(_subIndex);
			}
		}

		return val;
	}

	/**
	 * A single String is wrapped in a new list, but a stored Vector is returned itself, so
	 * changing it changes the item. Other cases give null.
	 */
	public Vector getValueList(String name)
	{
		Vector list = null;
		Object rawVal = getValue(name);
		if (rawVal instanceof String)
		{
			list = new Vector();
			list.add(rawVal);
		}
		else if (rawVal instanceof Vector)
		{
			list = (Vector)rawVal;
		}
		return list;
	}

	/**
	 * A negative index means no position was given. For a list of ["a","b"], index -1 throws,
	 * index 1 gives "b", and index 5 gives null. A single value is returned for index 0 or below
	 * and is null for any higher index.
	 */
	public Object getIndexedValue(String name, int index) throws ApiException
	{
		Object rval = getValue(name);
		
		if (rval instanceof Vector)
		{
			Vector list = (Vector)rval;
			if (list.size() > 1 && index < 0)
			{
				throw (new ApiException("rsb:item", "More than one value is available for the attribute '" + name + "'. Please be explicit by using a name of the form attrname#1."));
			}
			if (index < 0)
			{
				index = 0;
			}
			
			rval = (index < list.size()) ? list.get(index) : null;
		}
		else
		{
			if (index > 0)
			{
				rval = null;
			}
		}

		return rval;
	}

	public void setValues(Vector _values)
	{
		this.values = _values;
	}

	public Vector getParents()
	{
		return this.parents;
	}

	public void setParents(Vector _parents)
	{
		this.parents = _parents;
	}

	public void collectMatching(NamePattern regex, HashMap values, boolean errNotFound)
	{
		Enumeration enumm = KeyUtils.keys(this.attributeIndex);

		while (enumm.hasMoreElements())
		{
			boolean found1 = false, found2 = false;
			String name = (String)enumm.nextElement();
			String part1 = "", part2 = "";
			// The name splits at the first colon into namespace and local part, unless an @ comes
			// before that colon. "ns:a" splits into "ns" and "a", but "x@y:z" stays whole as the
			// local part.
			int index = name.indexOf(':');
			if (index != -1)
			{
				int temp = name.indexOf('@');
				if ((temp >= 0) && (index > temp))
				{
					// the first colon is later than @, so not a namespace
					index = -1;
				}
			}
			if (index == -1)
			{
				// no namespace
				part2 = name;
			}
			else
			{
				part1 = name.substring(0, index);
				part2 = name.substring(index + 1);
			}

			// Without a namespace in the pattern, only unprefixed names match, unless feature flag
			// 5 is on and the name pattern is "*".
			if (regex.namespace != null)
			{
				if (PatternMatcher.matches(part1, regex.namespace)) found1 = true;
			}
			else
			{
				if (part1.equals("")) found1 = true;
				if (FeatureFlags.isEnabled(5) && regex.name.equals("*")) found1 = true;
			}

			if (regex.name != null)
			{
				if (regex.wildcard)
				{
					if (PatternMatcher.matches(part2, regex.name)) found2 = true;
				}
				else
				{
					if (regex.name.equals(part2)) found2 = true;
				}
			}

			// Matching names are recorded as keys with empty values. A negated pattern adds
			// nothing, and a pattern without a name matches nothing.
			if (found1 && found2 && (!regex.negated))
			{
				// positive match
				values.put(name, "");
			}
		}
		return;
	}

	public int getIndexIgnoringCase(final String name)
	{
		return findIndex(name, false);
	}

	/**
	 * A null or empty name, or an item with no names, gives -1. The name is looked up as given
	 * first. On a case-insensitive item and when exact is false, it is retried in normalized form
	 * if normalizing changes it.
	 */
	public int findIndex(final String name, final boolean exact)
	{
		int retVal = -1;

		if (this.attributeIndex.size() > 0 && name != null && name.length() > 0)
		{
			int index = findWithPrefix(name);

			if (index == -1 && this.caseSensitive == false && !exact)
			{
				final String corrected = KeyUtils.normalize(name);
				if (!name.equals(corrected))
				{
					index = findWithPrefix(corrected);
				}
			}
			retVal = index;
		}
		return retVal;
	}

	/**
	 * The direct key wins. Only names without a colon are then tried under each parent prefix in
	 * order, so with parents ["a","b"], "x" tries "x", "a:x" and then "b:x".
	 */
	private int findWithPrefix(final String name)
	{
		int retVal = -1;

		Object i = this.attributeIndex.get(name);
		if ((i == null) && (name.indexOf(':') == -1))
		{
			if (this.parents != null)
			{
				for (int j = 0; j < this.parents.size(); j++)
				{
					String prefix = (String)this.parents.elementAt(j);
					i = this.attributeIndex.get(prefix + ":" + name);

					if (i != null)
					{
						break;
					}
				}
			}
		}



		if (i != null)
		{
			retVal = ((Integer)i).intValue();
		}
		return retVal;
	}

	/**
	 * Always returns true after delegating to setStringAtIndex with the same name, value and
	 * position.
	 */
	public boolean addValue(final String name, final String value, final int valueIndex, boolean unique) throws ApiException
	{
		setStringAtIndex(name, value, valueIndex);

		return true;
	}

	/**
	 * Repeated adds accumulate values: "a" fills the slot, "b" turns it into ["a","b"], and "c"
	 * appends. On a case-insensitive item the name is normalized first, so the lookup is made
	 * exact.
	 */
	public void addString(final String name, final String value) throws ApiException
	{
		String attrName = name;
		if (nullIndexes == null) nullIndexes = new Vector<Integer>();

		if (this.caseSensitive == false)
		{
			attrName = KeyUtils.normalize(name);
		}
		int index = findIndex(attrName, (this.caseSensitive == false));
		if (index == -1)
		{
			int vIndex = this.attributeIndex.size();
			this.attributeIndex.put(attrName, vIndex);
			setObjectAt(value, vIndex);
			if (value == null)
			{
				nullIndexes.add(vIndex);
				hasNullIndexes = true;
			}
		}
		else
		{
			Object existing = null;
			Vector list;
			if (this.values.size() > index)
			{
				existing = this.values.get(index);
			}
			// An empty slot that is not recorded in nullIndexes was cleared or never filled, so it
			// is overwritten rather than turned into a list.
			if (existing == null)
			{
				int j = hasNullIndexes ? nullIndexes.indexOf(index) : -1;
				if (j >= 0)
				{
					list = new Vector();
					list.add(null);
					list.add(value);
					setObjectAt(list, index);
					nullIndexes.remove(j);
					if (nullIndexes.size() == 0) hasNullIndexes = false;
				}
				else
				{
					setObjectAt(value, index);
					if (value == null)
					{
						nullIndexes.add(index);
						hasNullIndexes = true;
					}
				}
			}
			else if (existing instanceof String)
			{
				list = new Vector();
				list.add(existing);
				list.add(value);
				setObjectAt(list, index);
			}
			else if (existing instanceof Vector)
			{
				list = (Vector)existing;
				list.add(value);
			}
		}
	}

	/**
	 * A position of -1 replaces the whole value. Otherwise the value lands at that position in a
	 * list. An existing "a" with position 2 becomes ["a", null, value], and a stored list is
	 * padded with nulls before the set.
	 */
	public void setStringAtIndex(String _name, String _value, int _valueIndex)
	{
		if (_valueIndex == -1)
		{
			this.putObject(_name, _value);
		}
		else 
		{
			Object existing = null;
			int vIndex = getIndexIgnoringCase(_name);
			// A missing name at position 0 is created here, and the non-list branch below writes
			// the same value again.
			if ((vIndex == -1) && (_valueIndex == 0))
			{
				this.putObject(_name, _value);
			} 
			else if (vIndex != -1)
			{
				if (this.values.size() > vIndex)
				{
					existing = this.values.get(vIndex);
				}
			}
	
			Vector list;
			if (!(existing instanceof Vector)) 
			{
				if (_valueIndex > 0) 
				{
					list = new Vector();
					list.add(existing);
					while (list.size() < _valueIndex) 
					{
						list.add(null);
					}
					list.add(_value);
					this.putObject(_name, list);
				}
				else
				{
					this.putObject(_name, _value);
				}
			} 
			else 
			{
				list = (Vector)existing;
				while (list.size() <= _valueIndex) 
				{
					list.add(null);
				}
				list.set(_valueIndex, _value);
			}
		}

	}

	/**
	 * On a case-insensitive item the name is normalized before lookup. An unknown name takes the
	 * next slot, equal to the map size, which keeps slots dense.
	 */
	public void putObject(String name, Object value)
	{
		String attrName = name;
		if (this.caseSensitive == false)
		{
			attrName = KeyUtils.normalize(name);
		}
		int vIndex = getIndexIgnoringCase(attrName);
		if (vIndex == -1)
		{
			vIndex = this.attributeIndex.size();
			this.attributeIndex.put(attrName, vIndex);
		}
		setObjectAt(value, vIndex);
	}

	/**
	 * Passing null drops every value but keeps all names mapped. Otherwise each listed name's slot
	 * is set to null while its name keeps its index.
	 */
	public void clearValues(final Vector names) throws ApiException
	{
		if (names == null)
		{
			// remove all cached values for item
			this.values = new Vector();
		}
		else
		{
			int index = -1;
			for (int i = 0; i < names.size(); i++)
			{
				String strName = this.caseSensitive ? (String)names.elementAt(i) : KeyUtils.normalize((String)names.elementAt(i));
				index = findIndex(strName, (this.caseSensitive == false));
				if (index != -1)
				{
					if (values.size() > index)
					{
						values.setElementAt(null, index);
					}
				}
			}
		}
	}

	/**
	 * Each slot prints as "[index]=value" followed by CRLF, and an empty slot prints as null.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < this.values.size(); i++)
		{
			String value = (String)this.values.elementAt(i);
			sb.append("[").append(i).append("]").append("=");
			sb.append(value);
			sb.append("\r\n");
		}

		return sb.toString();
	}
}
