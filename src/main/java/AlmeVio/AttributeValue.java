package AlmeVio;

/**
 * An attribute value in a SET OF attribute values.
 */
class AttributeValue extends CodecElement {
}
