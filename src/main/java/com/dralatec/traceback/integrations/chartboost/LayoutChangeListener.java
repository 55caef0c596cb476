/*
 * Responds to every layout change of the view it is attached to by asking the held
 * ChartboostConnector to display an ad in testing mode. Any exception from that call is passed to
 * the connector's agent as an integration error, so it never reaches the layout pass.
 */
package com.dralatec.traceback.integrations.chartboost;

import android.view.View;

final class LayoutChangeListener implements View.OnLayoutChangeListener
{
	LayoutChangeListener(ChartboostConnector connector) {
		super();

		this.connector = connector;
	}

	@Override
	public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft,
					   int oldTop, int oldRight, int oldBottom)
	{
		try {

			connector.displayAdForTesting(true);

		} catch (Exception ex) {

			connector.getAgent().sendErrorForIntegration(decodeString("").intern(),
					decodeString("").intern(), decodeString("").intern(), ex);
		}
	}

	// Each char after the first is XORed with its index times the first char and the key
	private static String decodeString(String s)
	{
		char chars[] = s != null ? s.toCharArray() : null;
		char first = chars[0];
		// The output is one char shorter than the input because the first char serves only as the
		// per-index multiplier.
		char decoded[] = new char[chars.length - 1];
		for(int i = 1; i < chars.length; i++)
		{
			decoded[i - 1] = (char)(chars[i] ^ i * first ^ xorKey);
		}
		return new String(decoded);
	}

	private static long xorKey = -458138928676866819L;

	private ChartboostConnector connector;
}
