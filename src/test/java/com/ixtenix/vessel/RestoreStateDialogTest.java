/*
 * Runs VesselActivity under Robolectric with a saved game in its starting intent, then checks the
 * restore dialog it shows: the level, highscore and currencies it displays, how its restore,
 * new-game, yes and no buttons change the dialog and the SAVED_STATE preference, and which rows it
 * hides when keys are missing from the saved JSON.
 */
package com.ixtenix.vessel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.ixtenix.o7vessel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RestoreStateDialogTest {
    /**
     * The five values are all distinct, so each assertion can tell which key fed which view; 30, 7
     * and 2 are expected in currency rows 1, 2 and 3.
     */
    private static final String SAVED_GAME = "{\"u\":{\"l\":5,\"hS\":1200,\"gold\":30,\"gems\":7,\"fuel\":2}}";

    private static Dialog start(String savedGame) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VesselActivity.class)
                .putExtra(VesselActivity.EXTRA_SAVED_GAME, savedGame);
        // setup drives the activity through its start-up lifecycle, so the dialog is already
        // showing when this returns.
        Robolectric.buildActivity(VesselActivity.class, intent).setup();
        // The most recently shown dialog; the tests assume it is the restore dialog, which the
        // first test checks.
        return ShadowDialog.getLatestDialog();
    }

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(UserStateManager.PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
     */
    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsLevelHighscoreAndCurrenciesOfTheSavedGame() {
        Dialog dialog = start(SAVED_GAME);
        assertTrue(dialog instanceof RestoreStateDialog && dialog.isShowing());
        assertEquals("Level: 5\nHighscore: 1200", text(dialog, R.id.dlgRestoreStateLevelHighscore));
        assertEquals("30", text(dialog, R.id.txbRestoreCurrency1));
        assertEquals("7", text(dialog, R.id.txbRestoreCurrency2));
        assertEquals("2", text(dialog, R.id.txbRestoreCurrency3));
        assertTrue(shown(dialog, R.id.masterRestoreCurrency3) && shown(dialog, R.id.tblLoadHints));
        assertFalse(shown(dialog, R.id.llRestoreYesNo));
    }

    @Test
    public void restoreMakesTheSavedGameCurrent() {
        Dialog dialog = start(SAVED_GAME);
        dialog.findViewById(R.id.btnRestoreGame).performClick();
        assertFalse(dialog.isShowing());
        // The exact JSON string from the intent must end up stored unchanged under SAVED_STATE.
        assertEquals(SAVED_GAME, preferences().getString(UserStateManager.SAVED_STATE, null));
    }

    @Test
    public void newGameAsksFirstAndStartsAnewOnYes() {
        // Seeds a value so that the null checked at the end proves Yes removed the stored state,
        // rather than that none was ever written.
        preferences().edit().putString(UserStateManager.SAVED_STATE, "{}").commit();
        Dialog dialog = start(SAVED_GAME);
        dialog.findViewById(R.id.btnStartNewGame).performClick();
        assertTrue(shown(dialog, R.id.llRestoreYesNo));
        assertFalse(shown(dialog, R.id.btnRestoreGame) || shown(dialog, R.id.savedGameFoundLayout));

        // No must bring back the first view and leave the dialog open.
        dialog.findViewById(R.id.btnNoNewGame).performClick();
        assertFalse(shown(dialog, R.id.llRestoreYesNo));
        assertTrue(shown(dialog, R.id.btnRestoreGame) && shown(dialog, R.id.tblLoadHints) && dialog.isShowing());

        dialog.findViewById(R.id.btnStartNewGame).performClick();
        dialog.findViewById(R.id.btnYesNewGame).performClick();
        assertFalse(dialog.isShowing());
        assertNull(preferences().getString(UserStateManager.SAVED_STATE, null));
    }

    @Test
    public void missingLevelFallsBackAndHidesEveryCurrency() {
        Dialog dialog = start("{\"u\":{\"gold\":30,\"gems\":7,\"fuel\":2}}");
        // Without the level and highscore keys the dialog shows 1 and 0, and it hides all three
        // currency rows even though gold, gems and fuel are present.
        assertEquals("Level: 1\nHighscore: 0", text(dialog, R.id.dlgRestoreStateLevelHighscore));
        assertFalse(shown(dialog, R.id.masterRestoreCurrency1) || shown(dialog, R.id.masterRestoreCurrency2)
                || shown(dialog, R.id.masterRestoreCurrency3));
    }

    @Test
    public void missingThirdCurrencyHidesOnlyItsRow() {
        // Only the fuel key is left out, so rows 1 and 2 must stay visible.
        Dialog dialog = start("{\"u\":{\"l\":2,\"hS\":10,\"gold\":30,\"gems\":7}}");
        assertTrue(shown(dialog, R.id.masterRestoreCurrency1) && shown(dialog, R.id.masterRestoreCurrency2));
        assertFalse(shown(dialog, R.id.masterRestoreCurrency3));
    }
}
