package AlmeVio;

/** A lock taken on a DataStream; closing it releases the lock. */
public interface LockHandle extends AutoCloseable {}
