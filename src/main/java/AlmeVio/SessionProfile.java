/*
 * Holds host name, user name, key path and proxy, each in its own StringHolder that the getters
 * and setters read and write.
 */
package AlmeVio;

/**
 * 
 *	Session profile settings.
 *
 */
public class SessionProfile 
	implements Cloneable
{
	private StringHolder hostName = new StringHolder();
	private StringHolder userName = new StringHolder();
	private StringHolder keyPath = new StringHolder();
	private StringHolder proxy = new StringHolder();

	public String getHostName()
	{
		return hostName.get();
	}

	public void setHostName(String hostName)
	{
		this.hostName.set(hostName);
	}

	public String getUserName()
	{
		return userName.get();
	}

	public void setUserName(String userName)
	{
		this.userName.set(userName);
	}

	public String getKeyPath()
	{
		return keyPath.get();
	}

	public void setKeyPath(String keyPath)
	{
		this.keyPath.set(keyPath);
	}

	public String getProxy()
	{
		return proxy.get();
	}

	public void setProxy(String proxy)
	{
		this.proxy.set(proxy);
	}
	
	/**
	 * Object.clone copies fields shallowly, so a clone shares the same StringHolder instances as
	 * the original.
	 */
	@Override
	public Object clone() 
		throws CloneNotSupportedException
	{
		return super.clone();
	}

}
