package com.ixtenix.vessel;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game's start: offers the saved game found for the player, which it is started with (extra
 * {@link #EXTRA_SAVED_GAME}).
 */
public class VesselActivity extends Activity {
    public static final String EXTRA_SAVED_GAME = "savedGame";
    static final int RESTORE_RESPONSE_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String savedGame = getIntent().getStringExtra(EXTRA_SAVED_GAME);
        if (savedGame != null) {
            UserStateManager.offerRestore(this, RESTORE_RESPONSE_CODE, savedGame);
        }
    }
}
