package AlmeVio;

/**
 * A certificate's issuer or subject name.
 */
class SizeBlock extends ElementCodec {
}
