package AlmeVio;

/**
 * The ids of a status row: the replicated table, and the row id that joins it with its source
 * and destination.
 */
class ReplicateIds {
    static String getReplicateId(SyncContext job) {
        return job.table;
    }

    static String combineId(String replicateId, String source, String destination) {
        return replicateId + "|" + source + "|" + destination;
    }
}
