package AlmeVio;

import java.util.List;

/**
 * A named header whose value list is kept as given and may be null for headers built from names
 * alone.
 */
public final class Header implements ValueSource
{
	private final String name;
	private final List<String> values;
	
	/**
	 * Constructs a Header with the passed in <code>name</code> and 
	 * <code>values</code>.
	 */
	public Header(final String name, final List<String> values)
	{
		this.name = name;
		this.values = values;
		
	}
	
	/**
	 * Creates an array of Headers from an array of names.  This is only a 
	 * convenience method that simply iterates over the passed in names and 
	 * creates a Header from each string name.  Headers created using this method
	 * do not have any actual values.
	 * @param names  the names from which to create the Header objects
	 * @return  an array of Header objects created from the string names
	 */
	public static Header[] fromNames(final String[] names)
	{
		final Header[] headers;
		
		if(names != null)
		{
			headers = new Header[names.length];
			
			for(int i = 0;i < names.length;i++)
			{
				headers[i] = new Header(names[i], null);
			}
		}
		else
		{
			headers = null;
		}
		
		return headers;
	}
	
	
	/**
	 * @return  Returns the Header name.
	 */
	public String getName()
	{
		return this.name;
	}
	
	/**
	 * Returns the value of this Header for the given name.
	 */
	@Override
	public String getValue(final String name)
	{
		return ValueLists.lookup(this.values, name);
	}
	
	@Override
	public String[] getValues()
	{
		return ValueLists.toArray(this.values);
	}
	
	/**
	 * @return Returns a new Header instance with the same name and values.
	 */
	@Override
	public Header clone()
	{
		// The new header shares this header's value list rather than copying it.
		return new Header(this.getName(), this.values);
	}
	

	/**
	 * Compares two Headers for equality.  The objects are considered equal if the
	 * passed in object is a Header containing the same name.
	 */
	@Override
	public boolean equals(Object other)
	{
		if(other instanceof Header)
		{
			Header header = (Header)other;
			// Equality compares only names, ignoring case and values.
			return equalsIgnoreCaseNullable(this.getName(), header.getName());
		}
		
		return false;
	}
	
	/**
	 * @return true if both values are null or if the two values are the same ignoring the case.
	 */
	private boolean equalsIgnoreCaseNullable(String left, String right)
	{
		if(left == null)
		{
			return right == null;
		}
		
		return left.equalsIgnoreCase(right);	
	}
	
	@Override
	public int hashCode()
	{
		// The identity hash does not follow the name-based equals, so equal headers can hash
		// differently in hash-based collections.
		return super.hashCode();
	}
	

}
