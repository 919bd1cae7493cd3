package AlmeVio;

/**
 * GetDeletedOperation under the name GetDeleted runs it by.
 */
public class DeletedRecordHandler extends GetDeletedOperation {
}
