/*
 * Shows a full-screen dialog that offers to restore a saved game or start a new one, and displays
 * the saved level, high score and up to three currency values taken from a JSON response. Before
 * the dialog is created, the caller passes the response text through setRestoreResponse and a code
 * through setResponseCode: onCreate parses the text, and the click handlers forward the code to
 * UserStateManager. Choosing to start over first swaps the restore panel for a yes/no
 * confirmation. "No" swaps it back, while "restore" and "yes" dismiss the dialog and pass the
 * choice on.
 */
package com.ixtenix.vessel;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.o7vessel.R;
import com.ixtenix.vessel.dialogs.VesselQueueableDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class RestoreStateDialog extends VesselQueueableDialog {


    private OutlineableTextView txbRestoreCurrency1;
    private OutlineableTextView txbRestoreCurrency2;
    private OutlineableTextView txbRestoreCurrency3;
    private RelativeLayout masterRestoreCurrency1;
    private RelativeLayout masterRestoreCurrency2;
    private RelativeLayout masterRestoreCurrency3;
    private TextView dlgSavedGameFound;
    private LinearLayout savedGameFoundLayout;
    private LinearLayout btnRestore;
    private LinearLayout btnNew;
    private LinearLayout llRestoreYesNo;
    private View viewSeparatorRestore;
    private LinearLayout tblLoadHints;
    private OutlineableTextView dlgRestoreStateLevelHighscore;
    /**
     * Passed unchanged to UserStateManager by whichever of restore or new game is chosen; it stays
     * 0 unless setResponseCode is called first.
     */
    private int mResponseCode;
    /**
     * Raw JSON text, parsed only once, in onCreate through initialiseRestoreFields; setting it
     * after the dialog is created does not refresh the values shown.
     */
    private String mRestoreResponse;

    RestoreStateDialog(@NonNull Context context) {
        super(context, R.style.FullHeightDialog);
    }

    void setResponseCode(int responseCode) {

        mResponseCode = responseCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate and before the content view is set.
        Util.setWindowToFullScreen(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_restore_state);

        Button yesNewGameButton = findViewById(R.id.btnYesNewGame);
        Button noNewGameButton = findViewById(R.id.btnNoNewGame);

        // Various currencies
        txbRestoreCurrency1 = findViewById(R.id.txbRestoreCurrency1);
        txbRestoreCurrency2 = findViewById(R.id.txbRestoreCurrency2);
        txbRestoreCurrency3 = findViewById(R.id.txbRestoreCurrency3);

        masterRestoreCurrency1 = findViewById(R.id.masterRestoreCurrency1);
        masterRestoreCurrency2 = findViewById(R.id.masterRestoreCurrency2);
        masterRestoreCurrency3 = findViewById(R.id.masterRestoreCurrency3);

        btnRestore = findViewById(R.id.btnRestoreGame);
        btnNew = findViewById(R.id.btnStartNewGame);

        TextView lblRestoreLoadPrevious = findViewById(R.id.dlgRestoreStateLoadPrevious);
        tblLoadHints = findViewById(R.id.tblLoadHints);
        TextView lblRestoreStartNew = findViewById(R.id.dlgRestoreStateStartNew);
        TextView restoreTitle = findViewById(R.id.txbRestoreTitle);
        TextView restoreWarningMsg1 = findViewById(R.id.txbRestoreStateWarning1);
        TextView restoreWarningMsg2 = findViewById(R.id.txbRestoreStateWarning2);
        dlgSavedGameFound = findViewById(R.id.lbl_saved_game_found);
        TextView lblRestoreSubtitle = findViewById(R.id.txbRestoreSubtitle);

        llRestoreYesNo = findViewById(R.id.llRestoreYesNo);

        viewSeparatorRestore = findViewById(R.id.viewSeparatorRestore);

        dlgRestoreStateLevelHighscore = findViewById(R.id.dlgRestoreStateLevelHighscore);

        savedGameFoundLayout = findViewById(R.id.savedGameFoundLayout);

        lblRestoreLoadPrevious.setTypeface(Util.getDefaultFont(getContext()));
        lblRestoreStartNew.setTypeface(Util.getDefaultFont(getContext()));
        restoreTitle.setTypeface(Util.getDefaultFont(getContext()));
        restoreWarningMsg1.setTypeface(Util.getDefaultFont(getContext()));
        restoreWarningMsg2.setTypeface(Util.getDefaultFont(getContext()));
        dlgSavedGameFound.setTypeface(Util.getDefaultFont(getContext()));
        lblRestoreSubtitle.setTypeface(Util.getDefaultFont(getContext()));

        yesNewGameButton.setTypeface(Util.getDefaultFont(getContext()));
        noNewGameButton.setTypeface(Util.getDefaultFont(getContext()));
        dlgRestoreStateLevelHighscore.setTypeface(Util.getDefaultFont(getContext()));

        txbRestoreCurrency1.setTypeface(Util.getDefaultFont(getContext()));
        txbRestoreCurrency2.setTypeface(Util.getDefaultFont(getContext()));
        txbRestoreCurrency3.setTypeface(Util.getDefaultFont(getContext()));


        // Dismisses before forwarding, so the dialog is already closed when UserStateManager acts
        // on the choice.
        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                UserStateManager.userRequestsRestore(mResponseCode);
                Util.playButtonClickSoundEffect(getContext());
            }
        });

        // Does not dismiss; it only switches the dialog to the confirmation buttons.
        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showYesNoOption();
                Util.playButtonClickSoundEffect(getContext());
            }
        });

        yesNewGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                UserStateManager.userRequestsNewGame(mResponseCode);
                Util.playButtonClickSoundEffect(getContext());
            }
        });

        // Backs out of the confirmation and puts the restore and new-game buttons and the
        // saved-game details back.
        noNewGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRestoreOption();
                Util.playButtonClickSoundEffect(getContext());
            }
        });

        // Runs last, after every view field above has been looked up, because it writes into those
        // views.
        initialiseRestoreFields();
    }

    @Override
    protected void onStart() {

        super.onStart();

        Util.resizeWindowOnStart(getWindow());

    }


    /**
     * Reads the level and high score from the "l" and "hS" keys of the "u" object, and each
     * currency from the key named by its link-field string resource, then writes them into the
     * views. A currency whose default-value resource is empty is never read and ends up hidden. In
     * org.json, get and getJSONObject throw JSONException for a missing key instead of returning
     * null, so an absent key ends the try block it sits in.
     */
    private void initialiseRestoreFields() {

        tblLoadHints.setVisibility(View.GONE);

        String strPrevGameLvl = getContext().getResources().getString(R.string.restore_lvl_text);
        String strPrevGameHiScore = getContext().getResources().getString(R.string.restore_hiscore_text);

        String linkFieldCurrency1 = getContext().getResources().getString(R.string.vessel_restore_currency_1_link_field);
        String linkFieldCurrency2 = getContext().getResources().getString(R.string.vessel_restore_currency_2_link_field);
        String linkFieldCurrency3 = getContext().getResources().getString(R.string.vessel_restore_currency_3_link_field);

        String valueCurrency1 = getContext().getResources().getString(R.string.vessel_restore_currency_1_default_value);
        String valueCurrency2 = getContext().getResources().getString(R.string.vessel_restore_currency_2_default_value);
        String valueCurrency3 = getContext().getResources().getString(R.string.vessel_restore_currency_3_default_value);

        // Fallbacks shown when "l" or "hS" is absent or the text is not valid JSON.
        String previousGameLvl = "1";
        String previousGameHiScore = "0";
        // Starts empty, so the currency 2 row is hidden if reading stops before the inner block
        // assigns it.
        String restoredCurrency2 = "";


        boolean showLevel = getContext().getResources().getBoolean(R.bool.vessel_restore_show_level);
        boolean showHighscore = getContext().getResources().getBoolean(R.bool.vessel_restore_show_highscore);


        //retrieve saved data
        try {
            JSONObject restoreJsonObject = new JSONObject(mRestoreResponse);
            JSONObject uObject = restoreJsonObject.getJSONObject("u");

            if (uObject != null && uObject.get("l") != null && !uObject.get("l").toString().isEmpty()) {
                previousGameLvl = uObject.get("l").toString();
            }

            if (uObject != null && uObject.get("hS") != null && !uObject.get("hS").toString().isEmpty()) {
                previousGameHiScore = uObject.get("hS").toString();
            }

            if (!valueCurrency1.isEmpty() && uObject != null && uObject.get(linkFieldCurrency1) != null) {
                valueCurrency1 = uObject.get(linkFieldCurrency1).toString();
            }

            // A failure from here on keeps the first currency and any value already read
            try {
                // When the default for currency 2 is empty, the result is that empty default,
                // which hides the row; otherwise the stored value replaces it.
                restoredCurrency2 = !valueCurrency2.isEmpty() && uObject != null && uObject.get(linkFieldCurrency2) != null
                        ? uObject.get(linkFieldCurrency2).toString() : valueCurrency2;

                if (!valueCurrency3.isEmpty() && uObject != null && uObject.get(linkFieldCurrency3) != null) {
                    valueCurrency3 = uObject.get(linkFieldCurrency3).toString();
                }
            } catch (JSONException e) {
                // Currency 3 is blanked and currency 2 keeps what it had: the stored value if only
                // the currency 3 key was missing, or the empty start value if the currency 2 key
                // was missing.
                valueCurrency3 = "";
                e.printStackTrace();
            }


        } catch (JSONException e) {
            // A failure before the inner block, such as unparsable text, no "u" object, or a
            // missing "l" or "hS", blanks currencies 1 and 3 so their defaults are not shown
            // either. Currency 2 stays empty, so all three rows are hidden, while any level
            // already read is kept.
            valueCurrency1 = "";
            valueCurrency3 = "";
            e.printStackTrace();
        }


        // With both flags on, level 5 and high score 1200 give the level label plus "5", a
        // newline, then the high-score label plus "1200". With only the high score on there is no
        // leading newline, and with neither flag on the text is empty.
        StringBuilder finalResult = new StringBuilder();

        if (showLevel) {
            finalResult.append(strPrevGameLvl).append(previousGameLvl);
        }

        if (showHighscore) {
            if (finalResult.length() > 0) {
                finalResult.append("\n");
            }
            finalResult.append(strPrevGameHiScore).append(previousGameHiScore);
        }

        dlgRestoreStateLevelHighscore.setText(finalResult.toString());

        // Hidden at the start of this method and shown again only once the text has been set.
        tblLoadHints.setVisibility(View.VISIBLE);

        //Set master currencies
        setMasterCurrency1Value(valueCurrency1);
        setMasterCurrency2Value(restoredCurrency2);
        setMasterCurrency3Value(valueCurrency3);

    }


    /**
     * Null or empty hides the whole currency row instead of showing a blank amount; the setters
     * for currencies 2 and 3 apply the same rule to their own rows.
     */
    private void setMasterCurrency1Value(String value) {
        if (value == null || value.isEmpty()) {
            masterRestoreCurrency1.setVisibility(View.GONE);
        } else {
            masterRestoreCurrency1.setVisibility(View.VISIBLE);
            txbRestoreCurrency1.setText(value);
        }
    }

    private void setMasterCurrency2Value(String value) {
        if (value == null || value.isEmpty()) {
            masterRestoreCurrency2.setVisibility(View.GONE);
        } else {
            masterRestoreCurrency2.setVisibility(View.VISIBLE);
            txbRestoreCurrency2.setText(value);
        }
    }

    private void setMasterCurrency3Value(String value) {
        if (value == null || value.isEmpty()) {
            masterRestoreCurrency3.setVisibility(View.GONE);
        } else {
            masterRestoreCurrency3.setVisibility(View.VISIBLE);
            txbRestoreCurrency3.setText(value);
        }
    }

    /**
     * Hides the restore and new-game buttons, the separator and the saved-game details, so only
     * the confirmation buttons remain.
     */
    private void showYesNoOption() {
        btnRestore.setVisibility(View.GONE);
        btnNew.setVisibility(View.GONE);
        viewSeparatorRestore.setVisibility(View.GONE);
        dlgSavedGameFound.setVisibility(View.GONE);
        tblLoadHints.setVisibility(View.GONE);
        savedGameFoundLayout.setVisibility(View.GONE);

        llRestoreYesNo.setVisibility(View.VISIBLE);
    }

    /**
     * Exact inverse of showYesNoOption: it hides the confirmation row and shows the same six views
     * again.
     */
    private void showRestoreOption() {
        llRestoreYesNo.setVisibility(View.GONE);

        btnRestore.setVisibility(View.VISIBLE);
        btnNew.setVisibility(View.VISIBLE);
        viewSeparatorRestore.setVisibility(View.VISIBLE);
        dlgSavedGameFound.setVisibility(View.VISIBLE);
        savedGameFoundLayout.setVisibility(View.VISIBLE);
        tblLoadHints.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the text without parsing it; parsing and any JSON error handling happen later, in
     * initialiseRestoreFields.
     */
    public void setRestoreResponse(String mRestoreResponse) {
        this.mRestoreResponse = mRestoreResponse;
    }
}
