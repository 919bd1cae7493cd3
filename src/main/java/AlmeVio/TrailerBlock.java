package AlmeVio;

/**
 * The certificate's subject public key info.
 */
class TrailerBlock extends ElementCodec {
}
