/*
 * Pairs a byte array with a read position that starts at zero.
 */
package AlmeVio;

class ByteCursor {
	ByteCursor() {
	}
	byte[] buffer;
	int position = 0;	
}
