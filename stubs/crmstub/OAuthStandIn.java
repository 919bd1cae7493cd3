/*
 * Stand-in for the CRM service's OAuth 2.0 sign-in (tests and local runs only): the authorize URL
 * and the token endpoint under /services/oauth2/. It issues tokens for the users of org-data.xml
 * to the one connected app that the data file's org names (clientId, clientSecret); the access
 * tokens are sessions the SOAP API of CrmStandIn accepts. Nothing here talks to the real service.
 */
package crmstub;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

/**
 * GET /services/oauth2/authorize signs the browser's user in with HTTP Basic credentials (the
 * user's password) and redirects to the app's redirect_uri with a one-time code. POST
 * /services/oauth2/token answers the grants authorization_code (PKCE checked when the authorize
 * request sent a code_challenge), refresh_token, password, the JWT bearer grant (RS256 assertion
 * checked against jwt-cert.pem, its issuer the app, its subject a user, its audience this
 * stand-in's login host) and the SAML 2.0 bearer grant (an assertion of IdpStandIn).
 */
final class OAuthStandIn {
    static final String JWT_GRANT = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    static final String SAML_GRANT = "urn:ietf:params:oauth:grant-type:saml2-bearer";

    private final OrgData org;
    private final CrmStandIn crm;
    private final IdpStandIn idp;
    private final SecureRandom random = new SecureRandom();
    /** Codes not yet redeemed: code -> [user id, redirect_uri, challenge, method]. */
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();

    OAuthStandIn(OrgData org, CrmStandIn crm) {
        this.org = org;
        this.crm = crm;
        this.idp = new IdpStandIn(org, crm);
    }

    void handle(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("/idp/")) {
            idp.handle(ex, path);
        } else if (path.equals("/services/oauth2/authorize") && ex.getRequestMethod().equals("GET")) {
            authorize(ex, form(ex.getRequestURI().getRawQuery()));
        } else if (path.equals("/services/oauth2/token") && ex.getRequestMethod().equals("POST")) {
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String json;
            synchronized (org) {
                json = token(f);
            }
            CrmStandIn.send(ex, json.contains("\"error\"") ? 400 : 200, "application/json", json);
        } else {
            CrmStandIn.send(ex, 404, "text/plain; charset=utf-8", "The CRM stand-in has no resource " + path);
        }
    }

    private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!org.orgProps.get("clientId").equals(q.get("client_id")) || q.get("redirect_uri") == null) {
            CrmStandIn.send(ex, 400, "text/plain; charset=utf-8", "error=invalid_client_id: client identifier invalid");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String[] basic = auth == null || !auth.startsWith("Basic ") ? new String[0]
            : new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        Map<String, String> u = basic.length < 2 ? null : org.user(basic[0]);
        if (u == null || !basic[1].equals(u.get("Password"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"CRM stand-in sign-in\"");
            CrmStandIn.send(ex, 401, "text/plain; charset=utf-8", "Sign in with a username and password.");
            return;
        }
        String code = newToken("aPr");
        String sep = q.get("redirect_uri").contains("?") ? "&" : "?";
        String location = q.get("redirect_uri") + sep + "code=" + enc(code)
            + (q.get("state") == null ? "" : "&state=" + enc(q.get("state")));
        if ("token".equals(q.get("response_type"))) {
            location = q.get("redirect_uri") + "#access_token=" + enc(crm.openSession(u.get("Id")))
                + "&instance_url=" + enc(instanceUrl()) + (q.get("state") == null ? "" : "&state=" + enc(q.get("state")));
        } else {
            synchronized (org) {
                codes.put(code, new String[] {u.get("Id"), q.get("redirect_uri"), q.get("code_challenge"),
                    q.get("code_challenge_method")});
            }
        }
        ex.getResponseHeaders().set("Location", location);
        CrmStandIn.send(ex, 302, "text/plain; charset=utf-8", location);
    }

    /** The answer of the token endpoint, or {"error":..} when the grant is refused. */
    private String token(Map<String, String> f) {
        String grant = String.valueOf(f.get("grant_type"));
        String clientId = org.orgProps.get("clientId");
        boolean secretOk = f.get("client_secret") == null || f.get("client_secret").equals(org.orgProps.get("clientSecret"));
        if (!grant.equals(JWT_GRANT) && !grant.equals(SAML_GRANT) && (!clientId.equals(f.get("client_id")) || !secretOk)) {
            return error("invalid_client_id", "client identifier invalid");
        }
        String userId;
        boolean refresh = true;
        switch (grant) {
            case "authorization_code":
                String[] c = codes.remove(String.valueOf(f.get("code")));
                if (c == null || !c[1].equals(f.get("redirect_uri"))) {
                    return error("invalid_grant", "invalid authorization code");
                }
                if (c[2] != null && !c[2].equals(challenge(f.get("code_verifier"), c[3]))) {
                    return error("invalid_grant", "invalid code verifier");
                }
                userId = c[0];
                break;
            case "refresh_token":
                userId = refreshTokens.get(String.valueOf(f.get("refresh_token")));
                if (userId == null) {
                    return error("invalid_grant", "expired access/refresh token");
                }
                refresh = false;
                break;
            case "password":
                Map<String, String> u = f.get("username") == null ? null : org.user(f.get("username"));
                if (u == null || !String.valueOf(f.get("password")).equals(u.get("Password") + nz(u.get("SecurityToken")))) {
                    return error("invalid_grant", "authentication failure");
                }
                userId = u.get("Id");
                break;
            case JWT_GRANT:
                userId = jwtUser(String.valueOf(f.get("assertion")));
                refresh = false;
                break;
            case SAML_GRANT:
                userId = samlUser(String.valueOf(f.get("assertion")));
                refresh = false;
                break;
            default:
                return error("unsupported_grant_type", "grant type not supported");
        }
        if (userId == null) {
            return error("invalid_grant", "invalid assertion");
        }
        String access = crm.openSession(userId);
        StringBuilder json = new StringBuilder("{\"access_token\":\"").append(access).append('"');
        if (refresh) {
            String rt = newToken("5Aep");
            refreshTokens.put(rt, userId);
            json.append(",\"refresh_token\":\"").append(rt).append('"');
        }
        String id = "https://127.0.0.1:" + crm.getHttpsPort() + "/id/" + org.orgId + "/" + userId;
        String issued = String.valueOf(System.currentTimeMillis());
        return json.append(",\"signature\":\"").append(sha256(id + issued + org.orgProps.get("clientSecret")))
            .append("\",\"scope\":\"api refresh_token\",\"instance_url\":\"").append(instanceUrl())
            .append("\",\"id\":\"").append(id).append("\",\"token_type\":\"Bearer\",\"issued_at\":\"")
            .append(issued).append("\"}").toString();
    }

    /** The user a JWT bearer assertion names, when its signature, issuer, audience and expiry hold. */
    private String jwtUser(String assertion) {
        String[] parts = assertion.split("\\.");
        try (InputStream in = new FileInputStream(CrmStandIn.locate("jwt-cert.pem"))) {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            Signature rs256 = Signature.getInstance("SHA256withRSA");
            rs256.initVerify(cert.getPublicKey());
            rs256.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (parts.length != 3 || !rs256.verify(Base64.getUrlDecoder().decode(parts[2]))) {
                return null;
            }
            String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            Map<String, String> u = org.user(String.valueOf(claim(claims, "sub")));
            boolean ok = org.orgProps.get("clientId").equals(claim(claims, "iss"))
                && ("https://127.0.0.1:" + crm.getHttpsPort()).equals(claim(claims, "aud"))
                && Long.parseLong(claim(claims, "exp")) * 1000 > System.currentTimeMillis();
            return ok && u != null ? u.get("Id") : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The user a SAML bearer assertion of the identity provider names, for this audience, unexpired. */
    private String samlUser(String assertion) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element a = f.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getUrlDecoder().decode(assertion)))
                .getDocumentElement();
            Element cond = (Element) a.getElementsByTagNameNS("*", "Conditions").item(0);
            Map<String, String> u = org.user(text(a, "NameID"));
            boolean ok = idp.issuer().equals(text(a, "Issuer"))
                && ("https://127.0.0.1:" + crm.getHttpsPort()).equals(text(a, "Audience"))
                && Instant.parse(cond.getAttribute("NotOnOrAfter")).isAfter(Instant.now());
            return ok && u != null ? u.get("Id") : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(Element e, String name) {
        return e.getElementsByTagNameNS("*", name).getLength() == 0 ? null
            : e.getElementsByTagNameNS("*", name).item(0).getTextContent().trim();
    }

    private static String claim(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String challenge(String verifier, String method) {
        if (verifier == null) {
            return null;
        }
        if (!"S256".equals(method)) {
            return verifier;
        }
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String instanceUrl() {
        return "http://127.0.0.1:" + crm.getHttpPort();
    }

    private String newToken(String prefix) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String sha256(String s) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String error(String code, String description) {
        return "{\"error\":\"" + code + "\",\"error_description\":\"" + description + "\"}";
    }

    /** The fields of a query string or an application/x-www-form-urlencoded body. */
    static Map<String, String> form(String text) {
        Map<String, String> m = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
