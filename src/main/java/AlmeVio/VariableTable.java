package AlmeVio;

import java.util.Hashtable;

/**
 * System variables by name, kept under their names in lower case, as variable names match without
 * regard to case.
 */
class VariableTable extends Hashtable<String, Object> {
    /**
     * The value of the variable, or null where there is none.
     */
    public Object getVariable(String name) {
        return get(name.toLowerCase());
    }
}
