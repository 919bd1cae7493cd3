package AlmeVio;

/**
 * The PKCE values of the connection's authorization-code flow: the challenge method (1 for S256)
 * and the code verifier, made once and kept on the connection so that GetOAuthAccessToken sends
 * the verifier of the challenge GetOAuthAuthorizationUrl gave.
 */
public interface PkceSettings extends ConnectionContext {
    default int getChallengeMethod() {
        return 1;
    }

    default String getCodeVerifier() {
        if (PlatformUtils.isBlank(get("_pkce_verifier"))) {
            set("_pkce_verifier", PkceUtil.generateVerifier());
        }
        return get("_pkce_verifier");
    }
}
