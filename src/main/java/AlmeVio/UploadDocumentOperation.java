/*
 * Uploads a document either singly or as a batch. With more than one folder ID or any folder path,
 * it enters query mode: a BatchUploadRequest sends rows back to handleResponse, which posts the
 * batch content once and collects the returned IDs, and then one output row is emitted per ID.
 * Otherwise the body comes from base64data and name, or from the file at fullpath. It is then
 * either inserted at once through AddRowOperation or emitted as fields for a later batch upload.
 */
package AlmeVio;

import java.io.File;

public class UploadDocumentOperation extends OperationBase implements DataOperation, ResponseHandler {
	
	/**
	 * Chooses which branch handleResponse takes; it is set before the batch request runs.
	 */
	private boolean queryMode = false;
	/**
	 * Makes sure the batch content is posted only for the first row that arrives.
	 */
	private boolean batchSent = false;
	private String idList = "";

	@Override
	public void execute(InputRecord operation) throws ConnectorException {
		initialize(operation);
        
		if(connection instanceof ConnectionContext){
			ConnectionContext context = (ConnectionContext) connection;
			context.applyConstraint(operation.get("ConstraintType"), "UploadDocument");
		}		
		String name;
		String path;
		String data;
		
		//get or derive base64data and FileName
		if(operation.valueCount("folderid")>1 || 
		                                       operation.valueCount("folderpath")>0) {
		  queryMode=true;
		  ((Executor) operation).run(new BatchUploadRequest(), operation.getParams(), this);
		  setMultiField(operation,idList,"id");
		} else {
		  //uploading the file from the base64 data and file name or from the
		  //  local full path.
		  if(ConnectorUtils.isEmpty(operation.get("base64data"))||
			 ConnectorUtils.isEmpty(operation.get("name"))) {
			if(ConnectorUtils.isEmpty(operation.get("fullpath"))) 
			  throw new BatchException("You must specify either the Base64Data and the FileName or the FullPath to the file."); 
			else {
			  //nice we got a full path, read it from there.
			  path = operation.get("fullpath");		  
			  if(!new File(path).exists()) 
				throw new BatchException("Could not locate the file specified in the FullPath.");
			  else {
			    if (ConnectorUtils.isEmpty(operation.get("name"))) {
			      // The name falls back to the text after the last backslash, e.g. "C:\docs\a.txt"
			      // gives "a.txt"; a path with no backslash is used whole.
			      name = path.substring(path.lastIndexOf('\\')+1, path.length());	
			    } else {
				  name = operation.get("name");
			    }
			  }
			}
			data = ConnectorUtils.toBase64(
				     ConnectorUtils.readFile(operation, path)
			       );
		  } else {
		    data = operation.get("base64data");
		    name = operation.get("name");
		  }
		  String contentType = AttachmentBatchUploader.getMimeType(name);
		  // When isBatchUpload is missing or false, the row is inserted now; otherwise its fields
		  // are emitted for a later batch.
		  if (ConnectorUtils.isEmpty(operation.get("isBatchUpload")) || !ConnectorUtils.parseBoolean(operation.get("isBatchUpload"), true)) {
			  requestParams.put("timeout","0");
			  requestParams.put("objectname","Document");
			  requestParams.put("new:folderid",operation.get("folderid"));
			  requestParams.put("datatype:folderid","String");
			  requestParams.put("new:name",name);
			  requestParams.put("datatype:name","String");
			  requestParams.put("new:body", data);
			  requestParams.put("datatype:body","String");
			  requestParams.put("new:contenttype", contentType);
			  requestParams.put("datatype:contenttype","String");
			  ((Executor) operation).run(new AddRowOperation(), requestParams, this);
			  //set the operation id
			  operation.setOutput("id", ((ResultRow) results.elementAt(0)).get("id"));
			  operation.emitRow();
			  // The id came from the first row collected by handleResponse; clearing results means
			  // the next call starts empty.
			  results.clear();	
		  } else {
			  operation.setOutput("folderid", operation.get("folderid"));
			  operation.setOutput("name", name);
			  operation.setOutput("body", data);
			  operation.setOutput("contenttype", contentType);
			  operation.emitRow();
		  }
		}

	}

	
	private void setMultiField(InputRecord operation, String idList,
            String multiFieldName) throws ConnectorException {

		// idList holds each id followed by a comma, e.g. "5,7,"; nothing is emitted when it is
		// empty.
		if(!ConnectorUtils.isEmpty(idList)) {
			String[] ids = ConnectorUtils.split(idList, ",");
			for(String id : ids) {
				operation.setOutput(multiFieldName, id);
				operation.emitRow();
			}
		}
	}

	@Override
	public void handleResponse(OutputRow row) throws ConnectorException {
		if(!queryMode) {
		  ResultRow result = ((ResultRowHolder) row).getResultRow();
		  results.add(result);		
		} else  {
          if(!batchSent) {
            batchSent = true;
            requestParams.put("timeout","0");
            requestParams.put("objectname","Document");
            requestParams.put("XMLBatchContent", row.get("XMLBatchContent"));
            ((Executor) currentRecord).run(new AddRowOperation(), requestParams, this);
          }
          // Every row that reaches query mode adds its id, including the first row, which also
          // triggers the post.
          idList += row.get("id") + ",";
        }		
	}

	@Override
	public String getStatus() {
		return null;
	}
	}
