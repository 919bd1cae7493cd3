package AlmeVio;

/**
 * What the state store keeps of a running download worker, so a later request can stop it.
 */
public class WorkerState {
    public BulkBatch worker;
}
