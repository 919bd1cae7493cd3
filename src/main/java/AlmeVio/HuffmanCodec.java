package AlmeVio;

import java.nio.ByteBuffer;
import org.eclipse.jetty.http.compression.EncodingException;
import org.eclipse.jetty.http.compression.HuffmanDecoder;
import org.eclipse.jetty.http.compression.HuffmanEncoder;

/**
 * The HPACK Huffman code (RFC 7541 Appendix B) for header names and values.
 */
class HuffmanCodec {
	public static byte[] encode(String text) {
		ByteBuffer buffer = ByteBuffer.allocate(HuffmanEncoder.octetsNeeded(text));
		HuffmanEncoder.encode(buffer, text);
		return buffer.array();
	}

	public static String decode(byte[] data) {
		HuffmanDecoder decoder = new HuffmanDecoder();
		decoder.setLength(data.length);
		try {
			return decoder.decode(ByteBuffer.wrap(data));
		} catch (EncodingException e) {
			throw new DecodeException(9, "COMPRESSION_ERROR: " + e.getMessage());
		}
	}
}
