package AlmeVio;

/**
 * An element with a context tag that may be left out.
 */
class OptionalBlock extends ElementCodec {
  public void setTag(int tag) {
    this.tag = tag;
  }

  public void setPresent(boolean present) {
    this.present = present;
  }

  public boolean isPresent() {
    return present;
  }
}
