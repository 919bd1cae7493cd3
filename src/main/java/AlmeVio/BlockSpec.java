package AlmeVio;

/**
 * A SizeRange under the name CipherSpec2 uses.
 */
public class BlockSpec extends SizeRange {
  public BlockSpec(int min, int max, int skip) {
    super(min, max, skip);
  }
}
