package AlmeVio;

/**
 * The settings of the OAuth JWT sign-in (AuthScheme=OAuthJWT), copied from the connection into an
 * operation's inputs under the same names.
 */
public class JwtConfig {
    public static final String DEFAULT_CALLBACK_URL = "http://localhost:33333";
    private static final String[] SETTINGS = {"OAuthJWTCert", "OAuthJWTCertType", "OAuthJWTCertPassword",
            "OAuthJWTCertSubject", "OAuthJWTIssuer", "OAuthJWTSubject"};

    public static void applySettings(ConnectionContext props, OutputRow row) {
        for (String name : SETTINGS) {
            if (!PlatformUtils.isBlank(props.get(name))) {
                row.putValue(name, props.get(name));
            }
        }
    }
}
