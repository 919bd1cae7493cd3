package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;
import proxystub.ProxyStandIn;
import proxystub.SocksStandIn;

class TransportJobTest extends StandInJobs {

    static int count(Connection conn) throws SQLException {
        return rows(conn.createStatement().executeQuery("SELECT Id FROM Account")).size();
    }

    @Test
    void pooledConnectionsShareTheirLogin() throws SQLException {
        int before = standIn.getLogins();
        try (Connection first = connect("UseConnectionPooling=true")) {
            assertTrue(count(first) > 0);
        }
        try (Connection second = connect("UseConnectionPooling=true")) {
            assertTrue(count(second) > 0);
            assertEquals(before + 1, standIn.getLogins());
            try (Connection third = connect("UseConnectionPooling=true")) {
                assertTrue(count(third) > 0);
            }
        }
        assertEquals(before + 2, standIn.getLogins());
    }

    static String proxied(ProxyStandIn proxy, String password) {
        return "ProxyServer=127.0.0.1;ProxyPort=" + proxy.getPort() + ";ProxyUser=puser;ProxyPassword=" + password;
    }

    @Test
    void loginAndSelectGoThroughTheProxyUnlessExcepted() throws Exception {
        ProxyStandIn proxy = ProxyStandIn.start("puser", "ppass");
        try {
            try (Connection conn = connect(proxied(proxy, "ppass"))) {
                assertTrue(count(conn) > 0);
            }
            assertEquals(1, proxy.getTunnels());
            int forwarded = proxy.getForwarded();
            assertTrue(forwarded > 0);
            try (Connection conn = connect(proxied(proxy, "ppass") + ";ProxyExceptions='localhost; 127.0.*'")) {
                assertTrue(count(conn) > 0);
            }
            assertEquals(1, proxy.getTunnels());
            assertEquals(forwarded, proxy.getForwarded());
        } finally {
            proxy.stop();
        }
    }

    @Test
    void wrongProxyPasswordEndsInTheProxysRefusal() throws Exception {
        ProxyStandIn proxy = ProxyStandIn.start("puser", "ppass");
        try (Connection conn = connect(proxied(proxy, "wrong"))) {
            SQLException e = assertThrows(SQLException.class, () -> count(conn));
            assertTrue(e.getMessage().contains("407"), e.getMessage());
            assertEquals(0, proxy.getTunnels());
        } finally {
            proxy.stop();
        }
    }

    @Test
    void ntlmProxyUserSignsInOnTheProxysConnectionAndAWrongPasswordIsRefused() throws Exception {
        ProxyStandIn proxy = ProxyStandIn.start("puser", "ppass").withNtlmUser("CORP\\nuser", "npass");
        String ntlm = "ProxyServer=127.0.0.1;ProxyPort=" + proxy.getPort() + ";ProxyAuthScheme=NTLM;ProxyUser=CORP\\nuser;ProxyPassword=";
        try {
            try (Connection conn = connect(ntlm + "npass")) {
                assertTrue(count(conn) > 0);
            }
            assertEquals(1, proxy.getTunnels());
            assertTrue(proxy.getForwarded() > 0);
            try (Connection conn = connect(ntlm + "wrong")) {
                SQLException e = assertThrows(SQLException.class, () -> count(conn));
                assertTrue(e.getMessage().contains("407"), e.getMessage());
            }
            assertEquals(1, proxy.getTunnels());
        } finally {
            proxy.stop();
        }
    }

    @Test
    void tunnelFirewallCarriesTheLoginAndTheSelect() throws Exception {
        ProxyStandIn firewall = ProxyStandIn.start("fuser", "fpass");
        try (Connection conn = connect("FirewallType=TUNNEL;FirewallServer=127.0.0.1;FirewallPort=" + firewall.getPort() + ";FirewallUser=fuser;FirewallPassword=fpass")) {
            assertTrue(count(conn) > 0);
            assertEquals(1, firewall.getTunnels());
            assertTrue(firewall.getForwarded() > 0);
        } finally {
            firewall.stop();
        }
    }

    @Test
    void socks5FirewallCarriesTheLoginAndTheSelect() throws Exception {
        SocksStandIn firewall = SocksStandIn.start();
        try (Connection conn = connect("FirewallType=SOCKS5;FirewallServer=127.0.0.1;FirewallPort=" + firewall.getPort())) {
            assertTrue(count(conn) > 0);
            assertTrue(firewall.getCarried(5) > 1, "carried " + firewall.getCarried(5));
        } finally {
            firewall.stop();
        }
    }

    @Test
    void aProxyWithoutUserIsSentNoCredentials() throws Exception {
        ProxyStandIn proxy = ProxyStandIn.start(null, null);
        try (Connection conn = connect("ProxyServer=127.0.0.1;ProxyPort=" + proxy.getPort())) {
            assertTrue(count(conn) > 0);
            assertEquals(1, proxy.getTunnels());
            assertTrue(proxy.getForwarded() > 0);
        } finally {
            proxy.stop();
        }
    }

    @Test
    void aProxysRefusalOfAPlainHttpCallTellsItsStatusLine() throws Exception {
        ProxyStandIn proxy = ProxyStandIn.start("puser", "ppass");
        try (Connection conn = connect(proxied(proxy, "wrong") + ";ProxyExceptions=https://")) {
            SQLException e = assertThrows(SQLException.class, () -> count(conn));
            assertTrue(e.getMessage().contains("refused the request: HTTP/1.1 407 Proxy Authentication Required"), e.getMessage());
        } finally {
            proxy.stop();
        }
    }

    @Test
    void socks4SpeaksSocks4AndSocks5SignsInWithTheFirewallUser() throws Exception {
        SocksStandIn firewall = SocksStandIn.start("fuser", "fpass");
        String socks = "FirewallServer=127.0.0.1;FirewallPort=" + firewall.getPort() + ";FirewallUser=fuser;FirewallPassword=";
        try {
            try (Connection conn = connect("FirewallType=SOCKS4;" + socks + "fpass")) {
                assertTrue(count(conn) > 0);
            }
            assertEquals(1, firewall.getCarried(4));
            try (Connection conn = connect("FirewallType=SOCKS5;" + socks + "wrong")) {
                assertThrows(SQLException.class, () -> count(conn));
            }
            int carried = firewall.getCarried(5);
            try (Connection conn = connect("FirewallType=SOCKS5;" + socks + "fpass")) {
                assertTrue(count(conn) > 0);
            }
            assertTrue(firewall.getCarried(5) > carried);
            assertEquals(1, firewall.getCarried(4));
        } finally {
            firewall.stop();
        }
    }

    @Test
    void firewallTypeNoneGoesDirectAndLowerCaseSocks5SpeaksSocks() throws Exception {
        ProxyStandIn proxy = ProxyStandIn.start(null, null);
        SocksStandIn socks = SocksStandIn.start();
        try {
            try (Connection conn = connect("FirewallType=NONE;FirewallServer=127.0.0.1;FirewallPort=" + proxy.getPort())) {
                assertTrue(count(conn) > 0);
            }
            assertEquals(0, proxy.getTunnels() + proxy.getForwarded() + proxy.getRefused());
            try (Connection conn = connect("FirewallType=socks5;FirewallServer=127.0.0.1;FirewallPort=" + socks.getPort())) {
                assertTrue(count(conn) > 0);
            }
            assertTrue(socks.getCarried(5) > 1);
        } finally {
            proxy.stop();
            socks.stop();
        }
    }
}
