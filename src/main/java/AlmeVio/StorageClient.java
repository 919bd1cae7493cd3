package AlmeVio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

/**
 * Reads and writes the objects of a bucket: Amazon S3 (https://bucket.s3.region.amazonaws.com/key)
 * or, with the service provider GOOGLE_STORAGE, Google Cloud Storage's XML API
 * (https://storage.googleapis.com/bucket/key). Requests are signed with AWS Signature Version 4
 * when there are credentials: the AccessKey and SecretKey of its config, or with
 * UseEC2RoleCreds=true those of the role of the EC2 machine it runs on. They go through the proxy
 * (ProxyServer), else the firewall (FirewallServer: TUNNEL, SOCKS4 or SOCKS5), else directly; an
 * https URL goes through a proxy as a CONNECT tunnel whatever the proxy SSL type, and through the
 * firewall as ProxyTunnel opens it. An absent object is error 600; another failed answer has its
 * HTTP status as its code.
 */
class StorageClient {
    private final CloudStorageConnection listener;
    private final CloudStorageSettings settings;
    private String provider = "AMAZON_S3";
    private String bucket = "";
    private String region = "us-east-1";
    private boolean useSsl = true;
    private String proxyServer = "";
    private int proxyPort = 80;
    private String proxyUser = "";
    private String proxyPassword = "";
    private String proxyAuthScheme = "BASIC";
    private String proxySsl = "AUTOMATIC";
    private boolean proxyAutoDetect;
    private String firewallHost = "";
    private int firewallPort = 1080;
    private String firewallType = "";
    private String firewallUser = "";
    private String firewallPassword = "";
    private int timeout = 60000;
    private byte[] objectData = new byte[0];
    private CloudStorageConnection.Ec2RoleCredentials roleCredentials;

    StorageClient(CloudStorageConnection listener) {
        this.listener = listener;
        settings = new CloudStorageSettings(this, listener);
    }

    /**
     * Sets a setting given as "name=value", or reads the one named.
     */
    String config(String setting) throws DecodeException {
        int eq = setting.indexOf('=');
        return settings.getProperty(new PropertyRequest(eq < 0 ? setting : setting.substring(0, eq), eq < 0 ? null : setting.substring(eq + 1)));
    }

    /**
     * AMAZON_S3 or GOOGLE_STORAGE; the region becomes the provider's default (us-east-1, auto).
     */
    void setServiceProvider(String provider) {
        this.provider = provider;
        region = provider.equals("GOOGLE_STORAGE") ? "auto" : "us-east-1";
    }

    void setBucket(String bucket) {
        this.bucket = bucket;
    }

    String getRegion() {
        return region;
    }

    void setRegion(String region) {
        this.region = region;
    }

    void setUseSsl(boolean useSsl) {
        this.useSsl = useSsl;
    }

    void setProxyServer(String server) {
        proxyServer = server;
    }

    void setProxyPort(int port) {
        proxyPort = port;
    }

    void setProxyUser(String user) {
        proxyUser = user;
    }

    void setProxyPassword(String password) {
        proxyPassword = password;
    }

    /**
     * BASIC, DIGEST, NTLM or NEGOTIATE, as the proxy asks; NONE gives it no credentials.
     */
    void setProxyAuthScheme(String scheme) {
        proxyAuthScheme = scheme;
    }

    void setProxySsl(String ssl) {
        proxySsl = ssl;
    }

    /**
     * Takes the proxy of the system's settings in place of ProxyServer.
     */
    void setProxyAutoDetect(boolean autoDetect) {
        proxyAutoDetect = autoDetect;
    }

    void setFirewallHost(String host) {
        firewallHost = host;
    }

    void setFirewallPort(int port) {
        firewallPort = port;
    }

    void setFirewallType(String type) {
        firewallType = type;
    }

    void setFirewallUser(String user) {
        firewallUser = user;
    }

    void setFirewallPassword(String password) {
        firewallPassword = password;
    }

    /**
     * The connect and read timeout in milliseconds; 0 waits without end.
     */
    void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * The content of the object downloadObject read last.
     */
    byte[] getObjectData() {
        return objectData;
    }

    /**
     * The content uploadObject writes.
     */
    void setObjectData(byte[] data) {
        objectData = data;
    }

    void downloadObject(String key) throws Exception {
        objectData = send("GET", key, null);
    }

    void uploadObject(String key) throws Exception {
        send("PUT", key, objectData);
    }

    /**
     * The URL of an object; each part of the key is percent-encoded.
     */
    String getObjectUrl(String key) {
        String path = "/" + encodePath(key);
        String scheme = useSsl ? "https://" : "http://";
        if (provider.equals("GOOGLE_STORAGE"))
            return scheme + "storage.googleapis.com/" + encodePath(bucket) + path;
        return scheme + bucket + ".s3." + region + ".amazonaws.com" + path;
    }

    /**
     * The headers that sign a request by AWS Signature Version 4 for the service s3: x-amz-date,
     * x-amz-content-sha256, x-amz-security-token with role credentials, and Authorization. None
     * without credentials.
     */
    Hashtable<String, String> sign(String method, URL url, byte[] body, Date time) throws Exception {
        Hashtable<String, String> headers = new Hashtable<String, String>();
        String accessKey = settings.getAccessKey();
        String secretKey = settings.getSecretKey();
        if (settings.getUseEc2RoleCreds()) {
            if (roleCredentials == null) {
                CloudStorageConnection.Ec2RoleCredentials credentials = listener.new Ec2RoleCredentials(listener.config);
                credentials.fetchCredentials();
                roleCredentials = credentials;
            }
            accessKey = roleCredentials.getAccessKeyId();
            secretKey = roleCredentials.getSecretAccessKey();
            if (!PlatformUtils.isBlank(roleCredentials.getSessionToken()))
                headers.put("x-amz-security-token", roleCredentials.getSessionToken());
        }
        if (PlatformUtils.isBlank(accessKey))
            return headers;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String stamp = format.format(time);
        String day = stamp.substring(0, 8);
        headers.put("x-amz-date", stamp);
        headers.put("x-amz-content-sha256", PlatformUtils.toHex(CryptoUtil.digest("SHA-256", body)));
        TreeMap<String, String> signed = new TreeMap<String, String>(headers);
        signed.put("host", url.getPort() == -1 ? url.getHost() : url.getHost() + ":" + url.getPort());
        StringBuilder canonical = new StringBuilder(method).append('\n').append(url.getPath()).append('\n')
                .append(url.getQuery() == null ? "" : url.getQuery()).append('\n');
        for (Map.Entry<String, String> header : signed.entrySet())
            canonical.append(header.getKey()).append(':').append(header.getValue().trim()).append('\n');
        String names = String.join(";", signed.keySet());
        canonical.append('\n').append(names).append('\n').append(headers.get("x-amz-content-sha256"));
        String scope = day + "/" + region + "/s3/aws4_request";
        String toSign = "AWS4-HMAC-SHA256\n" + stamp + "\n" + scope + "\n"
                + PlatformUtils.toHex(CryptoUtil.digest("SHA-256", canonical.toString()));
        byte[] key = ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8);
        for (String part : new String[] { day, region, "s3", "aws4_request" })
            key = hmac(key, part);
        headers.put("Authorization", "AWS4-HMAC-SHA256 Credential=" + accessKey + "/" + scope + ", SignedHeaders=" + names
                + ", Signature=" + PlatformUtils.toHex(hmac(key, toSign)));
        return headers;
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Percent-encodes all but the unreserved characters (A-Z a-z 0-9 - _ . ~) and the slashes.
     */
    private static String encodePath(String path) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "-_.~/".indexOf(c) >= 0)
                encoded.append(c);
            else
                encoded.append('%').append(String.format("%02X", b & 0xff));
        }
        return encoded.toString();
    }

    private Proxy proxyFor(URL url) throws Exception {
        if (proxyAutoDetect) {
            List<Proxy> found = ProxySelector.getDefault().select(url.toURI());
            return found.isEmpty() ? Proxy.NO_PROXY : found.get(0);
        }
        if (proxyServer.length() > 0)
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, proxyPort));
        return firewall(firewallType, firewallHost, firewallPort);
    }

    /**
     * The firewall at the host and port: a SOCKS proxy for the types SOCKS4 and SOCKS5, an HTTP
     * proxy for TUNNEL (whatever their case); none for another type or without a host.
     */
    static Proxy firewall(String type, String host, int port) {
        if (host.length() > 0 && type.toUpperCase().matches("TUNNEL|SOCKS[45]"))
            return new Proxy(type.equalsIgnoreCase("TUNNEL") ? Proxy.Type.HTTP : Proxy.Type.SOCKS, new InetSocketAddress(host, port));
        return Proxy.NO_PROXY;
    }

    /**
     * Sends a request for an object and returns the answer's body.
     */
    private byte[] send(String method, String key, byte[] body) throws Exception {
        URL url = new URL(getObjectUrl(key));
        Hashtable<String, String> headers = sign(method, url, body == null ? new byte[0] : body, new Date());
        listener.logMessage(method + " " + url);
        try {
            Proxy proxy = proxyFor(url);
            // an https request goes through the firewall as the CRM transport's do, with its credentials
            boolean firewalled = !proxyAutoDetect && proxyServer.length() == 0 && proxy.type() != Proxy.Type.DIRECT && url.getProtocol().equals("https");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection(firewalled ? Proxy.NO_PROXY : proxy);
            if (firewalled) {
                HttpsURLConnection https = (HttpsURLConnection) connection;
                https.setSSLSocketFactory(new ProxyTunnel(https.getSSLSocketFactory(), new ProxySettings(firewallHost, firewallPort, firewallUser, firewallPassword), firewallType));
            }
            connection.setAuthenticator(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    boolean proxied = proxyServer.length() > 0;
                    String user = proxied ? proxyUser : firewallUser;
                    if (getRequestorType() != RequestorType.PROXY || user.length() == 0 || (proxied && proxyAuthScheme.equals("NONE")))
                        return null;
                    return new PasswordAuthentication(user, (proxied ? proxyPassword : firewallPassword).toCharArray());
                }
            });
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
            if (body != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            listener.onStatus("HTTP/1.1", String.valueOf(status), connection.getResponseMessage(), "");
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] answer = new byte[0];
            if (in != null) {
                try (InputStream stream = in) {
                    answer = stream.readAllBytes();
                }
            }
            if (status == 404)
                throw new CodecRuntimeException(new DecodeException(600, "The object " + key + " does not exist in the bucket " + bucket + "."));
            if (status >= 300) {
                listener.onResponseBody(answer, connection.getContentType(), key, method, new boolean[1]);
                throw new CodecRuntimeException(new DecodeException(status, "HTTP " + status + ": " + new String(answer, StandardCharsets.UTF_8)));
            }
            return answer;
        } catch (IOException e) {
            throw new CodecRuntimeException(new DecodeException(e));
        }
    }
}
