package com.ixtenix.vessel;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window, font and sound helpers of the game's dialogs.
 */
public final class Util {

    private Util() {
    }

    /** Drops the dialog's title and status bar; call it before the dialog's content is set. */
    public static void setWindowToFullScreen(Dialog dialog) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static Typeface getDefaultFont(Context context) {
        return Typeface.DEFAULT;
    }

    public static void playButtonClickSoundEffect(Context context) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    /** Lets the window fill the screen once it is shown. */
    public static void resizeWindowOnStart(Window window) {
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }
}
