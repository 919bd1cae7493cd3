package AlmeVio;

/**
 * Another name for SoapClient, under which some operations make their SOAP client.
 */
public class SoapConnection extends SoapClient {
    public SoapConnection(InputRecord context) {
        super(context);
    }
}
