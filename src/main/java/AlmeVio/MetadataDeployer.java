/*
 * Deploys a zip package through the metadata SOAP service and polls until the deployment leaves
 * its pending states, then emits one output row with the final status and counts. execute reads
 * the zip once as Base64, sends a deploy request, and collects each parsed result row through
 * onRow into the shared results list. While a returned row carries an id with a pending,
 * in-progress, canceling or empty status, the id is stored on the inputs and the next pass sends a
 * status check instead. The first row with a settled status is written out and ends the call.
 */
package AlmeVio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

public class MetadataDeployer implements ReportAction, SchemaCreator2 {

    /**
     * Filled by onRow during each context.execute call and cleared after every pass, so it holds
     * only the rows of the latest request.
     */
    private Vector results = new Vector();
    private static final String STATUS_PENDING = "pending";
    private static final String STATUS_IN_PROGRESS = "inprogress";
    private static final String STATUS_CANCELING = "canceling";

    /**
     * Stored by execute before readZipFile runs, which reads its settings.
     */
    RequestContext context = null;

    /**
     * This method handles the logic of creating a new metadata service deploy asynchronous process 
     * and continually checking the status of the process until it is completed.   It then writes 
     * a single record with the results of the deploy.
     */
    public void execute(RequestContext context) throws ApiException {
        
        this.context = context;
        
        // Load the inputs from the current row into an inputs record.
        DatabaseObject inputs = null;
        DatabaseObject m;
        // Wait before the next status check in milliseconds; it doubles after each wait, giving
        // 1000, 2000, 4000 ms and so on.
        int status_wait = 1000;

        // The inputs record starts as a copy of the current row's fields, which later steps extend
        // with query, repeatelementpath and id.
        if (null == inputs) {
            inputs = context.newRecord();
            PlatformUtils.copyFields(context.getCurrentRow(), inputs, false);
        }

        // Set the connection property member variables.
        ConnectionPropertiesBuilder.populateProperties(context, inputs);

        // Fails before any file access or request when FullPath is missing from the inputs.
        if (PlatformUtils.isNullOrEmpty(inputs.get("FullPath"))) {
            throw Messages.createException("", PlatformUtils.format("The attribute {0} is required by {1}.",
                            new String[] { "FullPath", "Deploy" }), new Object[0]);
        }
        String encoding; // Base64 encoded zip file.
        	try {
			    // Any read failure is rethrown as an API exception carrying the original message.
			    encoding = readZipFile();
		    } catch (Exception ex) {
			    throw Messages.createException("", PlatformUtils.getMessage(ex),
                    new Object[0]);
    		}
        // Each pass sends one request; the loop repeats only while inputs hold a deploy id, so a
        // first response without an id ends the method without writing a row.
        do {
	
	        // Use the Xml string to build the full query to send to the service.
	        if (PlatformUtils.isNullOrEmpty(inputs.get("id"))) {
		
	            // Build the xml string for the deploy operation.
	            StringBuilder xmlRequest = new StringBuilder();
	            // No id yet means this is the first pass, so a deploy request carrying the whole
	            // Base64 zip is built.
	            xmlRequest.append(
	                    "<deploy xmlns=\"http://soap.sforce.com/2006/04/metadata\"><ZipFile>")
	                    .append(encoding).append("</ZipFile>");
	            // Options default to false except rollbackOnError, which defaults to true; each
	            // flag is rendered by SalesforceOperations.toBoolString from the inputs.
	            xmlRequest.append("<DeployOptions>");
	            xmlRequest
	                    .append("<allowMissingFiles>")
	                    .append(SalesforceOperations.toBoolString(inputs, "allowMissingFiles", false))
	                    .append("</allowMissingFiles>");
	            xmlRequest
	                    .append("<autoUpdatePackage>")
	                    .append(SalesforceOperations.toBoolString(inputs, "autoUpdatePackage", false))
	                    .append("</autoUpdatePackage>");
	            xmlRequest
	                    .append("<checkOnly>")
	                    .append(SalesforceOperations.toBoolString(inputs, "checkOnly", false))
	                    .append("</checkOnly>");
	            xmlRequest
	                    .append("<ignoreWarnings>")
	                    .append(SalesforceOperations.toBoolString(inputs, "ignoreWarnings", false))
	                    .append("</ignoreWarnings>");
	            xmlRequest
	                    .append("<performRetrieve>")
	                    .append(SalesforceOperations.toBoolString(inputs, "performRetrieve", false))
	                    .append("</performRetrieve>");
	            xmlRequest
	                    .append("<purgeOnDelete>")
	                    .append(SalesforceOperations.toBoolString(inputs, "purgeOnDelete", false))
	                    .append("</purgeOnDelete>");
	            xmlRequest
	                    .append("<runAllTests>")
	                    .append(SalesforceOperations.toBoolString(inputs, "runAllTests", false))
	                    .append("</runAllTests>");
	            // The runTests and testLevel elements are omitted entirely when their inputs are
	            // empty.
	            if (!PlatformUtils.isNullOrEmpty(inputs.get("RunTests"))) {
		        xmlRequest
		            .append("<runTests>")
		            .append(inputs.get("runTests"))
		                    .append("</runTests>");
	            }
	            xmlRequest
	                    .append("<rollbackOnError>")
	                    .append(SalesforceOperations.toBoolString(inputs, "rollbackOnError", true))
	                    .append("</rollbackOnError>");
	            xmlRequest
	                    .append("<singlePackage>")
	                    .append(SalesforceOperations.toBoolString(inputs, "singlePackage", false))
	                    .append("</singlePackage>");
	            if (!PlatformUtils.isNullOrEmpty(inputs.get("testLevel"))) {
	            	xmlRequest
	                .append("<testLevel>")
	                .append(inputs.get("testLevel"))
	                .append("</testLevel>");
	            }
	            xmlRequest.append("</DeployOptions></deploy>");
	
	            // Set the special field on inputs that defines the xpath used to generate the result
	            // rows.
	            inputs.set("query", xmlRequest.toString());
	            // Tells the query command which response element becomes a result row.
	            inputs.set("repeatelementpath",
	                    "/Envelope/Body/deployResponse/result");
	            
	        } else {
	        	
	        	// Later passes poll the stored asynchronous process id with details included, and
	        	// read rows from the status response element instead.
	        	inputs.set("repeatelementpath",
	                    "/Envelope/Body/checkDeployStatusResponse/result");
	            inputs.set("query",
	                            "<checkDeployStatus xmlns=\"http://soap.sforce.com/2006/04/metadata\"><asyncProcessId>"
	                                    + inputs.get("id")
	                                    + "</asyncProcessId><includeDetails>true</includeDetails></checkDeployStatus>");
	        
	        }

	        // Execute the query; each result row is collected into the results.
	        context.execute(new DeployMetadataCommand(), inputs, this);
	
	        // Rows without an id are skipped; the first row with an id decides whether to poll
	        // again or finish.
	        for (int i = 0; i < results.size(); i++) {
                ResultRow resultRow = (ResultRow) results.elementAt(i);
	        
                // If the metadata process is completed, return the set of deploy results.
		        if (!PlatformUtils.isNullOrEmpty(resultRow.getString("id"))) {

                    // if status is still pending or in progress, rerun metadata for status.
                    if (PlatformUtils.isNullOrEmpty(resultRow.getString("status"))
                            || (PlatformUtils.equalsIgnoreCase(resultRow.getString("status"),
                                    STATUS_PENDING)
                                    || PlatformUtils.equalsIgnoreCase(resultRow.getString("status"),
                                            STATUS_IN_PROGRESS) 
                                    || PlatformUtils.equalsIgnoreCase(resultRow.getString("status"),
                                            STATUS_CANCELING))) {
				        // When an httptestfile setting is present the wait and its doubling are
				        // skipped; any exception from sleeping is ignored.
				        try {        		
				        	if(PlatformUtils.isNullOrEmpty(context.getSetting("httptestfile"))) {
					    	       Thread.sleep(status_wait);
					    	       status_wait= 2 * status_wait;
				        	}
						} catch(Exception ex) {
							
						}
                		// Storing the id makes the next pass send a status check and keeps the
                		// loop running; with several unsettled rows the last one processed wins.
                		inputs.set("id",
                                resultRow.getString("id"));
                	} else {

                        // The input row is disabled before the result is written; only this one
                        // row is emitted per execute call.
                        context.getInputRow().setEnabled(false);

                		// Push the result values onto the command object to send to the next stage of the 
		                // data flow.
                		context.setOutput("JobId", resultRow.getString("id"));
				        context.setOutput("Success", resultRow.getString("success"));
                		context.setOutput("Status", resultRow.getString("status"));
				        context.setOutput("IgnoreWarnings", resultRow.getString("ignoreWarnings"));
        		        context.setOutput("numberComponentErrors", resultRow.getString("numberComponentErrors"));
        		        context.setOutput("numberComponentsDeployed",
        		                        resultRow.getString("numberComponentsDeployed"));
        		        context.setOutput("numberComponentsTotal",
        		                        resultRow.getString("numberComponentsTotal"));
        		        context.setOutput("numberTestErrors", resultRow.getString("numberTestErrors"));
        		        context.setOutput("numberTestsCompleted", resultRow.getString("numberTestsCompleted"));
        		        context.setOutput("numberTestsTotal", resultRow.getString("numberTestsTotal"));
		
        		        // Write the result to the current row.
        		        context.writeRow();
                		// There is only one row issued for the DeployStatus.
		                return;
                	}
		        }
	        }

	        // Clear the results for the next operation.
	        results.clear();
	        
		} while(!PlatformUtils.isNullOrEmpty(inputs.get("id")));
    }

    private String readZipFile() throws Exception {
	    // The path comes from the context settings, not from the inputs record checked in execute.
	    File sfFile = new File(context.getSetting("FullPath"));
	    String inputString = "";
	    // Anything other than an existing regular file, such as a directory, raises the not-found
	    // error that names the absolute path.
	    if(sfFile.exists() && sfFile.isFile()) {
		    FileInputStream fis = new FileInputStream(sfFile);
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
		    int byteData = -1;
	
		    // Copies the file one byte at a time into memory, so the whole package is held before
		    // encoding.
		    while((byteData=fis.read()) != -1) {
			    baos.write(byteData);
		    }
			
		    fis.close();
		    baos.close();
	
		    // The Base64 text is embedded directly inside the ZipFile element of the deploy
		    // request.
		    inputString = PlatformUtils.toBase64(baos.toByteArray());
	    } else {
		    throw Messages.createException("", "Cannot find the zip file to deploy. Looking for " + sfFile.getAbsolutePath(), new Object[0]);
	    }
		
	    return inputString;
	}

    /**
     * Called by context.execute for each parsed response row; the object must be a ResultRowHolder
     * or the cast fails.
     */
    public void onRow(DatabaseObject m) throws ApiException {

        ResultRow result = ((ResultRowHolder) m)
                .getResultRow();
        results.add(result);
    }
    
	/**
	 * No description is supplied.
	 */
	public String getDescription() {

		return null;
	}
}
