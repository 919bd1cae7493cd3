package AlmeVio;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The script formatters and SQL functions by name. Each one is kept under the name the title of
 * its rsb:info text gives ("[rss:attr | name(...)]" or "NAME(...)") and under the name of its
 * class (PlatformUtils.getFormatterName); names match without regard to case.
 */
public class FunctionRegistry {
    private static final Pattern TITLE = Pattern.compile("title\\s*=\\s*'(\\[rss:attr\\s*\\|)?\\s*([A-Za-z0-9_]+)");
    private static final Hashtable<String, FunctionInfo> formatters = new Hashtable<String, FunctionInfo>();

    static {
        FunctionInfo[] all = { new SalesforceBase(), new WhitespaceFormatter(), new HtmlEncodeFunction(), new IsAlphaFunction(),
            new AlphaNumericFunction(), new SplitTokenFunction(), new SubstringCountFunction(), new XPathFlattenFunction(),
            new ArrayMaxFunction(), new CurrentTimestampFunction(), new GetDateFunction() };
        for (FunctionInfo f : all) {
            formatters.put(PlatformUtils.getFormatterName(f).toUpperCase(), f);
            Matcher m = TITLE.matcher(info(f));
            if (m.find()) {
                formatters.put(m.group(2).toUpperCase(), f);
            }
        }
    }

    /**
     * The rsb:info text of a function, from whichever descriptor getter it overrides.
     */
    public static String info(FunctionInfo f) {
        String[] texts = { f.getInfo(), f.getInfoXml(), f.getHelpText(), f.getHelpXml(), f.getDescription() };
        for (String text : texts) {
            if (text != null) {
                return text;
            }
        }
        return "";
    }

    /**
     * The formatter or function of that name, or null.
     */
    public static FunctionInfo getFormatter(String name) {
        return name == null ? null : formatters.get(name.toUpperCase());
    }

    /**
     * Applies the formatter of that name to an attribute value, as "[attr | name(params)]" does.
     */
    public static String format(String name, String value, String[] params) throws ApiException {
        FunctionInfo f = getFormatter(name);
        if (f == null) {
            throw new ApiException("rsb:script", "The formatter '" + name + "' is not supported.");
        }
        try {
            return f.evaluate(value, params);
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(name, PlatformUtils.getMessage(e), e);
        }
    }
}
