/*
 * Uploads file attachments, choosing between a batch path and a single-file path from how many
 * objectid, folderpath and fullpath values the request has. The batch path dispatches
 * AttachmentBatchUploader with this object as receiver. With idPhase set, onRow starts one add-row
 * batch from the first row's XML and collects every row's id, which execute then emits one per
 * row. The single path reads the file from Base64Data and FileName or from FullPath. It then emits
 * the file as a row, uploads it in LightningMode, or adds an Attachment record and emits the new
 * id.
 */
package AlmeVio;

import java.io.File;

public class UploadAttachmentCommand extends SalesforceOperations implements ReportAction, SchemaCreator2 {
	private boolean idPhase = false;
	private boolean batchStarted = false;
	private String collectedIds = "";
	
	@Override
	public void execute(RequestContext context) throws ApiException {

		initialize(context);
		
		if (connection instanceof ConnectionConfig) {
			((ConnectionConfig)connection).setOperationContext(context.getParameter("ConstraintType"), "UploadAttachment");
		}
		
		// if there is a content id or a folder path then run the loop as needed for the metadata.
		//However if there is only 1 objectid given in the query string, then go on the single-row upload path.
		if (context.getValueCount("objectid") > 1 || context.getValueCount("folderpath") > 0 || context.getValueCount("fullpath") > 1) {
			// Must be set before dispatching, since it switches onRow from storing results to
			// collecting ids.
			idPhase = true;
			((Executor)context).dispatch(new AttachmentBatchUploader(), context.getCurrentRow(), this);
			if (!ConnectorUtils.isNullOrEmpty(collectedIds)) { 
				String[] objectIds = ConnectorUtils.tokenize(collectedIds, ",");
				for (String objectId : objectIds) {
					//Output the IDs collected from the batch upload
					context.setOutput("id", objectId);
					context.emitRow();		
				}	
			}
		} else {
			String fileBase64;
			String fileName;
			boolean lightningMode = ConnectorUtils.parseBoolean(context.getParameter("LightningMode"), false);
			
			if ((ConnectorUtils.isNullOrEmpty(context.getParameter("base64data"))) || (ConnectorUtils.isNullOrEmpty(context.getParameter("filename")))) {
				if (!ConnectorUtils.isNullOrEmpty(context.getParameter("fullpath"))) {
					String fileFullPath = context.getParameter("fullpath");
					File theFile = new File(fileFullPath);
					if (theFile.exists()) {
						 if (ConnectorUtils.isNullOrEmpty(context.getParameter("filename"))) {
						 	// The name is the text after the last backslash: "C:\docs\a.pdf" gives
						 	// "a.pdf"; with no backslash, lastIndexOf gives -1 and the whole path
						 	// is kept.
						 	fileName = fileFullPath.substring(fileFullPath.lastIndexOf('\\') + 1, fileFullPath.length());	
						 } else {
						 	fileName = context.getParameter("filename");
						 }
						 byte[] fileBytes = ConnectorUtils.readFile(context, fileFullPath);
						 fileBase64 = ConnectorUtils.encodeBase64(fileBytes);
					} else {
						throw new BatchException("Could not locate the file specified in the FullPath.");
					}
				} else {
					throw new BatchException("You must specify either the Base64Data and the FileName or the FullPath to the file.");
				}
			} else {
				// LightningMode needs FullPath, so Base64Data with FileName is rejected in that
				// mode.
				if (lightningMode) {
					throw new BatchException("When 'LightningMode' is set to true, you must specify the 'FullPath' instead of 'Base64Data' and the 'FileName'.'");
				} else {
					fileBase64 = context.getParameter("base64data");
					fileName = context.getParameter("filename");	
				}
			}

			String mimeType =  AttachmentBatchUploader.getMimeType(fileName);
			
			// With isBatchUpload set to "true" in any case, the file is emitted as a row with its
			// content type and nothing is uploaded.
			if (!ConnectorUtils.isNullOrEmpty(context.getParameter("isBatchUpload")) && ConnectorUtils.equalsIgnoreCase(context.getParameter("isBatchUpload"), "true")) {		
				context.setOutput("objectid", context.getParameter("objectid"));
				context.setOutput("filename", fileName);
				context.setOutput("body", fileBase64);
				context.setOutput("contenttype", mimeType);
				context.emitRow();
			} else {
				if (lightningMode) {					
					requestParams.setValue("fileContent", fileBase64);
					context.run(new LightningUploadOperation(), requestParams);
				} else {
					//Else generate an XML batch
					requestParams.setValue("objectname", "Attachment");
					requestParams.setValue("new:parentid", context.getParameter("objectid"));
					requestParams.setValue("datatype:parentid", "String");
					requestParams.setValue("new:name", fileName);
					requestParams.setValue("datatype:name", "String");
					requestParams.setValue("new:body", fileBase64);
					requestParams.setValue("datatype:body", "String");
					requestParams.setValue("new:contenttype", mimeType);
					requestParams.setValue("datatype:contenttype", "String");
	
					((Executor)context).dispatch(new AddRowOperation(), requestParams, this);
					// idPhase is false on this path, so onRow has put the add-row response in
					// results; the id of its first row is output.
					context.setOutput("id", ((ResultRow)this.results.elementAt(0)).getField("id"));
					context.emitRow();
					this.results.clear();
				}	
			}
		}
	}
	
	@Override
	public void onRow(DatabaseObject currentInput) throws ApiException {
		if (!idPhase) {
			ResultRowHolder response = currentInput;

			ResultRow tempRow = response.getResultRow();
			
			this.results.add(tempRow);
		} else {
			// Only the first row dispatches the batch; rows coming back from that nested dispatch
			// also arrive here with idPhase set, and batchStarted keeps them from dispatching
			// again.
			if (!batchStarted) {
				batchStarted = true;
				requestParams.setValue("timeout", "0");
				requestParams.setValue("objectname", "Attachment");
				requestParams.setValue("XMLBatchContent", currentInput.getValue("XMLBatchContent"));
				((Executor)context).dispatch(new AddRowOperation(), requestParams, this);
			}
			// Ids build up with a trailing comma, as in "a1,a2,", and execute tokenizes them on
			// commas afterwards.
			collectedIds += currentInput.getValue("id") + ",";
		}
	}
	
	@Override
	public String getDescription() {
		return null;
	}	
	
}
