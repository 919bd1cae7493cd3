package AlmeVio;

/**
 * A cipher that works through its input in blocks: process writes what it could handle to the
 * output and returns its length, transform returns the processed bytes.
 */
public interface CipherEngine {
  boolean isDone();

  boolean isFlushed();

  int getBlockSize();

  int getOutputSize();

  int process(byte[] source, int offset, int length, byte[] destination, int targetOffset) throws Exception;

  byte[] transform(byte[] source, int offset, int length) throws Exception;
}
