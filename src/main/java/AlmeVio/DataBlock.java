package AlmeVio;

/**
 * The certificate's validity.
 */
class DataBlock extends ElementCodec {
}
