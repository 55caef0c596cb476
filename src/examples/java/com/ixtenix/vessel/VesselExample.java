/*
 * Launches VesselActivity with a saved-game JSON extra and reads four text views of the dialog
 * that start-up shows. It then presses restore or starts a new game and prints the saved state the
 * preferences hold afterwards. setup runs create, start and resume, so the dialog already exists
 * when it is fetched.
 */
package com.ixtenix.vessel;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ixtenix.o7vessel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The game's start: launches VesselActivity with the saved game given (see README), prints what the
 * restore dialog shows, makes the player's choice and prints the player's saved state after it.
 */
@RunWith(RobolectricTestRunner.class)
public class VesselExample {

    @Test
    public void run() {
        String savedGame = System.getProperty("savedGame", "{\"u\":{\"l\":12,\"hS\":4800,\"gold\":250,\"gems\":9,\"fuel\":3}}");
        // Only the exact value new starts a new game; any other value, or none, restores.
        boolean restore = !"new".equals(System.getProperty("choice", "restore"));

        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(VesselActivity.class, new Intent(context, VesselActivity.class)
                .putExtra(VesselActivity.EXTRA_SAVED_GAME, savedGame)).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.dlgRestoreStateLevelHighscore, R.id.txbRestoreCurrency1, R.id.txbRestoreCurrency2,
                R.id.txbRestoreCurrency3}) {
            TextView view = dialog.findViewById(id);
            // isShown is false when the view or any ancestor is not visible, and such a view is
            // marked hidden.
            System.out.println(context.getResources().getResourceEntryName(id) + ": " + view.getText()
                    + (view.isShown() ? "" : " (hidden)"));
        }

        if (restore) {
            dialog.findViewById(R.id.btnRestoreGame).performClick();
        } else {
            // A new game takes two presses, start and then the confirming yes.
            dialog.findViewById(R.id.btnStartNewGame).performClick();
            dialog.findViewById(R.id.btnYesNewGame).performClick();
        }
        // getString gives null when no state was written, which prints as null.
        System.out.println((restore ? "restored" : "new game") + ", saved state: " + context.getSharedPreferences(
                UserStateManager.PREFERENCES, Context.MODE_PRIVATE).getString(UserStateManager.SAVED_STATE, null));
    }
}
