/*
 * Base of the game's dialogs, passing its context and theme unchanged to Android's Dialog.
 */
package com.ixtenix.vessel.dialogs;

import android.app.Dialog;
import android.content.Context;

/**
 * Base of the game's dialogs.
 */
public class VesselQueueableDialog extends Dialog {

    public VesselQueueableDialog(Context context, int theme) {
        super(context, theme);
    }
}
