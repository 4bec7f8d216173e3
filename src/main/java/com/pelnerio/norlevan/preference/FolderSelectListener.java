/*
 * Dialog item handler that starts a new LogUploadTask on each tap. The task reads the preference
 * and the folder name at the tapped index from this listener.
 */
package com.pelnerio.norlevan.preference;

import android.content.DialogInterface;

class FolderSelectListener implements DialogInterface.OnClickListener {
    final SendLogMultiSelectListPreference preference;
    final CharSequence[] options;

    FolderSelectListener(SendLogMultiSelectListPreference preference, CharSequence[] options) {
        this.preference = preference;
        this.options = options;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new LogUploadTask(this, which).execute();
    }
}
