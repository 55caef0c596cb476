package com.ixtenix.vessel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Offers the player a saved game found for them, and applies their choice: restore it, or start anew.
 */
public final class UserStateManager {
    static final String PREFERENCES = "vessel_user_state";
    /** Key of the player's current saved state (the saved game's JSON) in the preferences. */
    static final String SAVED_STATE = "saved_state";

    private static SharedPreferences preferences;
    private static int offeredResponseCode;
    private static String offeredSavedGame;

    private UserStateManager() {
    }

    /** Shows the restore dialog for the saved game; the player's choice comes back with the response code. */
    public static void offerRestore(Context context, int responseCode, String savedGame) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        offeredResponseCode = responseCode;
        offeredSavedGame = savedGame;
        RestoreStateDialog dialog = new RestoreStateDialog(context);
        dialog.setResponseCode(responseCode);
        dialog.setRestoreResponse(savedGame);
        dialog.show();
    }

    /** The offered saved game becomes the player's current state. */
    public static void userRequestsRestore(int responseCode) {
        if (isOffered(responseCode)) {
            preferences.edit().putString(SAVED_STATE, offeredSavedGame).apply();
            offeredSavedGame = null;
        }
    }

    /** The offer and the saved state are dropped, so the game starts anew. */
    public static void userRequestsNewGame(int responseCode) {
        if (isOffered(responseCode)) {
            preferences.edit().remove(SAVED_STATE).apply();
            offeredSavedGame = null;
        }
    }

    private static boolean isOffered(int responseCode) {
        return offeredSavedGame != null && responseCode == offeredResponseCode;
    }
}
