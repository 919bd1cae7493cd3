package AlmeVio;

/**
 * A parameter of a stored procedure, from the rsb:info of its script: an input or an output
 * with its type, whether it is required, its default and description. An entry with no name
 * stands for the procedure itself, so that a procedure without parameters is listed too.
 */
public class ProcedureParameter {
    public final String procedure;
    public final String name;
    /** "input" or "output"; "procedure" for the entry of the procedure itself. */
    public final String kind;
    public final String type;
    public final boolean required;
    public final String defaultValue;
    public final String description;
    /** The position among the procedure's parameters, from 1. */
    public final int position;

    public ProcedureParameter(String procedure, String name, String kind, String type, boolean required, String defaultValue,
            String description, int position) {
        this.procedure = procedure;
        this.name = name;
        this.kind = kind;
        this.type = type;
        this.required = required;
        this.defaultValue = defaultValue;
        this.description = description;
        this.position = position;
    }
}
