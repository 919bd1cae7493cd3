/*
 * PKCE helpers: build a verifier from random strings, name the challenge method, and compute the
 * challenge. Method 1 means S256, where the challenge is the encoded SHA-256 digest of the
 * verifier; any other value means plain, where the verifier itself is sent.
 */
package AlmeVio;

public class PkceUtil
{
	public static String generateVerifier()
	{
		StringBuilder sb = new StringBuilder();
		// Five random strings are concatenated; a call that throws is skipped, so the verifier is
		// shorter, and empty if all five fail.
		for (int i = 0; i < 5; i++)
		{
			try
			{
				sb.append(PlatformUtils.nextRandomString());
			}
			catch (ApiException ignored) { }
		}
		return sb.toString();
	}

	public static String getMethodName(PkceSettings p_oConn)
	{
		// Method 1 selects the SHA-256 challenge
		if (p_oConn.getChallengeMethod() == 1)
			return "S256";
		else
			return "plain";
	}

	public static String computeChallenge(PkceSettings p_oConn)
			throws ApiException
	{
		String strVerifier = p_oConn.getCodeVerifier();

		if (p_oConn.getChallengeMethod() == 1)
			return PlatformUtils.encodeBytes(CryptoUtil.digest("SHA-256", PlatformUtils.toBytes(strVerifier)));
		else
			return strVerifier;
	}
}
