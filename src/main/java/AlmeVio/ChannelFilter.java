package AlmeVio;

import java.io.ByteArrayOutputStream;

/**
 * Takes terminal control sequences (ESC [ ... final byte, ESC and one byte) and NUL bytes out of
 * the data a shell channel receives; a sequence split across two calls is still taken out.
 */
class ChannelFilter
{
	/* 0 plain text, 1 after ESC, 2 inside a control sequence */
	private int state;

	public byte[] apply(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		for (byte b : data) {
			if (state == 1) {
				state = b == '[' ? 2 : 0;
			} else if (state == 2) {
				state = b >= 0x40 && b <= 0x7e ? 0 : 2;
			} else if (b == 0x1b) {
				state = 1;
			} else if (b != 0) {
				out.write(b);
			}
		}
		return out.toByteArray();
	}
}
