/*
 * Supplies the descriptive metadata for a GETDATE() SQL function whose evaluation is inherited
 * from CurrentTimestampFunction. The only addition is getInfoXml, which returns a fixed XML block
 * giving the title, description and datetime output type.
 */
package AlmeVio;

public class GetDateFunction extends CurrentTimestampFunction implements FunctionInfo {
    public GetDateFunction() {}
    
    @Override
    public String getInfoXml() {
        return "" +
                "<rsb:info title='GETDATE()' "
                + "desc='Returns the current time stamp of the database system as a datetime value. This value is equal to CURRENT_TIMESTAMP and SYSDATETIME.'>"
                + "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />"
                + "<output desc='Returns current time stamp of the database system.' xs:type='datetime'/>" + "</rsb:info>" + "";
    }
}
