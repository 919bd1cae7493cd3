package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import proxystub.ProxyStandIn;

/**
 * An s3:// or gs:// OAuthSettingsLocation is a bucket object. No connection setting points the
 * storage client at a local address (it names the storage hosts and, for its credentials, the EC2
 * metadata address itself), so its requests are checked as built, and none reaches the storage (a
 * firewall stand-in is asked for a tunnel to it, which it refuses with 403). The expected
 * signature was computed apart, from the Signature Version 4 steps, with the JDK's Mac.
 */
class CloudStorageTest {
  @Test
  void settingsObjectRequestIsSignedWithSignatureV4() throws Exception {
    ConnectionInfo conn = new ConnectionInfo(new Properties());
    assertTrue(SettingsStore.open(conn, "gs://bucket/OAuthSettings.txt") instanceof GcsStorageConnection);
    StorageClient client = new StorageClient((CloudStorageConnection) SettingsStore.open(conn, "s3://examplebucket/folder/OAuth Settings.txt"));
    client.setBucket("examplebucket");
    client.config("AccessKey=AKIAIOSFODNN7EXAMPLE");
    client.config("SecretKey=wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY");
    URL url = new URL(client.getObjectUrl("folder/OAuth Settings.txt"));
    assertEquals("https://examplebucket.s3.us-east-1.amazonaws.com/folder/OAuth%20Settings.txt", url.toString());
    assertEquals("AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request, "
        + "SignedHeaders=host;x-amz-content-sha256;x-amz-date, "
        + "Signature=42566873f7e6821a1d2a2fc66414d416f501757974a34935a276ae0e60348ef5",
        client.sign("PUT", url, "OAuthAccessToken=abc".getBytes(StandardCharsets.UTF_8), new Date(1369353600000L)).get("Authorization"));
    assertEquals(202, assertThrows(DecodeException.class, () -> client.config("SessionToken=x")).getCode());
    client.setServiceProvider("GOOGLE_STORAGE");
    assertEquals("https://storage.googleapis.com/examplebucket/a%2Bb.txt", client.getObjectUrl("a+b.txt"));
  }

  @Test
  void bucketClientOpensItsTunnelWithTheFirewallCredentials() throws Exception {
    ProxyStandIn firewall = ProxyStandIn.start("fuser", "fpass");
    Properties props = new Properties();
    props.setProperty("FirewallType", "TUNNEL");
    props.setProperty("FirewallServer", "127.0.0.1");
    props.setProperty("FirewallPort", String.valueOf(firewall.getPort()));
    props.setProperty("FirewallUser", "fuser");
    props.setProperty("FirewallPassword", "fpass");
    try {
      SettingsStore store = SettingsStore.open(new ConnectionInfo(props), "gs://bucket/OAuthSettings.txt");
      Exception e = assertThrows(Exception.class, () -> store.getValue(""));
      assertTrue(e.getMessage().contains("refused the tunnel: HTTP/1.1 403 Forbidden"), e.getMessage());
      assertEquals(0, firewall.getRefused());
    } finally {
      firewall.stop();
    }
  }
}
