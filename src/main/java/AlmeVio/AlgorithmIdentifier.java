package AlmeVio;

/**
 * X.509 AlgorithmIdentifier: SEQUENCE { OBJECT IDENTIFIER algorithm, parameters OPTIONAL }.
 */
class AlgorithmIdentifier extends DerObject {
  DerSequence algorithm = new DerSequence();
  DerSequence parameters = new DerSequence();

  AlgorithmIdentifier() {
    tag = 0x30;
  }

  @Override
  protected int decodeContent(byte[] buf, int pos) {
    int n = algorithm.decode(buf, pos);
    parameters.present = false;
    if (n < end)
      parameters.decode(buf, n);
    return finish(buf, end);
  }

  @Override
  public void encode(DerOutputStream os) {
    DerOutputStream inner = new DerOutputStream();
    algorithm.encode(inner);
    if (parameters.present)
      parameters.encode(inner);
    inner.wrap(tag);
    os.write(inner.toByteArray());
  }
}
