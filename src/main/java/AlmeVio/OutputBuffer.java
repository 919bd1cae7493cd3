package AlmeVio;

/**
 * A DerOutputStream under the name the set codecs use.
 */
class OutputBuffer extends DerOutputStream {
}
