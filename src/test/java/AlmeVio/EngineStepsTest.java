package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import org.junit.jupiter.api.Test;

/** The local engine's steps, queries, table factory, resolvers and literal formatter. */
class EngineStepsTest {

  @Test
  void noCacheStepPassesRowsOnAndEmptyQueryHasNone() throws Exception {
    NoCacheStep step = new NoCacheStep();
    assertFalse(step.cacheable);
    step.input = new ListResultReader(Collections.singletonList(Arrays.asList("a")));
    step.prepare();
    assertTrue(step.output.next());
    assertEquals("a", step.output.getObject(0));
    assertFalse(new EmptyRowsQuery(new OutputColumn[] { new OutputColumn("Name", "string") }).execute().next());
  }
}
