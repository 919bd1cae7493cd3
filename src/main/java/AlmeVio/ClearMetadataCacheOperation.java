package AlmeVio;

/**
 * coreClearMetadataCache (SYS_CLEARMETADATACACHE): forgets the describe answers kept for the
 * connection. CacheType All (the default), Tables or Views drop the table list, All or
 * TableColumns the columns; Name limits it to one table. Procedures come from the built-in
 * scripts and are not cached, so Procedures and ProcedureParameters have nothing to clear.
 */
public class ClearMetadataCacheOperation implements SchemaCreator2 {
    public void execute(RequestContext context) throws ApiException {
        ConnectionInfo info = (ConnectionInfo) context.getObject("connection");
        String type = PlatformUtils.isNullOrEmpty(context.getValue("CacheType")) ? "All" : context.getValue("CacheType");
        String name = PlatformUtils.isNullOrEmpty(context.getValue("Name")) ? null : context.getValue("Name");
        if (info == null) {
            return;
        }
        if (type.equalsIgnoreCase("All") || type.equalsIgnoreCase("Tables") || type.equalsIgnoreCase("Views")) {
            info.getMetadataCache("Tables").remove(name);
        }
        if (type.equalsIgnoreCase("All") || type.equalsIgnoreCase("TableColumns")) {
            info.getMetadataCache("TableColumns").remove(name);
        }
    }
}
