package AlmeVio;

import java.util.Hashtable;

class CloudStorageConnection implements StorageClientListener, SettingsStore {

	/**
	 * Immutable snapshot of one downloaded object: its UTF-8 text and the hex MD5 of its raw
	 * bytes. EMPTY stands for a missing or zero-length object, and only empty bytes leave hash
	 * null.
	 */
	static class CachedValue {
		public static CachedValue EMPTY = new CachedValue(new byte[0]);
		public final String hash;
		public final String value;

		private CachedValue (byte[] value) {
			if (value.length == 0) {
				this.value = "";
				hash = null;
			} else {
				try {

					this.value = PlatformUtils.bytesToString (value, "utf-8");
					// The hash is taken over the raw bytes, not the decoded text, and is what
					// storeValue compares to detect a changed object; a ValidationException from
					// decoding or hashing is rethrown unchecked.
					hash = PlatformUtils.toHex (CryptoUtil.digest ("MD5", value));
				} catch (ValidationException e) {
					throw new RuntimeException (PlatformUtils.getErrorMessage (e), e);
				}
			}
		}

		/**
		 * Null and empty arrays both map to the shared EMPTY instance, so the constructor's empty
		 * branch is reached only when building EMPTY itself.
		 */
		public static CachedValue of (byte[] value) {
			if (value == null || value.length == 0)
				return CachedValue.EMPTY;
			return new CachedValue (value);
		}

		/**
		 * True only for non-empty text; getValue serves only such entries from the cache, so a
		 * cached empty value makes the next read download again.
		 */
		public boolean hasValue () {
			return value != null && value.length () > 0;
		}
	}

	static class CloudPathParser {

		public final static String[] S3_PREFIXES = { "s3://" };
		public final static String[] GCS_PREFIXES = { "gs://" };

		public final String bucket;
		private final String keyPath;
		private final String url;

		private CloudPathParser (String url, String bucket, String keyPath) {
			this.url = url;
			this.bucket = bucket;
			this.keyPath = keyPath;
		}

		/**
		 * Matching compares the normalizeCase forms of url and prefix with indexOf, so the prefix
		 * is found anywhere in the string, not only at its start, and the first prefix in array
		 * order that occurs wins. Bucket and key are cut from the original url, keeping their
		 * case. Returns null when no prefix occurs; a URL with no slash after the bucket gets an
		 * empty key path.
		 */
		public static CloudPathParser parse (String url, String[] prefixes) {
			String normalized = PlatformUtils.normalizeCase (url);
			int index = -1;
			for (int i = 0; i < prefixes.length; i++) {
				index = normalized.indexOf (PlatformUtils.normalizeCase (prefixes[i]));
				if (index != -1) {
					index += prefixes[i].length ();
					break;
				}
			}

			if (index == -1) {
				return null;
			}
			String path = url.substring (index);
			int index2 = path.indexOf ('/');
			if (index2 == -1) {
				return new CloudPathParser (url, path, "");
			}
			return new CloudPathParser (url, path.substring (0, index2), path.substring (index2 + 1));
		}

		public static boolean isS3Url (String url) {
			if (url == null) {
				return false;
			}
			return startsWithAny (url, S3_PREFIXES);
		}

		public static boolean isGcsUrl (String url) {
			if (url == null) {
				return false;
			}
			return startsWithAny (url, GCS_PREFIXES);
		}

		private static boolean startsWithAny (String source, String[] prefixes) {
			for (int i = 0; i < prefixes.length; i++) {
				String normalized = PlatformUtils.normalizeCase (source);
				String matchable = PlatformUtils.normalizeCase (prefixes[i]);
				if (normalized.startsWith (matchable) && normalized.length () > matchable.length ()) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Builds the object key from keyPath alone: an empty key path falls back to
		 * OAuthSettings.txt, and otherwise the text is split at its last slash and rejoined, so
		 * dir/sub/a.txt comes back as folder dir/sub plus a.txt.
		 */
		public String getFilePath (String userId) {
			String folder = "";
			String filePart = "";

			if (keyPath == null || keyPath.length () == 0) {
				filePart = "OAuthSettings.txt";
			} 
			else {
				int i = keyPath.lastIndexOf ('/');
				if (i == -1) {
					filePart = keyPath;
				} 
				else {
					folder = keyPath.substring (0, i);
					filePart = keyPath.substring (i + 1);

				}
			}

			if (folder.length () > 0)
				return folder + "/" + filePart;
			return filePart;
		}

		/**
		 * Replaces everything after the path's last dot with .lock, or appends .lock when there is
		 * no dot: dir/a.txt gives dir/a.lock and dir/settings gives dir/settings.lock.
		 */
		public String getLockFile (String userId) {
			String path = getFilePath (userId);
			int index = path.lastIndexOf ('.');
			if (index != -1) {
				return path.substring (0, index) + ".lock";
			} 
			else {
				return path + ".lock";
			}
		}

		/**
		 * Returns the full URL given at construction; getValue and storeValue use it as the cache
		 * key.
		 */
		public String getUrl (String userId) {
			return url;
		}
	}

	/**
	 * used for reading EC2 IAM roles metadata
	 */
	class Ec2RoleCredentials {

		private static final String METADATA_URL = "http://169.254.169.254/latest/meta-data/";

		private String accessKeyId;
		private final ConnectionInfo config;
		private String secretAccessKey;
		private String sessionToken;

		public Ec2RoleCredentials (ConnectionInfo config) {
			this.config = config;
		}

		public String getAccessKeyId () {
			return accessKeyId;
		}

		public String getSecretAccessKey () {
			return secretAccessKey;
		}

		public String getSessionToken () {
			return sessionToken;
		}

		/**
		 * Resolves the instance's role name, then fills the three credential fields from that
		 * role's JSON. The name comes first from the security-credentials listing; if that fails
		 * with ApiException or returns nothing, it is taken from iam/info out of
		 * InstanceProfileArn. With no name either way it throws with IAM_ROLE_ERROR_MESSAGE, and
		 * failures of the final credentials fetch propagate.
		 */
		public void fetchCredentials () throws Exception {
			HttpRequest request = DescribeHelper.createRequest (config);
			HttpResponse response = new HttpResponse (request);
			String data = "";
			String roleName = null;

			// discover the role name
			request.setUrl (METADATA_URL + "iam/security-credentials");
			JsonPathReader iAttributeList = new JsonPathReader ();
			iAttributeList.setConfig ("StringProcessingOptions=1");
			try {
				roleName = new HttpResponseReader ().fetch (response, "GET");
			} 
			catch (ApiException ex) {
				// noop
			}
			if (roleName == null || roleName.length () == 0) {
				request.setUrl (METADATA_URL + "iam/info");
				try {
					data = new HttpResponseReader ().fetch (response, "GET");
				} 
				catch (ApiException ex) {
					// noop
				}
				if (data != null && data.length () > 0) {
					iAttributeList.setInput (data);
					iAttributeList.parse ();
					iAttributeList.setXPath ("/json/InstanceProfileArn");

					data = iAttributeList.getXText ();
					data = PlatformUtils.unquote (data, true);
					// The role name is everything after the last slash, so an ARN ending in
					// instance-profile/AppRole gives AppRole; with no slash, lastIndexOf returns
					// -1 and the whole text is kept.
					roleName = data.substring (data.lastIndexOf ('/') + 1);
				}
			}
			if (roleName == null || roleName.length () == 0) {
				throw new Exception (IAM_ROLE_ERROR_MESSAGE);
			}

			request.setUrl (METADATA_URL + "iam/security-credentials/" + roleName);
			data = new HttpResponseReader ().fetch (response, "GET");
			iAttributeList.setInput (data);
			iAttributeList.parse ();
			iAttributeList.setXPath ("/json/AccessKeyId");
			accessKeyId = iAttributeList.getXText ();
			iAttributeList.setXPath ("/json/SecretAccessKey");
			secretAccessKey = iAttributeList.getXText ();
			iAttributeList.setXPath ("/json/Token");
			sessionToken = iAttributeList.getXText ();
		}
	}

	/**
	 * Shared by every instance in the process and keyed by the full URL from getUrl; holds the
	 * last content read or written per URL and is the baseline storeValue checks against.
	 */
	private static final Hashtable<String, CachedValue> CACHE = new Hashtable<String, CachedValue> ();

	private static final String IAM_ROLE_ERROR_MESSAGE = "Unable to get Amazon EC2 credentials, Please make sure an IAM Role is configured.";

	private final static int EXPECTED_ERROR_CODE = 600;

	public static boolean isCloudPath (String url) {
		return CloudPathParser.isS3Url (url) || CloudPathParser.isGcsUrl (url);
	}

	public static SettingsStore create (ConnectionInfo config, String url)
			throws Exception {
		if (CloudPathParser.isGcsUrl (url)) {
			return new GcsStorageConnection (config, url);
		}
		else {
			return new CloudStorageConnection (config, url, CloudPathParser.S3_PREFIXES);
		}

	}

	/**
	 * Parsed form of the constructor URL; null if the URL contained none of the given prefixes.
	 */
	private final CloudPathParser settings;
	protected ConnectionInfo config;

	protected static final boolean SKIP_CHECK = false;
	protected StorageClient httpClient;
	private LogWriter logger;
	private String logFile;
	/**
	 * Set only after configureConnection returns, so a failed configuration is retried on the next
	 * read or write.
	 */
	protected boolean initialized = false;

	/**
	 * Only parses the URL; no client exists until configureConnection runs on first use.
	 */
	protected CloudStorageConnection (ConnectionInfo config, String url, String[] prefixes) {
		this.config = config;
		settings = CloudPathParser.parse (url, prefixes);
	}

	/**
	 * Creates the StorageClient with this object as listener and copies connection properties onto
	 * it. Each property is applied only when present and non-empty, and a numeric or boolean value
	 * that fails to parse is logged under AUTH and skipped instead of aborting setup.
	 */
	private void configureConnection () throws Exception {
		logger = config.getLogger ();
		httpClient = new StorageClient (this);

		httpClient.setBucket (settings.bucket);
		httpClient.setUseSsl (true);
		// firewall, proxy
		String strFirewull = config.getProperty ("FirewallServer");
		if ((strFirewull != null) && (strFirewull.length () > 0))
			httpClient.setFirewallHost (strFirewull);
		// firewall type
		strFirewull = config.getProperty ("FirewallType");
		// A FirewallType of NONE is not passed to the client.
		if ((strFirewull != null) && (strFirewull.length () > 0)
				&& !strFirewull.equals ("NONE"))
			httpClient.setFirewallType (strFirewull);
		// firewall user
		strFirewull = config.getProperty ("FirewallUser");
		if ((strFirewull != null) && (strFirewull.length () > 0))
			httpClient.setFirewallUser (strFirewull);
		// firewall password
		strFirewull = config.getProperty ("FirewallPassword");
		if ((strFirewull != null) && (strFirewull.length () > 0))
			httpClient.setFirewallPassword (strFirewull);
		// firewall port
		strFirewull = config.getProperty ("FirewallPort");
		if ((strFirewull != null) && (strFirewull.length () > 0)) {
			try {
				httpClient.setFirewallPort (PlatformUtils.parseInt (strFirewull, 0));
			} catch (ApiException ex) {
				if (logger != null)
					logger.logException (0, "AUTH", ex);
			}
		}

		// proxy auto detection
		String strProxy = config.getProperty ("ProxyAutoDetect");
		if ((strProxy != null) && (strProxy.length () > 0)) {
			try {
				httpClient.setProxyAutoDetect (PlatformUtils.parseBoolean (strProxy, false));
			} catch (ApiException ex) {
				if (logger != null)
					logger.logException (0, "AUTH", ex);
			}
		}
		// proxy authentication scheme
		strProxy = config.getProperty ("ProxyAuthScheme");
		if ((strProxy != null) && (strProxy.length () > 0))
			httpClient.setProxyAuthScheme (strProxy);
		// proxy SSL type
		strProxy = config.getProperty ("ProxySSLType");
		if ((strProxy != null) && (strProxy.length () > 0)) {
			// AUTO is passed as AUTOMATIC; any other value goes through unchanged.
			if (strProxy.equals ("AUTO"))
				httpClient.setProxySsl ("AUTOMATIC");
			else
				httpClient.setProxySsl (strProxy);
		}
		// proxy server
		strProxy = config.getProperty ("ProxyServer");
		if ((strProxy != null) && (strProxy.length () > 0))
			httpClient.setProxyServer (strProxy);
		// proxy user
		strProxy = config.getProperty ("ProxyUser");
		if ((strProxy != null) && (strProxy.length () > 0))
			httpClient.setProxyUser (strProxy);
		// proxy password
		strProxy = config.getProperty ("ProxyPassword");
		if ((strProxy != null) && (strProxy.length () > 0))
			httpClient.setProxyPassword (strProxy);
		// proxy port
		strProxy = config.getProperty ("ProxyPort");
		if ((strProxy != null) && (strProxy.length () > 0))

		{
			try {
				httpClient.setProxyPort (PlatformUtils.parseInt (strProxy, 0));
			} catch (ApiException ex) {
				if (logger != null)
					logger.logException (0, "AUTH", ex);
			}
		}
		// connection timeout
		String strTimeOut = config.getProperty ("Timeout");
		if ((strTimeOut != null) && (strTimeOut.length () > 0)) {
			try {
				// Timeout is given in seconds and multiplied by 1000, so 30 becomes 30000.
				httpClient.setTimeout (PlatformUtils.parseInt (strTimeOut, 0) * 1000);
			} catch (ApiException ex) {
				if (logger != null)
					logger.logException (0, "AUTH", ex);
			}
		}
		// log file
		logFile = config.getProperty ("Logfile");
		
		// applyDefaults runs before the region lookup; when AWSRegion is missing or empty, the
		// client's own current region is read back and set again.
		applyDefaults ();
		String region = config.getProperty ("AWSRegion");
		if (region == null || region.length () == 0) {
			region = httpClient.getRegion ();
		}
		httpClient.setRegion (region);
	}

	/**
	 * Protected hook that selects the service provider; this version picks Amazon S3 and enables
	 * EC2 role credentials through a client config string.
	 */
	protected void applyDefaults () throws Exception {
		// AWS
		httpClient.setServiceProvider ("AMAZON_S3");
		httpClient.config ("UseEC2RoleCreds=true");
	}

	@Override
	public boolean isReady (String userId) throws Exception {
		return true;
	}

	@Override
	public String getValue (String userId) throws Exception {
		String sURL = settings.getUrl (userId);
		CachedValue result = CACHE.get (sURL);
		if (result != null && result.hasValue ()) {
			return result.value;
		}

		if (!initialized) {
			configureConnection ();
			initialized = true;
		}
		try {
			httpClient.downloadObject (settings.getFilePath (userId));
			byte[] response = httpClient.getObjectData ();
			result = CachedValue.of (response);
		} 
		catch (CodecRuntimeException ex) {
			if (ex.getCode () != EXPECTED_ERROR_CODE) { // error 600 is treated as an empty value
				throw ex;
			}
			result = CachedValue.EMPTY;
		}
		finally {
			if (result != null) {
				CACHE.put (sURL, result);
			}
		}

		return result.value;
	}

	/**
	 * Allows a write when the stored object is empty or missing, or when its hash equals the
	 * cached entry's hash; refuses when the object has content the cache lacks or holds with a
	 * different hash. Example: the cache holds hash H1 and the object now has H2 from another
	 * writer, so the write is refused. Hashes are compared only when both sides have text, so
	 * neither is null there.
	 */
	private boolean isUpdateAllowed (Hashtable<String, CachedValue> CACHE, String sURL,
			CachedValue newValue, CachedValue currentValue) {
		CachedValue mapValue = CachedValue.EMPTY;
		if (CACHE.containsKey (sURL)) {
			mapValue = CACHE.get (sURL);
		}

		boolean notFound = false;
		if (currentValue.hasValue () && !mapValue.hasValue ()) {
			notFound = true;
		} 
		else if (currentValue.hasValue () && mapValue.hasValue ()) {
			if (!currentValue.hash.equals (mapValue.hash)) {
				notFound = true;
			}
		}
		if (notFound)
			return false;
		return true;
	}

	@Override
	public void storeValue (String userId, String value) throws Exception {
		if (!initialized) {
			configureConnection ();
			initialized = true;
		}
		String sURL = settings.getUrl (userId);
		String filePath = settings.getFilePath (userId);
		byte[] originalValue = null;
		CachedValue tempcacheValue = null;
		try {
			httpClient.downloadObject (filePath);
			originalValue = httpClient.getObjectData ();
			tempcacheValue = CachedValue.of (originalValue);
			
		} 
		catch (CodecRuntimeException ex) {
			if (ex.getCode () != EXPECTED_ERROR_CODE) { // error 600 is treated as an empty value
				throw ex;
			}
			tempcacheValue = CachedValue.EMPTY;
		}
		CachedValue newValue = CachedValue.of (PlatformUtils.encodeString (value, "utf-8"));
		boolean isUpdateAllowed = isUpdateAllowed (CACHE, sURL, newValue, tempcacheValue);
		if (isUpdateAllowed) {
			httpClient.setObjectData (PlatformUtils.encodeString (value, "utf-8"));
			httpClient.uploadObject (filePath);
			CACHE.put (sURL, newValue);
		}
		else {
			CACHE.put (sURL, tempcacheValue);
		}
	}

	/**
	 * The StorageClientListener callbacks from here on are mostly empty; only the three log
	 * callbacks and onResponseBody do work.
	 */
	@Override
	public void onProgress (String progressName, int progressIndex)
			throws Exception {
	}

	@Override
	public void onWarning (String e) throws Exception {
	}

	@Override
	public void onStatus(String protocol, String statusCode, String statusText, String rawResponseText) {
	}

	@Override
	public void onCount(int count) {

	}

	@Override
	public void logError (int level, String message) {
		if (logger != null)
			logger.log (0, "AUTH", message);
	}

	@Override
	public void onFlags (int command, int flags,
			boolean[] doneFlag) {
	}

	@Override
	public void onPair(String name, String value) {

	}

	@Override
	public void logWarning (int duration, String operationName, String message) {
		if (logger != null) {
			logger.log (5, "AUTH", operationName);
		}
	}

	@Override
	public void onAttribute (String name, String value) {
	}

	@Override
	public void onHeader(String tag, String name, String type, long length, String date, String charset, String binding, String relationshipName, String additionalData, boolean nullAllowed, boolean identifier) {

	}

	public void onDetail(String referenceId, String columnName, long parentId, String type, String activeStateFlag, String createdDate,
			String lastModifiedDate, String relationshipName, boolean readOnly, boolean required)
	{
	}

	@Override
	public void onRecord (int recordIndex, String name, String language,
			long beginPosition, String unknownEncoding, String uri, String uriParam) {
	}

	@Override
	public void onKeyValue (String key, String value) {
	}

	public void onMark (String serverTimestamp) {
	}

	@Override
	public void onTiming(int group, long xmit, long recv, int status) {

	}

	@Override
	public void onResponseBody(byte[] data, String type, String id, String tag, boolean[] doesResponseSetError) {
		// The caller's array is an out-parameter; its first slot is set to true before the raw
		// body is written to the Logfile path through BaseConnector.writeLog.
		doesResponseSetError[0] = true;
		BaseConnector.writeLog (logFile, "*", data, doesResponseSetError[0]);
	}

	@Override
	public void logMessage (String msg) {
		if (logger != null)
			logger.log (5, "AUTH", msg);
	}

	@Override
	public void onCode (int responseCode) {
	}

	@Override
	public void onBinary (int fileFormat, long memoSize,
			int memoBlockSize, byte[] memoBodyTemplate) {
	}
}
