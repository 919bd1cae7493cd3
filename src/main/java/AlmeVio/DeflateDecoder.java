package AlmeVio;

/** The raw deflate engine under the name the zip reader uses. */
class DeflateDecoder extends DecompressEngine {
}
