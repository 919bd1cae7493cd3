/*
 * Stand-in for an identity provider of single sign-on (Okta, ADFS, Azure AD, OneLogin, PingFederate
 * alike; tests and local runs only), under /idp/ on the CRM stand-in's listeners. It signs in the
 * users of org-data.xml with their password and trades its own token for a SAML 2.0 assertion
 * naming that user, which the CRM stand-in's token endpoint takes. It signs nothing real: the
 * signature element holds a digest of the assertion's values. Nothing here talks to a real
 * identity provider.
 */
package crmstub;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * POST /idp/{provider}/login (username, password) answers the provider's access token; POST
 * /idp/{provider}/token, an OAuth token exchange (subject_token that access token,
 * requested_token_type saml2, audience), answers a SAML assertion for that audience, valid five
 * minutes, base64url-encoded as the access_token.
 */
final class IdpStandIn {
    static final String SAML2 = "urn:ietf:params:oauth:token-type:saml2";

    private final OrgData org;
    private final CrmStandIn crm;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new HashMap<>();

    IdpStandIn(OrgData org, CrmStandIn crm) {
        this.org = org;
        this.crm = crm;
    }

    String issuer() {
        return "http://127.0.0.1:" + crm.getHttpPort() + "/idp";
    }

    void handle(HttpExchange ex, String path) throws IOException {
        Map<String, String> f = OAuthStandIn.form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String json;
        synchronized (tokens) {
            if (path.endsWith("/login") && ex.getRequestMethod().equals("POST")) {
                Map<String, String> u = f.get("username") == null ? null : org.user(f.get("username"));
                if (u == null || !String.valueOf(f.get("password")).equals(u.get("Password"))) {
                    json = OAuthStandIn.error("invalid_grant", "authentication failed for " + f.get("username"));
                } else {
                    byte[] b = new byte[24];
                    random.nextBytes(b);
                    String token = "idp." + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
                    tokens.put(token, u.get("Username"));
                    json = "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\"}";
                }
            } else if (path.endsWith("/token") && ex.getRequestMethod().equals("POST")) {
                String user = tokens.get(String.valueOf(f.get("subject_token")));
                if (user == null || !SAML2.equals(f.get("requested_token_type")) || f.get("audience") == null) {
                    json = OAuthStandIn.error("invalid_grant", "the subject token or the requested token is invalid");
                } else {
                    String saml = assertion(user, f.get("audience"));
                    json = "{\"access_token\":\"" + Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(saml.getBytes(StandardCharsets.UTF_8))
                        + "\",\"issued_token_type\":\"" + SAML2 + "\",\"token_type\":\"N_A\"}";
                }
            } else {
                CrmStandIn.send(ex, 404, "text/plain; charset=utf-8", "The identity provider stand-in has no resource " + path);
                return;
            }
        }
        CrmStandIn.send(ex, json.contains("\"error\"") ? 400 : 200, "application/json", json);
    }

    private String assertion(String user, String audience) {
        String notOnOrAfter = Instant.now().plusSeconds(300).toString();
        String digest;
        try {
            digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest((issuer() + user + audience + notOnOrAfter).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        StringBuilder x = new StringBuilder("<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
            + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" Version=\"2.0\" IssueInstant=\"")
            .append(Instant.now()).append("\">");
        CrmStandIn.element(x, "saml:Issuer", issuer());
        x.append("<ds:Signature><ds:SignedInfo><ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>");
        CrmStandIn.element(x, "ds:DigestValue", digest);
        x.append("</ds:SignedInfo></ds:Signature><saml:Subject>");
        CrmStandIn.element(x, "saml:NameID", user);
        x.append("</saml:Subject><saml:Conditions NotOnOrAfter=\"").append(notOnOrAfter).append("\"><saml:AudienceRestriction>");
        CrmStandIn.element(x, "saml:Audience", audience);
        return x.append("</saml:AudienceRestriction></saml:Conditions></saml:Assertion>").toString();
    }
}
