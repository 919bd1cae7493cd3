package AlmeVio;

/**
 * The MetadataDeployDetails procedure: asks for the status of a deploy (JobId) with its details.
 * DeployMetadataCommand, in its buffered mode, commits one row per component failure or success,
 * each with the test summary; those rows are this operation's rows.
 */
public class DeployDetailsOperation implements SchemaCreator2 {
    public void execute(RequestContext context) throws ApiException {
        String jobId = context.getValue("JobId");
        if (PlatformUtils.isNullOrEmpty(jobId)) {
            throw new ValidationException("The attribute JobId is required by MetadataDeployDetails.");
        }
        DatabaseObject inputs = context.createRow();
        PlatformUtils.copyValues(context.getCurrentRow(), inputs, false);
        SessionHelper.populateProperties(context, inputs);
        inputs.putValue("deployDetails", "true");
        inputs.putValue("query", "<checkDeployStatus xmlns=\"http://soap.sforce.com/2006/04/metadata\"><asyncProcessId>"
                + PlatformUtils.escapeXml(jobId) + "</asyncProcessId><includeDetails>true</includeDetails></checkDeployStatus>");
        context.run(new DeployMetadataCommand(), inputs);
    }
}
