package AlmeVio;

/**
 * The settings text kept in a Google Cloud Storage object (gs://bucket/path), read and written
 * through the storage's XML API.
 */
class GcsStorageConnection extends CloudStorageConnection {

	GcsStorageConnection (ConnectionInfo config, String url) {
		super (config, url, CloudPathParser.GCS_PREFIXES);
	}

	@Override
	protected void applyDefaults () throws Exception {
		httpClient.setServiceProvider ("GOOGLE_STORAGE");
	}
}
