package AlmeVio;

import java.util.Hashtable;

/** AES keys already derived for an archive, by password and salt, so each is derived once. */
class DecryptionCache extends Hashtable<String, byte[]> {
}
