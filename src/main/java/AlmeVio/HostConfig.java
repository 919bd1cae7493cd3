package AlmeVio;

/**
 * A component that hosts an authenticator: one made for it keeps it as its host.
 */
public interface HostConfig {
}
