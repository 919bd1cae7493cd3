package AlmeVio;

/**
 * A protocol with a cache of its own, whose entries can be evicted by category.
 */
public interface CacheAwareProtocol {

  void evictFromCache(Object owner, String entryName, LogCategory category) throws Exception;
}
