/*
 * Drives the client side of an NTLM handshake through a settings object. It builds a negotiate
 * token, accepts the server's challenge token, and builds the authenticate token from user,
 * password and that challenge. m_state is 1 between generateNegotiateMessage and
 * generateAuthenticateMessage and 0 otherwise, and while it is 1 the anonymous flag cannot change.
 * Token getters can encode their bytes, the challenge setter can decode, and several options are
 * read or written through getProperty.
 */
package AlmeVio;

public class NtlmAuthenticator extends AuthComponent {

	private NtlmSettings m_settings;
	private StringHolder m_user = new StringHolder();
	private StringHolder m_password = new StringHolder();
	private StringHolder m_authenticateToken = new StringHolder();
	private StringHolder m_challengeToken = new StringHolder();
	private StringHolder m_negotiateToken = new StringHolder();
	private StringHolder m_encodedBuffer = new StringHolder();
	private boolean m_encodeToken;
	private boolean m_decodeToken;
	private boolean m_anonymous;
	private int m_state;
	private HostConfig m_host;

	public NtlmAuthenticator(Object host, Object context) {
		super(context);
		if (host instanceof HostConfig)
			m_host = (HostConfig)host;
		m_settings = new NtlmSettings(false);
		resetState();
		m_encodeToken = true;
		m_decodeToken = true;
		m_anonymous = false;
		setAnonymous(m_anonymous);
	}

	public void setUser(String value) {
		m_user.setValue(value);
	}

	public String getUser() {
		return m_user.getValue();
	}

	public void setPassword(String value) {
		m_password.setValue(value);
	}

	public String getPassword() {
		return m_password.getValue();
	}

	/**
	 * Mode 1 selects NTLMv1 and any other value selects NTLMv2, so getLoginMode reports 2 after
	 * setLoginMode(0).
	 */
	public void setLoginMode(int value) {
		if (value == 1) {
			m_settings.setNtlmv2(false);
		} else {
			m_settings.setNtlmv2(true);
		}
	}

	public int getLoginMode() {
		return m_settings.isNtlmv2() ? 2 : 1;
	}

	public byte[] getAuthenticateToken() {
		// Every encoding getter writes into the same m_encodedBuffer, replacing whatever token was
		// encoded there before.
		if (m_encodeToken) {
			m_encodedBuffer.setBytes(ByteUtil.encode(m_authenticateToken.getBytes(), false));
			return m_encodedBuffer.getBytes();
		}
		return m_authenticateToken.getBytes();
	}
        
	public void setChallengeToken(byte[] token) {
		m_challengeToken.setBytes(token);
		if (m_decodeToken) {
			m_challengeToken.decode();
		}
	}

	public byte[] getChallengeToken() {
		if (m_encodeToken) {
			m_encodedBuffer.setBytes(ByteUtil.encode(m_challengeToken.getBytes(), false));
			return m_encodedBuffer.getBytes();
		}
		return m_challengeToken.getBytes();
	}

	public byte[] getNegotiateToken() {
		if (m_encodeToken) {
			m_encodedBuffer.setBytes(ByteUtil.encode(m_negotiateToken.getBytes(), false));
			return m_encodedBuffer.getBytes();
		}
		return m_negotiateToken.getBytes();
	}

	public void setAnonymous(boolean value) {
		// Changing the flag is refused with error 101 after a negotiate message is generated and
		// before the authenticate message is; setting the same value is always allowed.
		if (m_state != 0 &&
				m_anonymous != value) {
			throw new DecodeException(101, "Component is busy.");
		}
		m_anonymous = value;
		m_settings.setAnonymous(m_anonymous);
	}

	public Credentials getCredentials() {
		return m_settings.getCredentials();
	}

	public void setCredentials(Credentials value) {
		// A null value leaves the stored credentials in place but marks the settings as having
		// none.
		if (value != null) {
			m_settings.setCredentials(value);
			m_settings.setHasCredentials(true);
		} else {
			m_settings.setHasCredentials(false);
		}
	}

	public void generateNegotiateMessage() {
		// negotiateFlags fills the argument that carries the challenge bytes in
		// generateAuthenticateMessage.
		m_negotiateToken.setBytes(m_settings.generateToken("NTLM", m_user.getValue(), "", m_password.getValue(), "", negotiateFlags, null));
		m_state = 1;
	}

	public void generateAuthenticateMessage() {
		if (m_challengeToken.length() <= 0) {
			throw new DecodeException(103, "ChallengeToken must be specified.");
		}
		// Anonymous mode skips this check; otherwise a user or a password must be non-empty.
		if (m_user.length() <= 0 && m_password.length() <= 0 && !m_anonymous) {
			throw new DecodeException(102, "User and password must be specified.");
		}
		m_authenticateToken.setBytes(m_settings.generateToken("NTLM", m_user.getValue(), "", m_password.getValue(), "", m_challengeToken.getBytes(), null));
		m_state = 0;
	}

	public void reset() {
		resetState();
	}

	@Override
	protected String getProperty(PropertyRequest p) throws DecodeException {
		// Each branch returns the current value on a read, as True/False or text. On a write it
		// applies the new value and falls through to return an empty string, and unknown names go
		// to the base class.
		if (p.isNamed("UsePlatformNTLMAPI")) {
			if (p.isRead()) {
				return m_anonymous ? "True" : "False";
			}
			setAnonymous(p.getBooleanValue());
		} else if (p.isNamed("Workstation")) {
			if (p.isRead()) {
				return m_settings.getWorkstation();
			}
			m_settings.setWorkstation(p.getStringValue());
		} else if (p.isNamed("EncodeToken")) {
			if (p.isRead()) {
				return m_encodeToken ? "True" : "False";
			}
			m_encodeToken = p.getBooleanValue();
		} else if (p.isNamed("DecodeToken")) {
			if (p.isRead()) {
				return m_decodeToken ? "True" : "False";
			}
			m_decodeToken = p.getBooleanValue();
		} else if (p.isNamed("m_ntlmNoLMResponseNTLMv1")) {
			if (p.isRead()) {
				return m_settings.isNoLmResponse() ? "True" : "False";
			}
			m_settings.setNoLmResponse(p.getBooleanValue());
		} else {
			return super.getProperty(p);
		}
		return "";
	}

	/**
	 * Clears user and password along with every token, so reset also discards values set through
	 * setUser and setPassword.
	 */
	private void resetState() {
		m_user.clear();
		m_password.clear();
		m_negotiateToken.clear();
		m_challengeToken.clear();
		m_authenticateToken.clear();
		m_encodedBuffer.clear();
		m_state = 0;
	}
}
