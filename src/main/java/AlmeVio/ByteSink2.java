/*
 * Declares a sink that takes a slice of a byte array, given by offset and length.
 */
package AlmeVio;

interface ByteSink2 {
    void write2(byte[] bytes, int offset, int length);
}
