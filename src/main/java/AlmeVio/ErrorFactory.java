package AlmeVio;

/**
 * Builds the exception for an error code and a message template, translated by Messages.
 */
public class ErrorFactory {
    public static ApiException create(String code, String template, Object... args) {
        return Messages.createException(code, template, args);
    }

    /**
     * The message of a template with its values filled in, translated as Messages does.
     */
    public static String format(String template, Object... args) {
        return MessageUtil.format(Messages.INSTANCE, template, args);
    }

    public static ApiException createException(String code, String template, Object... args) {
        return create(code, template, args);
    }
}
