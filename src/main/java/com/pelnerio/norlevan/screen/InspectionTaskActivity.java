/*
 * Screen that adds nothing to BaseScreen, and creation only delegates to the base class.
 */
package com.pelnerio.norlevan.screen;

import android.os.Bundle;

public class InspectionTaskActivity extends BaseScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
