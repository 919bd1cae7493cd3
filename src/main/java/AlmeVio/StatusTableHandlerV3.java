package AlmeVio;

/**
 * Version 3 of the status table, read as the first layout.
 */
class StatusTableHandlerV3 extends StatusTableHandlerV1 {
}
