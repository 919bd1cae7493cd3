package AlmeVio;

/**
 * A value written as one DER element whose tag is its type code.
 */
abstract class BaseValue {
  protected int typeCode;

  public abstract void encode(ByteWriter writer) throws DecodeException;
}
