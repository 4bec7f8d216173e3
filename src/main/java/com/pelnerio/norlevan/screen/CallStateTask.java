/*
 * Applies a call state change. A positive state may extend the chairmen list, applies mute states
 * for the local user and refreshes the participant list. A negative state plays a busy tone, stops
 * the call timer and hides the contact avatar.
 */
package com.pelnerio.norlevan.screen;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.pelnerio.facepro.R;

import org.norlevan.ngn.NgnApplication;

class CallStateTask implements Runnable{
    final ScreenGroupCallListener owner;
    final boolean state;
    final String dialogId;
    final String userId;

    CallStateTask(ScreenGroupCallListener owner, boolean state, String dialogId, String userId) {
        this.owner=owner;
        this.state = state;
        this.dialogId = dialogId;
        this.userId = userId;
    }

    @Override
    public void run() {
        if (state){
            if (dialogId.equals(ScreenGroupCall.getLocalStreamId(owner.screen))){
                // Appends userId to the comma-separated chairmen string, e.g. "a,b" plus "c" gives
                // "a,b,c"; an empty existing string gives ",c".
                String chairmen = ScreenGroupCall.getMeetingManager(owner.screen).getAllChairmanAsString()+","+ userId;
                ScreenGroupCall.getMcuClient(owner.screen).updateChairmen(true, true, chairmen);
            }
            // Mute states are reapplied only when the local user is the target and their video is
            // not paused.
            if (ScreenGroupCall.getLocalStreamId(owner.screen).equals(userId)
                    && !ScreenGroupCall.getMediaStatus(owner.screen).isVideoPaused()) {
                ScreenGroupCall.applyMuteStates(owner.screen,false,true);
            }
            ScreenGroupCall.refreshParticipantList(owner.screen);
        }
        else{
            // Builds an android.resource URI for the bundled busy-dial sound in this app's
            // package.
            Uri uri= Uri.parse("android.resource://" + NgnApplication.getAppPackageName() + "/" + R.raw.busy_dial);
            MediaPlayer mp;
            try {
                // MediaPlayer.create returns null when it fails, which makes start throw. The
                // catch keeps that from skipping the timer cancel and the avatar hide below.
                mp=MediaPlayer.create(ScreenGroupCall.getCallContext(owner.screen),uri);
                mp.start();
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }

            if (ScreenGroupCall.getCallTimer(owner.screen)!=null)
                ScreenGroupCall.getCallTimer(owner.screen).cancel();
            ScreenGroupCall.getBinding(owner.screen).contactAvatar.setVisibility(View.GONE);
        }
    }
}
