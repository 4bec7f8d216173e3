/*
 * Handles a chairman-grant result on the UI side: any accepted grant clears that user's meeting
 * state, and the rest of the work runs only when the grant is for the local user. In that case the
 * session, the observers, the local chairman flags and the group chat admin and permission are
 * updated, the chat is saved, and then the chairman hook runs.
 */
package com.pelnerio.norlevan.screen;

import app.conference.CallObservable;

class AdminChangeTask implements Runnable{
    final ScreenGroupCallListener owner;
    final String userId;
    final String accept;

    AdminChangeTask(ScreenGroupCallListener owner, String accept, String userId) {
        this.owner=owner;
        this.accept = accept;
        this.userId = userId;
    }

    @Override
    public void run() {
        // Only the exact string "1" acts; any other value, including null, leaves everything
        // unchanged.
        if ("1".equals(accept)) {
            owner.setMeetingState(userId, "");
            if (ScreenGroupCall.getLocalStreamId(owner.screen).equals(userId)) {
                ScreenGroupCall.getCallSession(owner.screen).setChairmen(ScreenGroupCall.getMeetingManager(owner.screen).getAllChairmanAsString());
                CallObservable.getInstance().notifyRoleChanged("chairman");
                ScreenGroupCall.getCallSession(owner.screen).onChairmanGranted();
                ScreenGroupCall.setChairman(owner.screen,true);
                ScreenGroupCall.setRequestingChairman(owner.screen,false);
                // The chat's admin and room permission are set before saveMeeting, so the saved
                // meeting reflects the new chairman list.
                ScreenGroupCall.getGroupChat(owner.screen).setCurrentAdmin(ScreenGroupCall.getMeetingManager(owner.screen).getAllChairmanAsString());
                ScreenGroupCall.getGroupChat(owner.screen).setRoomPermission(1, false);
                owner.screen.getEngine().getMeetingService().saveMeeting(ScreenGroupCall.getGroupChat(owner.screen));
                ScreenGroupCall.onBecameChairman(owner.screen);
            }

        }
    }
}
