package com.mopub.mraid;

/**
 * The connectors' helper in MoPub's MRAID package: tells whether a bridge saw the user's click.
 */
public final class TBMraidBridge {

    public static boolean wasClicked(MraidBridge bridge) {
        return bridge.mIsClicked;
    }
}
