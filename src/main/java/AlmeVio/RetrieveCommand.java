/*
 * Runs a metadata retrieve over SOAP and saves the zip it returns. execute first sends a retrieve
 * request built from the input: package names, the single-package flag, specific files and the
 * types read from a manifest. Once a row returns an id, it sends checkRetrieveStatus polls with
 * that id, waiting 1, 2, 4 and more seconds between them. Each request goes through
 * DeployMetadataCommand with this object as the row receiver, so onRow fills results. A succeeded
 * status writes the decoded zip to disk and emits one row; a failed status throws.
 */
package AlmeVio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Vector;

public class RetrieveCommand implements ReportAction, ContentHandler, SchemaCreator2 {

    /**
     * Rows from the current request, filled by onRow and cleared after each pass.
     */
    private Vector results = new Vector();

    /**
     * Receives one "members=...;name=..." string per types element while a manifest is parsed.
     */
    private ArrayList<String> manifestTypes;
    private StringBuilder typeBuffer;
			
	private static final String SUCCEEDED_STATUS = "succeeded";
	private static final String FAILED_STATUS = "failed";
	
	@Override
	public void execute(RequestContext context) throws ApiException {
		DatabaseObject currentInput = context.getInput();
		ConnectionConfig connection = (ConnectionConfig) context.getObject("connection");
		
		ConnectorUtils.copyValues(context.getCurrentRow(), currentInput, false);
		SessionHelper.populateProperties(context, currentInput);
		
		// Doubles after each wait: 1000, 2000, 4000 ms and so on.
		int retryGap = 1000; //wait at least 1 seconds on the first retry
		do {
			// No id yet means the first pass, which builds the retrieve request; otherwise the
			// pass polls for the status of that id.
			if (ConnectorUtils.isNullOrEmpty(currentInput.getValue("id"))) {
				// Construct SOAP request to retrieve manifest-related files
				StringBuilder query = new StringBuilder();
				query.append("<retrieve xmlns=\"http://soap.sforce.com/2006/04/metadata\">");
				query.append("<retrieveRequest>");
				query.append("<apiVersion>").append(connection.getString("apiversion")).append("</apiVersion>");
				if (!ConnectorUtils.isNullOrEmpty(currentInput.getValue("packageNames"))) {
					query.append("<packageNames>").append(currentInput.getValue("packageNames")).append("</packageNames>");
				}
				query.append("<singlePackage>").append(SalesforceOperations.toBoolString(currentInput, "SinglePackage", false)).append("</singlePackage>");
				// SpecificFiles is only accepted with PackageNames empty and SinglePackage true;
				// this check runs after those two elements are already in the buffer, but throwing
				// discards the buffer.
				if (!ConnectorUtils.isNullOrEmpty(currentInput.getValue("specificFiles")) && (!ConnectorUtils.isNullOrEmpty(currentInput.getValue("packageNames")) || !ConnectorUtils.parseBoolean(currentInput.getValue("SinglePackage"), false))) {
					throw Messages.createException("", "When setting 'SpecificFiles' parameter, 'PackageNames' must be set to null and 'SinglePackage' must be set to true.");
				}
				for (String file : ConnectorUtils.split(currentInput.getValue("specificFiles"), true, ",")) {
					query.append("<specificFiles>").append(file).append("</specificFiles>");
				}
				// The unpackaged types come from the manifest file, or from a CustomObject
				// wildcard when ManifestLocation is empty.
				query.append(buildUnpackagedXml(resolveManifestTypes(currentInput.getValue("ManifestLocation")), connection.getString("apiversion")));
				query.append("</retrieveRequest>");
				query.append("</retrieve>");
				currentInput.setValue("query", query.toString());
				// Each call pairs its query with the path of its own response result element.
				currentInput.setValue("repeatelementpath", "/Envelope/Body/retrieveResponse/result");
			} 
			else {
				currentInput.setValue("repeatelementpath", "/Envelope/Body/checkRetrieveStatusResponse/result");
				currentInput.setValue("query", "<checkRetrieveStatus xmlns=\"http://soap.sforce.com/2006/04/metadata\"><asyncProcessId>" + currentInput.getValue("id") + "</asyncProcessId><includeZip>true</includeZip></checkRetrieveStatus>");
			}		
			context.process(new DeployMetadataCommand(), currentInput, this);

			for (int i = 0; i < results.size(); i++) {
				ResultRow row = (ResultRow) results.elementAt(i);
				
				// Only rows with an id are handled; a row without a status, or with a status other
				// than succeeded or failed, falls through to the wait.
				if (!ConnectorUtils.isNullOrEmpty(row.getField("id"))) {
					if (!ConnectorUtils.isNullOrEmpty(row.getField("status"))) {
						if (ConnectorUtils.equalsIgnoreCase(row.getField("status"), SUCCEEDED_STATUS)) {
							FileOutputStream fos = null;
							File file = null;
							
							try {
								ByteArrayInputStream sbis = new ByteArrayInputStream(ConnectorUtils.decodeBase64(ConnectorUtils.getBytes(row.getField("zipFile"))));
								
								// With DownloadLocation "out", the zip goes to
								// "out/retrieveResults.zip"; without it, to the working directory.
								String downloadLocation = "retrieveResults.zip";
								
								if (!ConnectorUtils.isNullOrEmpty(context.getParameter("DownloadLocation"))) {
									downloadLocation = context.getParameter("DownloadLocation") + "/" + downloadLocation;
								}
																						
								file = new File(downloadLocation);
								fos = new FileOutputStream(file);
								
								byte[] buf = new byte[1024];
								int i2 = 0;
								// read returns -1 at the end of the array, which ends the 1 KB
								// copy loop.
								while ((i2 = sbis.read(buf)) > 0) {
								
									fos.write(buf, 0, i2);
								}
								
								sbis.close();
								fos.close();
								
								context.getInputRow().setActive(false);
								context.setOutput("Success", row.getField("status"));
								context.setOutput("FullPath", file.getAbsolutePath());
								context.emitRow();
							} catch (Exception e) {
								// Nothing to do
							}
							// Returns after a succeeded status even when writing throws; in that
							// case no row is emitted.
							return;
								
						}
						else if (ConnectorUtils.equalsIgnoreCase(row.getField("status"), FAILED_STATUS)) {
							throw Messages.createException("", "The retrieve " + row.getField("status") + ": " + row.getField("errorMessage"));
						}
					}
					
					try { 
						// Waits are skipped when the httptestfile parameter is set.
						if (ConnectorUtils.isNullOrEmpty(context.getParameter("httptestfile"))) {
							Thread.sleep(retryGap);
							retryGap *= 2;
						}
					} catch(Exception e2) {}
					
					// This id becomes the asyncProcessId of the next status poll and keeps the
					// loop running.
					currentInput.setValue("id", row.getField("id"));
				}
			}
	
			// Cleared so the next pass sees only the rows of its own request.
			results.clear();			
			
		} while(!ConnectorUtils.isNullOrEmpty(currentInput.getValue("id")));
	}

	/**
	 * Turns each "key=value;key=value" string into a types element whose children are named by the
	 * keys. For example, "members=*;name=CustomObject" gives a members element holding * and a
	 * name element holding CustomObject. The version element follows all the types.
	 */
	private String buildUnpackagedXml(String[] types, String versionNumber) {
		StringBuilder query = new StringBuilder();
		query.append("<unpackaged>");
		for (int j = 0; j < types.length; j++) {
			query.append("<types>");
			String[] keyValues = ConnectorUtils.split(types[j], ';');
			for (String keyValue : keyValues) {
				String[] vkp = ConnectorUtils.split(keyValue, '=');
				query.append("<").append(vkp[0]).append(">").append(vkp[1]).append("</").append(vkp[0]).append(">");
			}
			query.append("</types>");
		}
		query.append("<version>").append(versionNumber).append("</version>");
		query.append("</unpackaged>");
		
		return query.toString();
	} 

	private String[] resolveManifestTypes(String manifestPath) throws ApiException {
		if (ConnectorUtils.isNullOrEmpty(manifestPath)) {
			// Default when no manifest is given: every CustomObject.
			return new String[] { "members=*;name=CustomObject" };
		}
		else {
			File manifest = new File(manifestPath);
			if (!manifest.exists() || !manifest.isFile()) {
				throw Messages.createException("", "Should provide a valid retrieve manifest for unpackaged content. Looking for " + manifest.getAbsolutePath());
			}
			// A new list for each manifest, filled by the parser callbacks on this object.
			manifestTypes = new ArrayList<String>();
			XmlReader xmlReader = new XmlReader();
			xmlReader.setHandler(this);
			xmlReader.setValidate(false);
			xmlReader.setNamespaceAware(false);
			xmlReader.parseFile(manifestPath);
			return ConnectorUtils.toArray(manifestTypes);
		}
	}

	@Override
	public void onRow(DatabaseObject currentEntry) throws ApiException {
		ResultRowHolder currentEntryImpl = currentEntry;
		ResultRow tempRow = currentEntryImpl.getResultRow();
		results.add(tempRow);
	}
	
	@Override
	public String getDescription() {
		return null;
	}
	
	//Empty methods
	@Override
	public void onComment(String arg0) {}
	@Override
	public void onWhitespace(String arg0) {}
	@Override
	public void onParseError(int arg0, String arg1) {}
	@Override
	public void onDoctype(String arg0, String[] arg1) {}
	@Override
	public void onProcessingInstruction(String arg0) {}
	@Override
	public void onCdataStart(String arg0) {}
	@Override
	public void onCdataEnd(String arg0) {}
	@Override
	public void onPrefixStart(String arg0, String arg1) {}	
	@Override
	public void onPrefixEnd(String arg0, String arg1) {}	
	
	@Override
	public void startElement(String uri, String localName, String qName, boolean hasAtts) {
		// A types element starts a new buffer; members and name append their key, separated by ";"
		// from what came before, and characters then appends the text. For example, members
		// Account, members Contact and name CustomObject become
		// "members=Account;members=Contact;name=CustomObject".
		if (ConnectorUtils.equalsIgnoreCase(localName, "types")) {
			typeBuffer = new StringBuilder();
		}
		if (ConnectorUtils.equalsIgnoreCase(localName, "members")) {
			if (typeBuffer.length() > 0) {
				typeBuffer.append(";");
			}
			typeBuffer.append("members=");
		}
		if (ConnectorUtils.equalsIgnoreCase(localName, "name")) {
			if (typeBuffer.length() > 0) {
				typeBuffer.append(";");
			}
			typeBuffer.append("name=");
		}
	}

	@Override
	public void characters(char[] value) {
		// Text is trimmed, so whitespace between elements adds nothing.
		if (typeBuffer != null) typeBuffer.append(new String(value).trim());	
	}

	@Override
	public void endElement(String uri, String localName, String qName, boolean hasAtts) {
		if (ConnectorUtils.equalsIgnoreCase(localName, "types")) {
			manifestTypes.add(typeBuffer.toString());
		}
	}
}
