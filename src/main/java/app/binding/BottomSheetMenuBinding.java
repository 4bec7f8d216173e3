package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * View binding for bottom_sheet_menu, the bottom sheet of the call screens; the sheet is the root itself.
 */
public final class BottomSheetMenuBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout bottomSheet;

    private BottomSheetMenuBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout bottomSheet) {
        this.rootView = rootView;
        this.bottomSheet = bottomSheet;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BottomSheetMenuBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        return new BottomSheetMenuBinding((LinearLayout) rootView, (LinearLayout) rootView);
    }
}
