package AlmeVio;

/**
 * A column type as DDL writes it: its name and its arguments, such as DECIMAL(10,2).
 */
public class TypeInfo {
    private final String typeName;
    private final String[] args;

    public TypeInfo(String typeName, String[] args) {
        this.typeName = typeName;
        this.args = args;
    }

    public String getTypeName() {
        return typeName;
    }

    public String[] getArgs() {
        return args;
    }
}
