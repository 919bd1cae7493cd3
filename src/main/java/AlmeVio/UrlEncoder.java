package AlmeVio;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encodes a value for a form body or a URL query (UTF-8; a space becomes %20).
 */
public class UrlEncoder {
    public String encode(String value) throws ConnectorException {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
