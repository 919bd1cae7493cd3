package AlmeVio;

/**
 * The upsert call (salesforceUpsertRow): records matched on the field "externalidcolumn" names
 * are updated, the others created; each result row also tells "created".
 */
public class UpsertRowOperation extends AddRowOperation {

    protected String getAction() {
        return ACTION_UPSERT;
    }

    protected String getRequiredInput() {
        return "externalidcolumn";
    }
}
