package AlmeVio;

/**
 * The version inside the certificate's [0] header.
 */
class HeaderContent extends ElementCodec {
}
