package AlmeVio;

import java.util.Collections;

/**
 * DROP TABLE (Sys_Tables DELETE) through the Metadata API: deletes the custom object.
 */
public class DropTableOperation extends CreateTableOperation {
    public void execute(RequestContext context) throws ApiException {
        initialize(context);
        String object = customName(query.getTarget().getTableName());
        deleteMetadata("CustomObject", Collections.singletonList(object));
        commitTable(object);
    }
}
