/*
 * Sets up a digest with 224-bit output on the long-word digest base. initState installs eight
 * fixed starting words, and clone builds a new instance and copies the running state into it.
 */
package AlmeVio;

public class Digest224 extends LongDigestBase {
	public Digest224() {
		digestBits = 224;

		try {
			initState();
		} catch (Exception e) {
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Digest224 digest = new Digest224();
		copyStateTo(digest);
		return digest;
	}

	@Override
	public void initState() throws CryptoException2 {
		// Runs before the assignments, so these eight values are what is left in state[0..7].
		super.initState();

		// initial hash values for the 224-bit output
		state[0] = -8341449602262348382L;
		state[1] = 8350123849800275158L;
		state[2] = 2160240930085379202L;
		state[3] = 7466358040605728719L;
		state[4] = 1111592415079452072L;
		state[5] = 8638871050018654530L;
		state[6] = 4583966954114332360L;
		state[7] = 1230299281376055969L;
	}
}
