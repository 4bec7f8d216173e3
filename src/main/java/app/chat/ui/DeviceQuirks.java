/*
 * Detects two device models by substring match on Build.MODEL, and sets a view's content
 * description only when running on the T1100G model.
 */
package app.chat.ui;

import android.os.Build;
import android.view.View;

public abstract class DeviceQuirks {

    public static boolean isHi3798Device() {
        return Build.MODEL.contains("Hi3798MV100");
    }

    public static boolean isT1100GDevice() {
        return Build.MODEL.contains("T1100G");
    }

    public static void setDescriptionIfT1100G(final View view, final String description) {
        if (isT1100GDevice())
            view.setContentDescription(description);
    }
}
