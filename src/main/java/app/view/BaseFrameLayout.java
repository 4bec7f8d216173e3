package app.view;

import android.widget.FrameLayout;

/**
 * Subclasses get a FrameLayout that was built with a null Context.
 */
public abstract class BaseFrameLayout extends FrameLayout {
    protected BaseFrameLayout() {
        super(null);

    }
}
