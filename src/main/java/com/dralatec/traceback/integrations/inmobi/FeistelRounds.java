/*
 * Runs the same round as BlockCipher, but the round count and substitution tables are passed in.
 * The last two subkeys whiten the result, which goes into output instead of back into a char
 * block. For decryption the subkeys are reversed first to last, so the caller's array is back in
 * order on return.
 */
package com.dralatec.traceback.integrations.inmobi;

public final class FeistelRounds
{

	public FeistelRounds()
	{
	}

	public static void processBlock(int left, int right, boolean encrypt, int rounds, int subkeys[], int sBoxes[][], int output[])
	{
		if(!encrypt)
			reverseArray(subkeys);
		int round = 0;
		int currentRight = right;
		int currentLeft = left;
		while(round < rounds) 
		{
			int mixed = currentLeft ^ subkeys[round];
			int partial = sBoxes[2][255 & mixed >>> 8] ^ sBoxes[0][mixed >>> 24] + sBoxes[1][255 & mixed >>> 16];
			int next = currentRight ^ sBoxes[3][255 & mixed] + partial;
			currentRight = mixed;
			currentLeft = next;
			round++;
		}
		int outRight = currentLeft ^ subkeys[subkeys.length - 2];
		int outLeft = currentRight ^ subkeys[subkeys.length - 1];
		if(!encrypt)
			reverseArray(subkeys);
		output[0] = outLeft;
		output[1] = outRight;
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
}
