package AlmeVio;

public class CurrentTimestampFunction extends FunctionBase implements FunctionInfo {

  private static final EmptyArgs QUERY_INFO = new EmptyArgs();

  /**
   * [OVERRIDES]. Returns the info XML containing details about the Execute method.
   *
   * @return Details about Execute XML.
   */
  @Override
  public String getInfoXml() {
    // @formatter:off
    return "<rsb:info title='CURRENT_TIMESTAMP()' desc='Returns the current time stamp of the database system as a datetime value. This value is equal to GETDATE and SYSDATETIME.'>"
        + "<ns prefix=SqlDate         name=http://www.rssbus.com/formatters/string /><output desc='Returns the current system time stamp as a datetime value.' xs:type='datetime'/></rsb:info>";
    // @formatter:on
  }

  /**
   * [OVERRIDES]. Executes a function as defined in its name and parameters.
   *
   * @param parameters Parameter based on the GetInfo() definition of the function.
   *
   * @return A value as a result of the execution of the function.
   */
  @Override
  public String execute(String[] parameters) throws ApiException {
    if (parameters.length > 0)
      throw ErrorFactory.create(PlatformUtils.getName(this), "No parameters are accepted.", new Object[0]);

    return QUERY_INFO.run("", new String[] {});
  }
}
