package AlmeVio;

/**
 * An encryptor or decryptor made by a CipherBase.
 */
public interface CipherTransform extends CipherEngine {
}
