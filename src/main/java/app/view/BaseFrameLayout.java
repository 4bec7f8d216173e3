package app.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Subclasses get a FrameLayout that was built with the Context they are given.
 */
public abstract class BaseFrameLayout extends FrameLayout {
    protected BaseFrameLayout(Context context) {
        super(context);

    }
}
