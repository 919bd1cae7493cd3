package AlmeVio;

/**
 * Version 2 of the status table, read as the first layout.
 */
class StatusTableHandlerV2 extends StatusTableHandlerV1 {
}
