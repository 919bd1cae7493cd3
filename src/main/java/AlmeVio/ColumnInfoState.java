/*
 * Holds the descriptive state of one column: a kind, nullability, timestamp and precision as plain
 * values, and ten text properties each kept in its own StringHolder. The holders are created once
 * per instance and never replaced. reset clears them in place, so an instance can be reused, and
 * copyFrom moves values in from another instance field by field.
 */
package AlmeVio;

public class ColumnInfoState implements Cloneable {

  private int kind;
  private StringHolder title = new StringHolder();
  private boolean nullable;
  private StringHolder description = new StringHolder();
  private StringHolder format = new StringHolder();
  private StringHolder source = new StringHolder();
  private StringHolder unit = new StringHolder();
  private StringHolder label = new StringHolder();
  private StringHolder comment = new StringHolder();
  private StringHolder defaultValue = new StringHolder();
  private StringHolder category = new StringHolder();
  private StringHolder group = new StringHolder();
  private long timestamp;
  private int precision;

  public ColumnInfoState() {
    // The numeric and boolean fields already hold their defaults here; reset still clears the new
    // holders, giving the same state a later reset call produces.
    reset();
  }

  public void reset() {
    kind = 0;
    nullable = false;
    timestamp = 0;
    precision = 0;
    // Holders are cleared rather than reallocated, so they stay the same objects for the life of
    // the instance.
    title.clear();
    description.clear();
    format.clear();
    source.clear();
    unit.clear();
    label.clear();
    comment.clear();
    defaultValue.clear();
    category.clear();
    group.clear();
  }

  public int getKind() {
    return kind;
  }

  public void setKind(int kind)
  {
    this.kind = kind;
  }

  public String getTitle() {
    return title.get();
  }

  public void setTitle(String title) {
    this.title.set(title);
  }

  public boolean isNullable() {
    return nullable;
  }

  public void setNullable(boolean nullable)
  {
    this.nullable = nullable;
  }

  public String getDescription() {
    return description.get();
  }

  public void setDescription(String description) {
    this.description.set(description);
  }

  public String getFormat() {
    return format.get();
  }

  public void setFormat(String desc) {
    this.format.set(desc);
  }

  public String getSource() {
    return source.get();
  }

  public void setSource(String type) {
    source.set(type);
  }
  
  public String getUnit() {
    return unit.get();
  }

  public void setUnit(String unit) {
    this.unit.set(unit);
  }
  
  public String getLabel() {
    return label.get();
  }
  
  public void setLabel(String label) {
    this.label.set(label);
  }

  public String getComment() {
    return comment.get();
  }

  public void setComment(String comment) {
    this.comment.set(comment);
  }

  public String getDefaultValue() {
    return defaultValue.get();
  }

  public void setDefaultValue(String defValue) {
    defaultValue.set(defValue);
  }

  public String getCategory() {
    return category.get();
  }

  public void setCategory(String categories) {
    category.set(categories);
  }

  public String getGroup() {
    return group.get();
  }

  public void setGroup(String taskGroup) {
    group.set(taskGroup);
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long ts) {
    timestamp = ts;
  }  
  
  public int getPrecision() {
    return precision;
  }

  public void setPrecision(int precision) {
    this.precision = precision;
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    // Object.clone copies field references, so the clone shares every StringHolder with this
    // instance and a text setter on either changes what both return; use copyFrom on a new
    // instance to get independent values.
    return super.clone();
  }

  /**
   * Copies through the getters and setters, so each holder here receives the source's text while
   * keeping its own holder object; the source must not be null.
   */
  public void copyFrom(ColumnInfoState columnInfo) {
    setKind(columnInfo.getKind());
    setTitle(columnInfo.getTitle());
    setNullable(columnInfo.isNullable());
    setDescription(columnInfo.getDescription());
    setFormat(columnInfo.getFormat());
    setSource(columnInfo.getSource());
    setUnit(columnInfo.getUnit());
    setLabel(columnInfo.getLabel());
    setComment(columnInfo.getComment());
    setDefaultValue(columnInfo.getDefaultValue());
    setCategory(columnInfo.getCategory());
    setGroup(columnInfo.getGroup());
    setTimestamp(columnInfo.getTimestamp());
    setPrecision(columnInfo.getPrecision());
  }
}
