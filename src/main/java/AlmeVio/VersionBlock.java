package AlmeVio;

/**
 * The certificate's signature algorithm.
 */
class VersionBlock extends ElementCodec {
}
