package AlmeVio;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The script formatters and SQL functions by name. Each one is kept under the name the title of
 * its rsb:info text gives ("[rss:attr | name(...)]" or "NAME(...)"), or the name an
 * AbstractFunction is made with, and under the name of its class (PlatformUtils.getFormatterName);
 * names match without regard to case.
 */
public class FunctionRegistry {
    private static final Pattern TITLE = Pattern.compile("title\\s*=\\s*'(\\[rss:attr\\s*\\|)?\\s*([A-Za-z0-9_]+)");
    private static final Hashtable<String, FunctionInfo> formatters = new Hashtable<String, FunctionInfo>();
    private static final Hashtable<String, AbstractFunction> functions = new Hashtable<String, AbstractFunction>();

    static {
        FunctionInfo[] all = { new SalesforceBase(), new WhitespaceFormatter(), new HtmlEncodeFunction(), new IsAlphaFunction(),
            new AlphaNumericFunction(), new SplitTokenFunction(), new SubstringCountFunction(), new XPathFlattenFunction(),
            new ArrayMaxFunction(), new CurrentTimestampFunction(), new GetDateFunction(), new LeftFunction(), new PowerFunction(),
            new NCharFunction(), new JsonMinFunction(), new DateTimeFromPartsFunction(), new DateAddFunction() };
        for (FunctionInfo f : all) {
            formatters.put(PlatformUtils.getFormatterName(f).toUpperCase(), f);
            Matcher m = TITLE.matcher(info(f));
            if (m.find()) {
                formatters.put(m.group(2).toUpperCase(), f);
            }
        }
        AbstractFunction[] typed = { new CurrentTimestampFunction2(), new ExpFunction(), new ReverseFunction(), new EndsWithFunction(),
            new QuarterFunction(), new FileModifiedTimeFunction(), new TimeFromPartsFunction() };
        for (AbstractFunction f : typed) {
            functions.put(PlatformUtils.getFormatterName(f).toUpperCase(), f);
            functions.put(f.getName().toUpperCase(), f);
        }
    }

    /**
     * Whether the driver computes a SQL function of that name.
     */
    public static boolean isFunction(String name) {
        return name != null && (functions.containsKey(name.toUpperCase()) || formatters.containsKey(name.toUpperCase()));
    }

    /**
     * The value of the SQL function of that name for the values of its arguments: what an
     * AbstractFunction of that name returns (a String, a Number, or a DateValue2 for a date and
     * time), else the text a FunctionBase function gives for its arguments as text. The
     * function's own errors come out as they are.
     */
    public static Object evaluate(EvalContext context, String name, Object[] args) throws ApiException {
        AbstractFunction typed = name == null ? null : functions.get(name.toUpperCase());
        FunctionInfo f = getFormatter(name);
        if (typed == null && f == null) {
            throw new ApiException("Function", "The function '" + name + "' is not supported.");
        }
        try {
            if (typed != null) {
                return typed.evaluate(context, args);
            }
            String[] texts = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                texts[i] = Convert.asString(args[i], null);
            }
            return f.evaluate(texts);
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(name, PlatformUtils.getMessage(e), e);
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
