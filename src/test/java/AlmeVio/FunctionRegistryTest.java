package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Known answers of the SQL functions and formatters, as the registry evaluates them by name.
 */
class FunctionRegistryTest {
    private static Object eval(String name, Object... args) {
        return FunctionRegistry.evaluate(null, name, args);
    }

    private static String error(String name, Object... args) {
        return assertThrows(ApiException.class, () -> eval(name, args)).getMessage();
    }

    @Test
    void stringFunctions() {
        assertEquals("Acm", eval("left", "Acme Energy", 3));
        assertEquals("ab", eval("LEFT", "ab", "5"));
        assertEquals("ygrenE emcA", eval("REVERSE", "Acme Energy"));
        assertNull(eval("reverse", (Object) null));
        assertEquals(1, eval("ENDSWITH", "Acme Energy", "ERGY"));
        assertEquals("A", eval("NCHAR", 65));
        assertEquals("8.0", eval("POWER", 2, "3"));
        assertEquals("1.5", eval("JSON_MIN", "{\"p\":[4, 1.5, 7]}", "$.p[0..1]"));
    }

    @Test
    void dateFunctions() {
        assertEquals("2023-06-30", ((DateValue2) eval("QUARTER", "2023-05-15")).format("yyyy-MM-dd"));
        assertEquals("2023-09-30", ((DateValue2) eval("LDQUARTER", "2023-05-15", 1)).format("yyyy-MM-dd"));
        assertEquals("2023-02-28", eval("DATEADD", "month", 1, "2023-01-31", "yyyy-MM-dd"));
        assertEquals("2023-09-01 09:00", eval("DATEADD", "qq", 2, "2023-03-01 09:00", "yyyy-MM-dd HH:mm"));
        assertEquals("2023-03-01 09:00:00.50", eval("DATETIME2FROMPARTS", 2023, 3, 1, 9, 0, 0, 5, 2));
        assertEquals("9:5:3.500", eval("TIMEFROMPARTS", 9, 5, 3, 5, 3));
        long now = System.currentTimeMillis();
        assertTrue(Math.abs(((DateValue2) eval("CURRENT_TIMESTAMP")).getTime() - now) < 60000);
        assertTrue(Math.abs(DateValue2.parse((String) eval("GETDATE")).getTime() - now) < 60000);
    }

    @Test
    void functionsKeepTheirOwnChecks() {
        assertEquals("The count value requires a positive number.", error("LEFT", "Acme", -1));
        assertEquals("Two parameters are required.", error("LEFT", "Acme"));
        assertEquals("Invalid date part string [fortnight].", error("DATEADD", "fortnight", 1, "2023-01-31"));
        assertEquals("Value of hour does not fall into the valid range.", error("TIMEFROMPARTS", 24, 0, 0, 0, 0));
        assertEquals("The function REVERSE takes 1 arguments, not 2.", error("REVERSE", "a", "b"));
        assertEquals("No parameters are accepted.", error("GETDATE", "x"));
        assertEquals("The value x is not a numeric.", error("JSON_MIN", "[1, \"x\"]"));
        assertEquals("The URI is invalid 'no-such-file.txt'.", error("FILEMODIFIEDTIME", "no-such-file.txt"));
        assertEquals("The function 'NOSUCH' is not supported.", error("NOSUCH"));
    }

    @Test
    void formattersOfEachBase() {
        assertEquals("AcmeEnergy", FunctionRegistry.format("nowhitespace", "Acme  Energy", new String[0]));
        assertEquals("a&nbsp;&lt;b&gt;", FunctionRegistry.format("htmlencode", "a <b>", new String[] { "true" }));
        assertEquals("x;y", FunctionRegistry.format("xpathflatten", "<r><i>x</i><i>y</i></r>", new String[] { "/r/i", ";" }));
        assertEquals("false", FunctionRegistry.format("alphanumeric", "a-1", new String[0]));
        assertEquals("7.0", FunctionRegistry.format("arraymax", "7", new String[0]));
    }
}
