package app.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * View binding for one of the control groups of the meeting screen, bound by InCallBinding from
 * its tagged slot. The group holds only its root LinearLayout.
 */
public final class ControlBarBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    private ControlBarBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ControlBarBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        return new ControlBarBinding((LinearLayout) rootView);
    }
}
