package AlmeVio;

/**
 * The identity providers SsoSupport tells apart.
 */
public enum SsoProvider {
    NONE, OKTA, ADFS, AZURE_AD, ONE_LOGIN, PING_FEDERATE
}
