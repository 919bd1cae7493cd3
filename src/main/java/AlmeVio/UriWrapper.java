/*
 * Wraps a java.net.URI, filling in well-known default ports and resolving base and relative URLs
 * against the wrapped address.
 */
package AlmeVio;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

public class UriWrapper {
	private URI uri;
	
	public UriWrapper(String targetUri) throws URISyntaxException {
		this.uri = new URI(targetUri);
	}
	
	public String getAuthority() {
		return uri.getAuthority();
	}
	public String getHost() {
		return uri.getHost();
	}
	public String getPath() {
		return uri.getPath();
	}
	public String getPathString() {
		return uri.getPath();
	}
	public int getPort() {
		// A port of 0 or less, including the -1 URI gives when none is set, falls back to the
		// scheme default: 80 http, 443 https, 21 ftp, 22 ssh, otherwise -1.
		return uri.getPort() > 0 ? uri.getPort() : defaultPort();
	}
	
	private int defaultPort() {
		int defaultPort = -1;
		String scheme = getScheme();
		if (scheme.equals("http")) {
			defaultPort = 80;
		} else if (scheme.equals("https")) {
			defaultPort = 443;
		} else if (scheme.equals("ftp")) {
			defaultPort = 21;
		} else if (scheme.equals("ssh")) {
			defaultPort = 22;
		}
		
		return defaultPort;
	}
	
	public String getScheme() {
		return uri.getScheme();
	}

	public boolean isDefaultPort() {
		// Also true when no port is given and the scheme is none of the four known ones, since
		// both sides are then -1.
		return getPort() == defaultPort();
	}
	
	public String getBaseUrl() throws URISyntaxException {
		return resolveBase(false);
	}
	public String resolveBase(boolean escapeRequired) throws URISyntaxException {
		return (PlatformUtils.isDirectoryPath(uri.getPath()) ? uri.resolve("..") : uri.resolve(".")).toString();
	}
	
	public String resolve(String relativePath) throws MalformedURLException {
		return resolve(relativePath, false);
	}
	
	public String resolve(String relativePath, boolean escapeRequired) throws MalformedURLException {
		// The relative path is appended to the current path before resolving, so path /a/b/ with c
		// gives /a/b/c.
		return uri.resolve(uri.getPath() + relativePath).toString();
	}
	
	// When java.net.URI finds no host, the whole string is set as the host.
	public static String parseHost(String originalUrl) throws NoSuchFieldException, IllegalAccessException {
		URI uri = URI.create(originalUrl);
		if (uri.getHost() == null) {
			Field field = URI.class.getDeclaredField("host");
			field.setAccessible(true);
			field.set(uri,originalUrl);
		}
		
		return uri.getHost();
	}
}
