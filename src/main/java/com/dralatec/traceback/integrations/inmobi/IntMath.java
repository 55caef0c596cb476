/*
 * Static int helpers built on Java's truncating division and remainder.
 */
package com.dralatec.traceback.integrations.inmobi;

public final class IntMath
{

	public IntMath()
	{
	}

	public static int divide(int i, int j)
	{
		return i / j;
	}

	public static int previousIndex(int i, int j)
	{
		// Steps back one place in a ring of size j, wrapping around: i = 0 and j = 5 give (5 - 1)
		// % 5 = 4.
		return (j + (-1 + i)) % j;
	}

	public static int remainder(int i, int j)
	{
		return i % j;
	}

	public static int multiplyAdd(int i, int j, int k)
	{
		return j + i * k;
	}
}
