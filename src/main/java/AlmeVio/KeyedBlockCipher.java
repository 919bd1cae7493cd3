/*
 * Ties BlockCipherCore's block routines to one key, expanding it into round keys and tables once
 * at construction.
 */
package AlmeVio;

class KeyedBlockCipher extends BlockCipherBase {

	private int[] roundKeys = new int[40];
	private int[] tables = new int[1024];

	KeyedBlockCipher(byte[] bytes, byte[] initialVector, int direction, int type, int valueType) {
		super(initialVector, 16, 16, direction, type, valueType);
		BlockCipherCore.initKey(bytes, roundKeys, tables);
		keyReady = true;
		ivReady = true;
	}

	@Override
	protected void transformBlock() throws Exception {
		// Modes 3 and 4 decrypt the current block; every other mode encrypts it.
		if (mode == 4 || mode == 3)
			BlockCipherCore.decryptBlock(block, roundKeys, tables);
		else
			BlockCipherCore.encryptBlock(block, roundKeys, tables);
	}
}
