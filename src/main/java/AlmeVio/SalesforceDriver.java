package AlmeVio;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * The java.sql.Driver that DriverManager loads (META-INF/services/java.sql.Driver). It accepts URLs
 * that start with SalesforceDriverInfo.URL_PREFIX, followed by Name=Value pairs separated by
 * semicolons; a value may be quoted with ' or " to hold a semicolon.
 */
public class SalesforceDriver implements Driver {

    static {
        try {
            DriverManager.registerDriver(new SalesforceDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url) {
        String prefix = SalesforceDriverInfo.URL_PREFIX;
        return url != null && url.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        return new SqlConnection(parseUrl(url, info));
    }

    /**
     * The properties of the URL, then those of info, which win over the URL's.
     */
    static Properties parseUrl(String url, Properties info) {
        Properties props = new Properties();
        String text = url.substring(SalesforceDriverInfo.URL_PREFIX.length());
        int pos = 0;
        while (pos < text.length()) {
            int eq = text.indexOf('=', pos);
            if (eq < 0) {
                break;
            }
            String name = text.substring(pos, eq).trim();
            StringBuilder value = new StringBuilder();
            int i = eq + 1;
            while (i < text.length() && text.charAt(i) == ' ') {
                i++;
            }
            char quote = i < text.length() ? text.charAt(i) : 0;
            if (quote == '"' || quote == '\'') {
                int end = text.indexOf(quote, i + 1);
                end = end < 0 ? text.length() : end;
                value.append(text, i + 1, end);
                i = text.indexOf(';', end);
            } else {
                int end = text.indexOf(';', i);
                value.append(text, i, end < 0 ? text.length() : end);
                i = end;
            }
            if (name.length() > 0) {
                put(props, name, value.toString().trim());
            }
            pos = i < 0 ? text.length() : i + 1;
        }
        if (info != null) {
            for (String name : info.stringPropertyNames()) {
                put(props, name, info.getProperty(name));
            }
        }
        return props;
    }

    private static void put(Properties props, String name, String value) {
        for (String key : props.stringPropertyNames()) {
            if (key.equalsIgnoreCase(name)) {
                props.remove(key);
            }
        }
        props.setProperty(name, value);
    }

    /**
     * One entry for each property of SalesforceDriverInfo's table, holding the value given for it
     * (names compared ignoring case) or its default. The value of a password or secret is never
     * echoed back.
     */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        Properties given = acceptsURL(url) ? parseUrl(url, info) : (info == null ? new Properties() : info);
        PropertyTable table = SalesforceDriverInfo.getConnectionProperties();
        Vector<DriverPropertyInfo> result = new Vector<DriverPropertyInfo>();
        for (int i = 0; i < table.size(); i++) {
            String name = table.get(i, 10);
            String value = table.get(i, 4);
            String marked = table.get(i, 9);
            if (!"PASSWORD".equals(marked) && !"SENSITIVE".equals(marked)) {
                for (String key : given.stringPropertyNames()) {
                    if (key.equalsIgnoreCase(name)) {
                        value = given.getProperty(key);
                    }
                }
            }
            DriverPropertyInfo prop = new DriverPropertyInfo(name, value);
            prop.description = table.get(i, 1);
            String choices = table.get(i, 3);
            prop.choices = choices.length() == 0 ? null : choices.split(",");
            result.add(prop);
        }
        return result.toArray(new DriverPropertyInfo[result.size()]);
    }

    public int getMajorVersion() {
        return Integer.parseInt(SalesforceDriverInfo.getInfo("Version").split("\\.")[0]);
    }

    public int getMinorVersion() {
        return Integer.parseInt(SalesforceDriverInfo.getInfo("Version").split("\\.")[1]);
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
