package dialog;

import android.app.Activity;
import android.util.DisplayMetrics;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog fragment made for one activity, which it keeps as its context. It knows the screen's
 * width and height in pixels and its longer side (screenSize), refreshed when the dialog starts,
 * so a subclass can size its window for the current orientation.
 */
public class BaseDialogFragment extends DialogFragment {
    protected Activity context;
    protected int screenWidth;
    protected int screenHeight;
    protected int screenSize;

    public BaseDialogFragment(Activity context) {
        this.context = context;
        measureScreen();
    }

    private void measureScreen() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenSize = Math.max(screenWidth, screenHeight);
    }

    @Override
    public void onStart() {
        measureScreen();
        super.onStart();
    }
}
