package com.pelnerio.norlevan.screen;

import android.content.DialogInterface;

import com.pelnerio.norlevan.customview.PhotoEditorView;

class PhotoEditDialogListener implements DialogInterface.OnClickListener{
    final RemoteCommandHandler owner;
    final String value1;
    final String value2;
    final String value3;
    final String value4;
    final String value5;
    final PhotoEditorView.TypeDisplay display;

    PhotoEditDialogListener(RemoteCommandHandler owner, String value1, String value2, String value3, String value4, String value5, PhotoEditorView.TypeDisplay display) {
        this.owner=owner;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
        this.display = display;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The editor opens only if it has already started; the client is refreshed in either case.
        if (ScreenGroupCall.getPhotoEditor(owner.screen).isStarted())
            ScreenGroupCall.openPhotoEditor(owner.screen,value1,value2,value3,value4,value5,display);
        // The refresh runs whether or not the editor opened.
        ScreenGroupCall.getMcuClient(owner.screen).refresh();
    }
}
