package AlmeVio;

/**
 * A record element open while SoapResultHandler reads a query answer: its element name, the
 * object type it holds, and whether it is an aggregate result (plain column names).
 */
public class RecordFrame {
  public String name;
  public String type;
  public boolean aggregate;
}
