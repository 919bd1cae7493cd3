/*
 * Logs in through inputRecord.execute with itself as result listener, then keeps the session id,
 * server URL and metadata server URL from the first response row, plus a time stamp.
 */
package AlmeVio;

import java.util.Date;
import java.util.Vector;

public class SessionCapture implements ResultListener{
	public String sessionId = "";
	public String serverUrl = "";
        public String metadataServerUrl ="";
	public String capturedAt = "";
	private Vector responses = new Vector();
	
	public void captureSession(InputRecord inputRecord, OutputRow outputRow, int sessionTimeoutInMinutes) throws ApiException{
		// The request is hidden from the log file only for the login call and the flag is cleared
		// right after.
		outputRow.setAttribute ("hiderequestfromlogfile","true");
		inputRecord.execute(new LoginRequest(), outputRow, this);
		outputRow.setAttribute ("hiderequestfromlogfile",null);
		if (responses.size () > 0){
                    ResultRow row = (ResultRow) responses.get (0);
                    sessionId = row.getString ("sessionid");
                    serverUrl = row.getString ("serverurl");
                    metadataServerUrl = row.getString ("metadataserverurl");

                    Date now = new Date();

                    if (sessionTimeoutInMinutes > 0) {
                            // Milliseconds since the epoch pushed forward by the timeout, so 30
                            // minutes adds 1800000; the sum stays numeric and only the trailing +
                            // "" turns it into text.
                            capturedAt = now.getTime() + 1000 * 60 * sessionTimeoutInMinutes + "";
                    }else{
                            capturedAt = now.getTime() +"";
                    }
		}
		// Clearing lets the next capture start empty; rows beyond the first are never read.
		responses.clear ();
	}


	@Override
	public void addResponse(OutputRow response) throws ApiException {
		ResultRow row = ((ResultRowHolder)response).getResultRow();
		  responses.add(row);		
	}

}
