package AlmeVio;

/**
 * The latest layout of the status table, ReplicationStatusTable's.
 */
class StatusTableHandlerV4 extends ReplicationStatusTable {
}
