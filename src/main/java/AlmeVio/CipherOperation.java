package AlmeVio;

/**
 * An encryptor or decryptor made by a CipherSpecBase.
 */
public interface CipherOperation extends CipherEngine {
}
