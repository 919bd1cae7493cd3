package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The system variable function over a session's tables. */
class CodecAndVariablesTest {
  @Test
  void systemVariableReadsTheScopesTable() throws Exception {
    VariableTable global = new VariableTable();
    global.put("autocommit", "1");
    global.put("version", "5.0.0");
    SessionThread thread = new SessionThread(global);
    thread.getSystemVariables().session.put("autocommit", "0");
    SystemVariableFunction f = new SystemVariableFunction(id -> "7".equals(id) ? thread : null);
    assertEquals("1", f.evaluate(null, new Object[] {"AUTOCOMMIT", "GLOBAL", "7"}));
    assertEquals("0", f.evaluate(null, new Object[] {"autocommit", "SESSION", "7"}));
    assertEquals("0", f.evaluate(null, new Object[] {"autocommit", null, "7"}));
    assertEquals("5.0.0", f.evaluate(null, new Object[] {"version", "SESSION", "7"}));
    assertNull(f.evaluate(null, new Object[] {"sql_mode", "GLOBAL", "7"}));
  }
}
