package AlmeVio;

/**
 * Handler that receives written bytes and named chunks.
 */
public interface ChunkHandler
{
  /**
   * Writes the bytes.
   * @param b the bytes to write
   */
  void writeBytes(byte[] b);

  /**
   * Writes the bytes unchanged.
   * @param b the bytes to write 
   */
  void writeRaw(byte[] b);

  /**
   * Writes a named chunk.
   * @param bytePosition the position that this chunk occurred in
   * @param name the name of the chunk
   */
  void writeNamed(int bytePosition, String name);
}
