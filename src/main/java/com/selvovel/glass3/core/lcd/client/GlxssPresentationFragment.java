/*
 * A DialogFragment that, after setDisplay, uses a GlxssPresentation bound to the given Display as
 * its dialog, so showing the fragment puts its content on that display. Without a display it falls
 * back to the normal dialog. The presentation is dismissed when the fragment is destroyed.
 */
package com.selvovel.glass3.core.lcd.client;

import android.app.Dialog;
import android.app.Presentation;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

public abstract class GlxssPresentationFragment extends DialogFragment {
    private static final String TAG = "GlxssPresentationFragment";

    private GlxssPresentation presentation = null;
    private Display display = null;

    @Override
    public void onDestroy() {
        if (presentation != null) {
            destoryPresentation(presentation);
        }
        super.onDestroy();
    }

    /**
     * Dismiss errors are caught and logged, so a presentation whose display is already gone does
     * not break onDestroy.
     */
    public void destoryPresentation(Presentation presentation) {
        if (presentation != null) {
            Log.d(TAG, "Dismissing presentation because the current route no longer has a "
                    + "presentation display.");
            try {
                presentation.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public Display getDisplay() {
        return this.display;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (this.presentation == null) return super.onCreateDialog(savedInstanceState);
        else return this.presentation;
    }

    public void setDisplay(Context context, Display display, int width, int height) {
        if (display == null) {
            presentation = null;
        } else {
            presentation = new GlxssPresentation(context, display, getTheme());
            // The window type depends on the platform level: private presentation from Android 12,
            // application overlay from Android 8, and the older phone type below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                presentation.getWindow().setType(WindowManager.LayoutParams.TYPE_PRIVATE_PRESENTATION);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    presentation.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                } else {
                    presentation.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
                }
            }
            WindowManager.LayoutParams lp = presentation.getWindow().getAttributes();
            // Width and height are in pixels and come from the capture size, 640x400 by default.
            lp.width = width; //px
            lp.height = height;
            // Assigning instead of OR-ing replaces all existing flags with only
            // FLAG_NOT_FOCUSABLE, so the window never takes input focus.
            lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            presentation.getWindow().setAttributes(lp);
        }
        this.display = display;
    }

}
