/*
 * Supplies the MariaDB JDBC driver class name and creates fresh provider instances of the same
 * type.
 */
package AlmeVio;

class MariaDbDriverProvider extends DriverProviderBase
{
	public static final String DRIVER_CLASS_NAME = "cdata.jdbc.mariadb.MariaDBDriver";
	
	@Override
	public String getDriverClassName()
	{
		return DRIVER_CLASS_NAME;
	}
  
	@Override
	protected DriverProvider newInstance()
	{
		return new MariaDbDriverProvider();
	}
}
