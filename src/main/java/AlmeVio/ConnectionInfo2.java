package AlmeVio;

/**
 * 
 *	Connection info class.
 *
 */
public class ConnectionInfo2 
	implements Cloneable
{
	/**
	 * Each field is a StringHolder, so the getters return whatever the holder stores.
	 */
	private StringHolder name = new StringHolder();
	private StringHolder description = new StringHolder();
	private long timestamp;
	private boolean active;
	private StringHolder note = new StringHolder();

	public ConnectionInfo2()
	{
		this.active = false;
		this.timestamp = 0;
	}
	
	/**
	 *	Creates new ConnectionInfo.
	 *	@param	name	Connection name
	 *	@param	description	Connection description
	 *	@param	active	Is active?
	 *	@param	timestamp	Timestamp
	 *	@param	note	Note
	 */
	public ConnectionInfo2(String name, String description,
		boolean active, long timestamp, String note)
	{
		this.name.set(name);
		this.description.set(description);
		this.active = active;
		this.timestamp = timestamp;
		this.note.set(note);		
	}

	/**
	 *	Gets connection name.
	 *	@return	Connection name
	 */
	public String getName()
	{
		return name.get();
	}

	/**
	 *	Gets description.
	 *	@return	Description
	 */
	public String getDescription()
	{
		return description.get();
	}

	/**
	 *	Gets timestamp.
	 *	@return	Timestamp
	 */
	public long getTimestamp()
	{
		return timestamp;
	}

	/**
	 *	Determines whether is active.
	 *	@return	Is active?
	 */
	public boolean isActive()
	{
		return active;
	}
	
	/**
	 *	Gets note.
	 *	@return	Note
	 */
	public String getNote()
	{
		return note.get();
	}
	
	/**
	 * A shallow copy, so the clone shares the same StringHolder instances as the original.
	 */
	@Override
	public Object clone() 
		throws CloneNotSupportedException
	{
		return super.clone();
	}
}
