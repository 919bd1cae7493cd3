package AlmeVio;

import java.util.ArrayList;

/**
 * ALTER TABLE (Sys_Tables MERGE) through the Metadata API: as the statement's target says, the
 * added columns become custom fields of the object as CreateTableOperation makes them, or the
 * dropped ones (named as created, with the __c suffix added when missing) are deleted.
 */
public class AlterTableOperation extends CreateTableOperation {
    public void execute(RequestContext context) throws ApiException {
        initialize(context);
        String object = query.getTarget().getTableName();
        // An object the org holds keeps its name (Account); another is the custom object CREATE TABLE made
        object = ColumnAttributes.getTableInfo(context, object) != null ? object : customName(object);
        if (fieldInfoReader.getAlterTableTarget() == AlterTableTarget.ADD) {
            addFields(object, fieldInfoReader.getAlterTableFields());
        } else {
            ArrayList<String> dropped = new ArrayList<String>();
            for (Object column : query.getTarget().getColumns()) {
                String name = ((ColumnRef) column).getName();
                dropped.add(object + "." + (name.toLowerCase().endsWith("__c") ? name : name.toLowerCase() + "__c"));
            }
            deleteMetadata("CustomField", dropped);
        }
        commitTable(object);
    }
}
