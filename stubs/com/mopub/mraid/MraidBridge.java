// Stand-in for the MoPub ad SDK: the bridge between an MRAID web view and the SDK, which notes a user's click.
package com.mopub.mraid;

public class MraidBridge {
    boolean mIsClicked;
}
