package AlmeVio;

/**
 * Rebuilds, as XML text, the part of an answer below one element: append takes each value with
 * its path relative to that element ("Address/City") and writes the elements it opens.
 */
public class XmlValueBuilder {
  private final StringBuilder xml = new StringBuilder();
  private String[] open = new String[0];
  private boolean nested;

  /** Nested: the element the paths start with is written too. */
  public void setNested(boolean nested) {
    this.nested = nested;
  }

  public void reset() {
    xml.setLength(0);
    open = new String[0];
  }

  public void append(String path, String value) {
    String[] parts = path.split("/");
    int from = nested ? 0 : 1, same = 0;
    String[] want = java.util.Arrays.copyOfRange(parts, Math.min(from, parts.length), parts.length);
    while (same < open.length && same < want.length - 1 && open[same].equals(want[same])) {
      same++;
    }
    close(same);
    for (int i = same; i < want.length - 1; i++) {
      xml.append('<').append(want[i]).append('>');
    }
    open = java.util.Arrays.copyOf(want, Math.max(0, want.length - 1));
    if (want.length > 0) {
      String leaf = want[want.length - 1];
      xml.append('<').append(leaf).append('>').append(PlatformUtils.escapeXml(value)).append("</").append(leaf).append('>');
    }
  }

  private void close(int keep) {
    for (int i = open.length - 1; i >= keep; i--) {
      xml.append("</").append(open[i]).append('>');
    }
  }

  public String toString() {
    StringBuilder b = new StringBuilder(xml);
    for (int i = open.length - 1; i >= 0; i--) {
      b.append("</").append(open[i]).append('>');
    }
    return b.toString();
  }
}
