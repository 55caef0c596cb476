/*
 * Runs a 16-round Feistel cipher over a 64-bit block held as four 16-bit chars, with 18 subkeys:
 * one per round and two in the final step. Decryption reuses the same rounds with the subkeys
 * reversed in place, and their order is restored before return.
 */
package com.dralatec.traceback.integrations.inmobi;

public final class BlockCipher
{

	public BlockCipher()
	{
	}

	public static int[] cryptBlock(char block[], int subkeys[], boolean encrypt)
	{
		int left = (block[0] << 16) + block[1];
		int right = (block[2] << 16) + block[3];
		if(!encrypt)
			reverseArray(subkeys);
		int round = 0;
		while(round < 16) 
		{
			int mixed = left ^ subkeys[round];
			int substituted = substitute(mixed);
			int next = right ^ substituted;
			right = mixed;
			left = next;
			round++;
		}
		int outRight = subkeys[16] ^ left;
		int outLeft = subkeys[17] ^ right;
		int result[] = new int[2];
		result[0] = outLeft;
		result[1] = outRight;
		block[0] = (char)(result[0] >>> 16);
		block[1] = (char)result[0];
		block[2] = (char)(result[1] >>> 16);
		block[3] = (char)result[1];
		if(!encrypt)
			reverseArray(subkeys);
		return result;
	}

	private static void reverseArray(int values[])
	{
		for(int i = 0; i < values.length / 2; i++)
		{
			int temp = values[i];
			values[i] = values[-1 + (-i + values.length)];
			values[-1 + (-i + values.length)] = temp;
		}

	}

	private static int substitute(int i)
	{
		CipherTables ciphertables = CipherTables.instance;
		// For i = 0x12345678 the lookups are tables[0][0x12], tables[1][0x34], tables[2][0x56] and
		// tables[3][0x78], combined as ((t0 + t1) ^ t2) + t3.
		return ciphertables.tables[3][255 & i] + (ciphertables.tables[2][255 & i >>> 8] ^ ciphertables.tables[0][i >>> 24] + ciphertables.tables[1][255 & i >>> 16]);
	}
}
