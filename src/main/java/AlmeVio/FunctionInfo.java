package AlmeVio;

/**
 * A script formatter or SQL function described by an rsb:info text. Each one overrides one of the
 * descriptor getters and one of the evaluation methods, under the name its base uses. An
 * evaluation call the function does not override goes down the chain evaluate, apply, format,
 * formatValue, format(String[], String[]), evaluate(String[]), execute; on the way from the
 * formatter form to the function form the attribute value becomes the first argument, unless it
 * is null (no such attribute).
 */
public interface FunctionInfo {
    default String getInfo() {
        return null;
    }

    default String getInfoXml() {
        return null;
    }

    default String getHelpText() {
        return null;
    }

    default String getHelpXml() {
        return null;
    }

    default String getDescription() {
        return null;
    }

    default String evaluate(String value, String[] params) throws Exception {
        return apply(value, params);
    }

    default String apply(String value, String[] params) throws Exception {
        return format(value, params);
    }

    default String format(String value, String[] params) throws Exception {
        return formatValue(value, params);
    }

    default String formatValue(String value, String[] params) throws Exception {
        return format(value == null ? new String[0] : new String[] { value }, params);
    }

    default String format(String[] values, String[] params) throws Exception {
        String[] args = new String[values.length + params.length];
        System.arraycopy(values, 0, args, 0, values.length);
        System.arraycopy(params, 0, args, values.length, params.length);
        return evaluate(args);
    }

    default String evaluate(String[] args) throws Exception {
        return execute(args);
    }

    default String execute(String[] args) throws Exception {
        throw new ApiException(PlatformUtils.getFormatterName(this), "The formatter needs an attribute value to format.");
    }
}
