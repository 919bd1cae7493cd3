/*
 * Tracks a transfer's total and marked byte counts, both starting at zero, plus a chunk count.
 */
package AlmeVio;

class TransferState {
    long totalBytes     = 0;
    long markedBytes    = 0;

    int chunkCount;
}
