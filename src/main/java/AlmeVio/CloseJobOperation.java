package AlmeVio;

/**
 * salesforceCloseJob: sets the state of a Bulk API job (input id) to Closed, so no batch can be
 * added, and returns its jobInfo.
 */
public class CloseJobOperation extends AbortJobOperation {
    String getState() {
        return "Closed";
    }
}
