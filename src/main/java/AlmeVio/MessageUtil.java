package AlmeVio;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Formats message templates in the language of the default locale and builds exceptions from them.
 */
public class MessageUtil {
    public static final String LANGUAGE_JAPANESE = "ja";

    public static String format(Translator translator, String template, Object... args) {
        String text = translator.translate(Locale.getDefault().getLanguage(), template);
        return args == null || args.length == 0 ? text : MessageFormat.format(text.replace("'", "''"), args);
    }

    public static ApiException createException(Translator translator, String code, String template, Object... args) {
        return new ApiException(code, format(translator, template, args));
    }
}
