/*
 * Reacts to the photo edit dialog's button. If the photo editor is started, it opens the editor
 * with the frozen frame's id, path, URL, sender, resolution and display type. In every case it
 * then refreshes the MCU client.
 */
package com.pelnerio.norlevan.screen;

import android.content.DialogInterface;

import com.pelnerio.norlevan.customview.PhotoEditorView;

class PhotoEditDialogListener implements DialogInterface.OnClickListener{
    final RemoteCommandHandler owner;
    final String freezeId;
    final String localPath;
    final String url;
    final String sender;
    final String resolution;
    final PhotoEditorView.TypeDisplay display;

    PhotoEditDialogListener(RemoteCommandHandler owner, String freezeId, String localPath, String url, String sender, String resolution, PhotoEditorView.TypeDisplay display) {
        this.owner=owner;
        this.freezeId = freezeId;
        this.localPath = localPath;
        this.url = url;
        this.sender = sender;
        this.resolution = resolution;
        this.display = display;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The editor is opened only when it already reports started; otherwise only the refresh
        // runs.
        if (ScreenGroupCall.getPhotoEditor(owner.screen).isStarted())
            ScreenGroupCall.openPhotoEditor(owner.screen,freezeId,localPath,url,sender,resolution,display);
        ScreenGroupCall.getMcuClient(owner.screen).refresh();
    }
}
