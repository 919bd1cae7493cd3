package AlmeVio;

/**
 * The 64-bit SHA-2 core with its own starting values: SHA-512.
 */
class VariantBase extends LongDigestBase {
}
