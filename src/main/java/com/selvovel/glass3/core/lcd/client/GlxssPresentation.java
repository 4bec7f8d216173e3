/*
 * A Presentation whose onStart and onStop are empty overrides that do not call super, so the base
 * Presentation's start and stop handling never runs.
 */
package com.selvovel.glass3.core.lcd.client;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;

public class GlxssPresentation extends Presentation {

    public GlxssPresentation(Context context, Display display) {
        super(context, display);
    }
    public GlxssPresentation(Context context, Display display, int theme) {
        super(context, display, theme);
    }

    @Override
    protected void onStop() {
    }

    @Override
    protected void onStart() {
    }
}
