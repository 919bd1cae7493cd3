package AlmeVio;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * A TCP connection (TLS when useSsl is set) whose received bytes go to the listener's
 * onDataReceived from a reader thread; the timeout (seconds) applies to connecting and reading,
 * where an idle connection is read on past it.
 * State 0 waits for an answer; complete marks it answered.
 */
class TcpTransport implements Transport {
    private final TransportListener listener;
    private String remoteHost = "";
    private int remotePort;
    private int timeout = 60;
    private boolean useSsl;
    private Object securityOptions;
    private volatile int state;
    private volatile boolean paused;
    private Socket socket;

    public TcpTransport(TransportListener listener, Object owner) {
        this.listener = listener;
    }

    public void setUseSsl(boolean useSsl) {
        this.useSsl = useSsl;
    }

    public void setTimeout(int seconds) {
        timeout = seconds;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setSecurityOptions(Object options) {
        securityOptions = options;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String host) {
        remoteHost = host;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int port) {
        remotePort = port;
    }

    public String getRemoteAddress() {
        return socket == null ? "" : socket.getInetAddress().getHostAddress();
    }

    public boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    /**
     * Connects to the remote host and port, or disconnects.
     */
    public synchronized void setConnected(boolean connect) {
        try {
            if (!connect) {
                if (socket != null) {
                    socket.close();
                }
                socket = null;
                return;
            }
            SSLSocketFactory tls = securityOptions instanceof SSLContext ? ((SSLContext) securityOptions).getSocketFactory()
                    : (SSLSocketFactory) SSLSocketFactory.getDefault();
            Socket plain = new Socket();
            plain.connect(new InetSocketAddress(remoteHost, remotePort), timeout * 1000);
            socket = useSsl ? tls.createSocket(plain, remoteHost, remotePort, true) : plain;
            socket.setSoTimeout(timeout * 1000);
            listener.onConnect(remoteHost, remotePort, "");
            Socket reading = socket;
            Thread reader = new Thread(() -> read(reading), "tcp-" + remoteHost + ":" + remotePort);
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            throw new DecodeException(e);
        }
    }

    private void read(Socket from) {
        byte[] buffer = new byte[4096];
        try {
            InputStream in = from.getInputStream();
            int n;
            while ((n = readOn(in, buffer)) > 0) {
                while (paused) {
                    Thread.sleep(10);
                }
                listener.onDataReceived(Arrays.copyOf(buffer, n), false);
            }
            listener.onDisconnected();
        } catch (Exception e) {
            if (!from.isClosed()) {
                listener.onError(1, CodedException.describe(e));
            }
        }
    }

    /** Reads into the buffer; a read timeout only tells of an idle connection, which stays open. */
    private static int readOn(InputStream in, byte[] buffer) throws IOException {
        while (true) {
            try {
                return in.read(buffer);
            } catch (SocketTimeoutException idle) {
            }
        }
    }

    public void send(byte[] data, int offset, int length) {
        try {
            socket.getOutputStream().write(data, offset, length);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            throw new DecodeException(e);
        }
    }

    public void send(byte[] data) {
        send(data, 0, data.length);
    }

    /** Holds back received data until resume. */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * Marks the exchange answered; closeConnection also ends the connection.
     */
    public void complete(boolean closeConnection, boolean quiet) {
        state = 1;
        if (closeConnection) {
            close(false, quiet);
        }
    }

    public void close() {
        setConnected(false);
    }

    public void close(boolean force, boolean quiet) {
        close();
        if (!quiet) {
            listener.onClose();
        }
    }

    public String getSessionId() {
        return remoteHost + ":" + remotePort;
    }

    public String getConnectionId() {
        return socket == null ? "" : String.valueOf(socket.getLocalPort());
    }
}
