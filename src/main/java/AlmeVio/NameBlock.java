package AlmeVio;

/**
 * The certificate's serial number.
 */
class NameBlock extends ElementCodec {
}
