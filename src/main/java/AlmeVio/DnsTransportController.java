/*
 * Sends DNS queries over either a TCP session or an HTTPS session, chosen once in the constructor
 * from the configured transport number. Replies are gathered per host:port in pendingMessages and
 * passed whole to config.onResponse. Over TCP, replies come in through onDataReceived and each
 * message carries a two-byte length prefix. Over HTTP, the reply body is read straight after
 * sending. Errors, notices and certificates from the transport are forwarded to the event
 * listener, if one was given. setActive applies the configured timeout and empties the reassembly
 * buffers.
 */
package AlmeVio;

import java.util.Hashtable;

class DnsTransportController implements TransportListener {
    private DnsConfig config = null;
    private DnsEventListener callback = null;
    private TcpTransport tcpSession = null;
    private DohTransport httpSession = null;
    /**
     * Maps a "host:port" key to the bytes received from that peer that are not yet passed on.
     */
    private Hashtable pendingMessages = new Hashtable();
    private boolean active = false;

    public DnsTransportController(Object notify, Object pass, DnsConfig con) {
        this.config = con;
        // Any other notify object leaves callback null, and the forwarding callbacks then do
        // nothing.
        if(notify instanceof DnsEventListener) {
            this.callback = (DnsEventListener) notify;
        }
        // transport 3 goes over HTTP, any other over TCP (2 with SSL)
        if(this.config.getTransport() == 3) {
            this.tcpSession = null;
            this.httpSession = new DohTransport(this, pass);
            this.httpSession.setUseSsl(true);
        }
        else {
            this.httpSession = null;
            this.tcpSession = new TcpTransport(this, pass);
            if(this.config.getTransport() == 2) {
                this.tcpSession.setUseSsl(true);
            }
        }
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean on) {
        if(isActive() && on) {
            // Turning on an active controller fails, but turning off or re-activating an inactive
            // one is allowed.
            throw new DecodeException(104, "Control is already Active.");
        }
        if(this.tcpSession != null) {
            this.tcpSession.setTimeout(this.config.getTimeout());
        }
        if(this.httpSession != null) {
            this.httpSession.setTimeout(this.config.getTimeout());
        }
        this.active = on;
        // A new table drops any partial replies from earlier activity.
        this.pendingMessages = new Hashtable();
    }

    public void sendQuery(byte[] data, int len) throws DecodeException {
        // Null or zero-length queries are ignored without an error.
        if(data == null || len == 0) {
            return;
        }
        String host = this.config.getServerHost();
        int port = this.config.getServerPort();
        if(this.tcpSession != null) {
            // the message goes out with a two-byte length prefix
            data = ByteUtil.concat(ByteUtil.toBytes(len, 2), data);
            len += 2;
            this.tcpSession.setState(0);
            if(this.tcpSession.isConnected()) {
                // A session connected to another host or port is disconnected, retargeted and
                // reconnected before sending.
                if(!this.tcpSession.getRemoteHost().equals(host)
                        || this.tcpSession.getRemotePort() != port) {
                    setupSession(false);
                    this.tcpSession.setRemoteHost(host);
                    this.tcpSession.setRemotePort(port);
                    setupSession(true);
                }
            }
            else {
                // The SSL and security settings are applied only before a fresh connect, not to a
                // session that is already connected.
                this.tcpSession.setSecurityOptions(this.config.getSecurityOptions());
                this.tcpSession.setUseSsl(this.config.isSslEnabled());
                this.tcpSession.setRemoteHost(host);
                this.tcpSession.setRemotePort(port);
                setupSession(true);
            }
            this.tcpSession.send(data, 0, len);
        }
        else if(this.httpSession != null) {
            if(this.config.getDohMethod() == 0) {
                // message sent as the request body
                this.httpSession.setUrl(this.config.getUrl());
                this.httpSession.setBody(data, 0, len);
                this.httpSession.setContentType("application/dns-message");
                this.httpSession.setAccept("application/dns-message");
                // Method 0 sends the query in the request body with method code 2.
                this.httpSession.setMethod(2);
            }
            else if(this.config.getDohMethod() == 1) {
                // message encoded in the URL
                String url = ByteUtil.stripChars(this.config.getUrl() + "?dns=" + ByteUtil.base64UrlEncode(data), new char[]{'='});
                this.httpSession.setUrl(url);
                this.httpSession.setAccept("application/dns-message");
                this.httpSession.setMethod(1);
            }
            else if(this.config.getDohMethod() == 2) {
                // JSON query by name and type
                String url = this.config.getUrl() + "?name=" + this.config.getQueryName()
                        + "&ct=application/dns-json" + "&do=false" + "&cd=1"
                        + "&type=" + this.config.getQueryType();
                // Method 2 sends only the configured name and type as URL parameters, so data is
                // not used.
                this.httpSession.setUrl(url);
                this.httpSession.setMethod(1);
            }
            // The HTTP reply is handled at once, attributed to the session's remote host and port.
            handleMessage(this.httpSession.getResponseBody(), this.httpSession.getRemoteHost(), this.httpSession.getRemotePort());
        }
    }

    private void setupSession(boolean repeat) {
        // The connect or disconnect runs with a timeout of 60; the configured timeout is then
        // restored.
        this.tcpSession.setTimeout(60);
        this.tcpSession.setConnected(repeat);
        this.tcpSession.setTimeout(this.config.getTimeout());
    }

    public void pauseAll() {
        if(this.tcpSession != null) {
            this.tcpSession.pause();
        }
        if(this.httpSession != null) {
            this.httpSession.pause();
        }
    }

    public void resumeAll() {
        if(this.tcpSession != null) {
            this.tcpSession.resume();
        }
        if(this.httpSession != null) {
            this.httpSession.resume();
        }
    }

    public void closeAll() {
        if(this.tcpSession != null) {
            this.tcpSession.close();
        }
        if(this.httpSession != null) {
            this.httpSession.close();
        }
    }

    // collects the received bytes per host:port and passes complete messages on
    private void handleMessage(byte[] data, String host, int port) {
        ByteAccumulator pending = null;
        String index = host + ":" + port;
        if(!this.pendingMessages.containsKey(index)) {
            pending = new ByteAccumulator();
            MapUtil.put(this.pendingMessages, index, pending);
        }
        else {
            pending = (ByteAccumulator) MapUtil.get(this.pendingMessages, index);
        }
        pending.append(data);
        if(this.tcpSession != null) {
            // Reads the two-byte length prefix once both its bytes are buffered.
            int msgLen;
            // Loops while a whole message is buffered. For example, 5 bytes with a prefix of 3
            // deliver 3 bytes, while 4 such bytes wait for more data.
            while(pending.size() >= 2 && pending.size() >= (msgLen = ByteUtil.readInt(pending.getBytes(), 0, 2)) + 2) {
                // Passes on each whole message buffered, without the prefix.
                data = java.util.Arrays.copyOfRange(pending.getBytes(), 2, msgLen + 2);
                this.config.onResponse(data, host, port);
                // Drops the prefix and one message, leaving any following bytes for the next turn.
                pending.remove(0, msgLen + 2);
                try {
                    // Exceptions from completing the request are ignored, so later buffered
                    // messages are still delivered.
                    this.tcpSession.complete(false, false);
                }
                catch(DecodeException e) {
                }
            }
        }
        else if(this.httpSession != null) {
            // An HTTP body is one whole message, so it goes out as is and the buffer is emptied.
            this.config.onResponse(pending.getBytes(), host, port);
            try {
                this.httpSession.complete(false, false);
            }
            catch(DecodeException e) {
            }
            pending.clear();
        }
    }

    @Override
    public void onStatus(int num, String type) {
    }

    @Override
    public void onConnect(String srvAddr, int port, String srvKey) {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onWarning(int addrFamily, String message) {
    }

    @Override
    public void onDataReceived(byte[] data, boolean UDP) {
        // Incoming TCP bytes are keyed by the TCP session's current remote host and port.
        handleMessage(data, this.tcpSession.getRemoteHost(), this.tcpSession.getRemotePort());
    }

    @Override
    public void onError(int interfaceReference, String socketGroup) {
        if(this.callback != null) {
            this.callback.onError(interfaceReference, socketGroup);
        }
    }

    @Override
    public void onNotice(String sort) {
        if(this.callback != null) {
            if(this.tcpSession != null) {
                // The TCP case reports the remote address, while the HTTP case reports the remote
                // host.
                this.callback.onNotice(this.tcpSession.getRemoteAddress(),
                        this.tcpSession.getRemotePort(), sort);
            }
            if(this.httpSession != null) {
                this.callback.onNotice(this.httpSession.getRemoteHost(),
                        this.httpSession.getRemotePort(), sort);
            }
        }
    }

    @Override
    public void onCertificate(byte[] obj, String destAddr, String srcName,
            String srcAddr, boolean[] readFromStorage) {
        if(this.callback != null) {
            if(this.tcpSession != null) {
                this.callback.onCertificate(this.tcpSession.getRemoteHost(),
                        this.tcpSession.getRemotePort(), obj, destAddr, srcName, srcAddr,
                        readFromStorage);
            }
            if(this.httpSession != null) {
                this.callback.onCertificate(this.httpSession.getRemoteHost(),
                        this.httpSession.getRemotePort(), obj, destAddr, srcName, srcAddr,
                        readFromStorage);
            }
        }
    }
}
