/*
 * Contract of a per-device key session: the status and key code values passed to
 * KeyEventListener.onKeyChanged, raw listener registration, and setters for click, double click
 * and long click on the Glxss key.
 */
package com.selvovel.glass3.core.key.client;

import com.selvovel.glass3.library.IDeviceAbility;

public interface IGlassKeyEvent extends IDeviceAbility {

    /**
     * Statuses 0 and 1 are raw press and release; 2 to 4 are the gestures that GlassKeyEvent's
     * click setters react to.
     */
    int KEY_STATUS_DOWN = 0;
    int KEY_STATUS_UP = 1;
    int KEY_STATUS_SHOR_CLICK = 2;
    int KEY_STATUS_DOUBLE_CLICK = 3;
    int KEY_STATUS_LONG_CLICK = 4;
    int KEY_CODE_GLXSS_BUTTON = 0;    //Glxss's button

    boolean registerKeyEventLister(final KeyEventListener listener);

    boolean unregisterKeyEventListener(KeyEventListener listener);

    void setOnGlxssFnClickListener(OnGlxssClickListener clickListener);

    void setOnGlxssFnDoubleClickListener(OnGlxssDoubleClickListener clickListener);

    void setOnGlxssFnLongClickListener(OnGlxssLongClickListener clickListener);

    interface OnGlxssClickListener{
        void onClick(int keyCode);
    }

    interface OnGlxssDoubleClickListener {
        void onDoubleClick(int keyCode);
    }

    interface OnGlxssLongClickListener{
        void onLongClick(int keyCode);
    }
}
