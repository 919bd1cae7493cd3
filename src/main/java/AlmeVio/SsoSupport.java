package AlmeVio;

/**
 *	SSO utilities.
 */
public class SsoSupport
{
	/**
	 * Static utility class; no instances.
	 */
	private SsoSupport()
	{
	}

	/**
	 *	Gets SSO provider.
	 *	@param	conn	Connection
	 *	@return	SSO provider
	 */
	public static SsoProvider detectProvider(ApiConnection conn)
		throws ConnectorException
	{
		// Parsed SSO properties are checked before connection settings for each name, in the order
		// listed. The auth scheme is used only when every name is blank.
		PropertyMap props = loadProperties(conn);
		String sppv = null;
		String[] names = { "IdpName", "IdProvider", "SSOProvider", "IdPType" };
		for (String name : names)
		{
			if (!PlatformUtils.isBlank(props.get(name)))
			{
				sppv = props.get(name);
				break;
			}
			if (!PlatformUtils.isBlank(conn.get(name)))
			{
				sppv = conn.get(name);
				break;
			}
		}
		if (PlatformUtils.isBlank(sppv))
			sppv = conn.get("authscheme");
		SsoProvider ssoProvider = SsoProvider.NONE;
		if (!PlatformUtils.isBlank(sppv))
		{
			// Matching ignores case. Any value not listed here maps to NONE.
			if (PlatformUtils.equalsIgnoreCase(sppv, "OKTA"))
				ssoProvider = SsoProvider.OKTA;
			else if (PlatformUtils.equalsIgnoreCase(sppv, "ADFS"))
				ssoProvider = SsoProvider.ADFS;
			else if (PlatformUtils.equalsIgnoreCase(sppv, "AzureAD"))
				ssoProvider = SsoProvider.AZURE_AD;
			else if (PlatformUtils.equalsIgnoreCase(sppv, "OneLogin"))
				ssoProvider = SsoProvider.ONE_LOGIN;
			else if (PlatformUtils.equalsIgnoreCase(sppv, "PingFederate"))
				ssoProvider = SsoProvider.PING_FEDERATE;
		}
		return ssoProvider;
	}

	/**
	 *	Gets provider name.
	 *	@param	ssoProvider	SSO provider
	 *	@return	Provider name
	 */
	public static String providerName(SsoProvider ssoProvider)
	{
		// Returns an empty string for NONE and any unlisted provider.
		String sppv = "";
		if (ssoProvider == SsoProvider.OKTA)
			sppv = "OKTA";
		else if (ssoProvider == SsoProvider.ADFS)
			sppv = "ADFS";
		else if (ssoProvider == SsoProvider.AZURE_AD)
			sppv = "AzureAD";
		else if (ssoProvider == SsoProvider.ONE_LOGIN)
			sppv = "OneLogin";
		else if (ssoProvider == SsoProvider.PING_FEDERATE)
			sppv = "PingFederate";
		return sppv;
	}

	/**
	 *	Parse SSO properties.
	 *	@param	conn	Connection
	 *	@param	out	Output row
	 *	@throws	ConnectorException
	 */
	public static void loadSsoProperties(ApiConnection conn, OutputRow out)
		throws ConnectorException
	{
		// Unlike loadProperties, entries are copied to the row as-is, without key deduplication or
		// whitespace removal.
		if (!PlatformUtils.isBlank(conn.get("SSOProperties")))
		{
			try
			{
				SsoParser parser = new SsoParser(
					conn.get("SSOProperties"));
				SsoEntry entry;
				while ((entry = parser.next()) != null)
				{
					out.put(entry.name, entry.value);
				}
			}
			catch (Exception ex)
			{
				// Any parse failure is rethrown as a ConnectorException that keeps the cause.
				throw new ConnectorException("",
					PlatformUtils.errorMessage(ex), ex);
			}
		}
	}

	/**
	 *	Gets SSO user name.
	 *	@param	conn	Connection
	 *	@return	User name
	 *	@throws	ConnectorException
	 */
	public static String getUserName(ApiConnection conn)
		throws ConnectorException
	{
		return findUserName(conn, loadProperties(conn));
	}

	/**
	 *	Finds SSO user name.
	 *	@param	conn	Connection
	 *	@param	props	Properties
	 *	@return	User name
	 */
	public static String findUserName(ApiConnection conn, PropertyMap props)
	{
		// For each name, the SSO property wins over the connection setting. The plain "user"
		// setting is the last fallback.
		String[] names = new String[] {
			"IdpSystemUserName", "SSOUser", "IdpUser" };
		for (String s : names)
		{
			if (!PlatformUtils.isBlank(props.get(s)))
				return props.get(s);
			if (!PlatformUtils.isBlank(conn.get(s)))
				return conn.get(s);
		}
		return conn.get("user");
	}

	/**
	 *	Gets SSO password.
	 *	@param	conn	Connection
	 *	@return	Password
	 *	@throws	ConnectorException
	 */
	public static String getPassword(ApiConnection conn)
		throws ConnectorException
	{
		return findPassword(conn, loadProperties(conn));
	}

	/**
	 *	Finds SSO password.
	 *	@param	conn	Connecton
	 *	@param	props	Properties
	 *	@return	Password
	 */
	public static String findPassword(ApiConnection conn, PropertyMap props)
	{
		// Same lookup order as findUserName, with "password" as the last fallback.
		String[] names = new String[] {
			"IdpSystemPassword", "SSOPassword", "IdPPassword" };
		for (String s : names)
		{
			if (!PlatformUtils.isBlank(props.get(s)))
				return props.get(s);
			if (!PlatformUtils.isBlank(conn.get(s)))
				return conn.get(s);
		}
		return conn.get("password");
	}

	/**
	 *	Gets SSO login URL.
	 *	@param	conn	Connection
	 *	@param	ssoProvider	Provider
	 *	@return	Login URL
	 *	@throws	ConnectorException
	 */
	public static String getLoginUrl(ApiConnection conn,
		SsoProvider ssoProvider)
		throws ConnectorException
	{
		return findLoginUrl(conn, loadProperties(conn), ssoProvider);
	}

	/**
	 *	Finds login URL.
	 *	@param	conn	Connection
	 *	@param	props	Properties
	 *	@param	ssoProvider	SSO provider
	 *	@return	Login URL
	 */
	public static String findLoginUrl(ApiConnection conn, PropertyMap props,
		SsoProvider ssoProvider)
	{
		String[] names;
		// Okta checks its embed-link names before IdpUrl; other providers check only IdpUrl.
		// SSOLoginUrl is the fallback.
		if (ssoProvider == SsoProvider.OKTA)
			names = new String[] { "OktaAppEmbedLink", "AppEmbedLink",
				"IdpUrl" };
		else
			names = new String[] { "IdpUrl" };
		for (String res : names)
		{
			if (!PlatformUtils.isBlank(props.get(res)))
				return props.get(res);
			if (!PlatformUtils.isBlank(conn.get(res)))
				return conn.get(res);
		}
		return conn.get("SSOLoginUrl");
	}

	/**
	 *	Encodes form value.
	 *	@param	s	Value
	 *	@return	Encoded value
	 *	@throws	ConnectorException
	 */
	public static String encodeValue(String s)
		throws ConnectorException
	{
		UrlEncoder enc = new UrlEncoder();
		return enc.encode(s);
	}

	/**
	 *	Gets MFA passcode.
	 *	@param	conn	Connection
	 *	@param	props	SSO properties
	 *	@return	Passcode
	 */
	public static String getMfaPassCode(ApiConnection conn,
		PropertyMap props)
	{
		// The SSO property takes precedence over the connection setting.
		return PlatformUtils.firstNonEmpty(
			props.get("MFAPassCode"),
			conn.get("MFAPassCode"));
	}

	/**
	 * Builds a map from the SSOProperties setting. Entries with a null key are skipped, and the
	 * first occurrence of a key wins. All whitespace is stripped from values, so "a b" becomes
	 * "ab", and a null value becomes an empty string.
	 */
	static PropertyMap loadProperties(ApiConnection conn)
		throws ConnectorException
	{
		PropertyMap props;
		try
		{
			String sppv = conn.get("SSOProperties");
			props = new PropertyMap();
			if (!PlatformUtils.isBlank(sppv))
			{
				SsoParser parser = new SsoParser(sppv);
				SsoEntry entry;
				while ((entry = parser.next()) != null)
				{
					if (entry.key != null)
					{
						if (!props.containsKey(entry.key))
						{
							String value = PlatformUtils.replaceAll(
								(entry.value == null ? "" : entry.value),
								"\\s+", "");
							props.put(entry.key, value);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Parse errors are wrapped so callers see only ConnectorException.
			throw new ConnectorException("",
				PlatformUtils.errorMessage(ex), ex);
		}
		return props;
	}
}
