/*
 * Holds settings with defaults of method "LZMA", lc=1, lp=1, a fixed dictionary size and default
 * property bytes. fromDictSize replaces the size and takes the method name from it.
 */
package AlmeVio;

class LzmaProperties {
	String method = "LZMA";
	int lc = 1;
	int lp = 1;
	long dictSize = 196865L;
	byte[] props = FipsConfig.DEFAULT_LZMA_PROPS;

	boolean isDefault() {
		// Only lc and lp are checked; dictSize, method and props do not affect the result.
		return (lc == 1) && (lp == 1);
	}

	public static LzmaProperties fromDictSize(long dictSize) {
		LzmaProperties instance = new LzmaProperties();
		instance.dictSize = dictSize;
		instance.method = CompressionMethods.nameOf(dictSize);
		return instance;
	}
}
