package AlmeVio;

/**
 * The events of a transport; a listener overrides those it needs.
 */
interface TransportListener {
	default void onStatus(int code, String detail) {}

	default void onConnect(String address, int port, String detail) {}

	default void onVersion(String version) {}

	default void onSecurityCheck(byte[] flags, String profile, String mechanisms, String challenge, boolean[] accept) {}

	default void onCertificate(byte[] certificate, String subject, String issuer, String status, boolean[] accept) {}

	/** Bytes received; closed tells that the other side closed its end. */
	default void onData(byte[] data, boolean closed) {}

	default void onDataReceived(byte[] data, boolean closed) {}

	default void onNotice(int code, String message) {}

	default void onNotice(String message) {}

	default void onWarning(int code, String message) {}

	default void onError(int code, String message) {}

	default void onDisconnected() {}

	default void onClose() {}
}
