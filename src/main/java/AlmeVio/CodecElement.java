package AlmeVio;

/**
 * An element of a SET OF.
 */
class CodecElement extends ElementCodec {
}
