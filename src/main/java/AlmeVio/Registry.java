package AlmeVio;

import java.util.Arrays;
import java.util.List;

/**
 * What every connection's caches are split by.
 */
public class Registry {

  public static final List<LogCategory> categories = Arrays.asList(LogCategory.values());
}
