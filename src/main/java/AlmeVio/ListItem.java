package AlmeVio;

import java.util.Vector;

/**
 * An item of a list: its fields, each a name and value, or raw XML sent as it is. The field
 * getters and setters work on the field selected last (a new field is selected).
 */
public class ListItem {
    private final Vector<String[]> fields = new Vector<String[]>();
    private int selected = -1;

    public void addField() {
        fields.add(new String[] {"", "", ""});
        selected = fields.size() - 1;
    }

    public int fieldCount() {
        return fields.size();
    }

    public void selectField(int index) {
        selected = index;
    }

    public String fieldName() {
        return fields.get(selected)[0];
    }

    public void setFieldName(String name) {
        fields.get(selected)[0] = name;
    }

    public String fieldValue() {
        return fields.get(selected)[1];
    }

    public void setFieldValue(String value) {
        fields.get(selected)[1] = value;
    }

    public String rawXml() {
        return fields.get(selected)[2];
    }

    public void setRawXml(String xml) {
        fields.get(selected)[2] = xml;
    }
}
