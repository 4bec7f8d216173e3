/*
 * Holds one meeting participant's state: the contact, a presence status, a role, control codes for
 * the microphone and camera, permission and chairman flags, and the live microphone volume. Server
 * state strings arrive through setCameraMicrophoneState and setCameraState, and local changes
 * arrive through the int setters. Those setters, setBanned, setRaiseHandState and setMicroVolume
 * can publish a Bundle to Observable observers. Its "type" key names what changed, and its
 * "stateCode" or "value" key carries the new number. setStatus ties presence to the devices:
 * leaving the attending state puts both controls back to off by chairman.
 */
package com.pelnerio.norlevan.mcu;

import android.os.Bundle;

import com.pelnerio.norlevan.screen.ScreenGroupCall;

import java.io.Serializable;
import java.util.Observable;

import org.norlevan.ngn.model.NgnContact;

import app.util.ServerConfig;

public class MCUMeetingParticipant extends Observable implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Presence codes stored in status. Only PRESENCE_ATTENDING counts as joined, and a new
     * participant starts at PRESENCE_INVITED.
     */
    public static final int PRESENCE_ATTENDING = 0;
    public static final int PRESENCE_WAITING = 1;
    public static final int PRESENCE_INVITED = 2;

    /**
     * Control codes shared by microphoneState and cameraState. CONTROL_OFF marks a device the
     * participant turned off, and the string state setters leave it untouched. Those setters move
     * devices only between CONTROL_ON and CONTROL_OFF_BY_CHAIRMAN.
     */
    public static final int CONTROL_OFF = 0;
    public static final int CONTROL_ON = 1;
    public static final int CONTROL_OFF_BY_CHAIRMAN = 2;
    public static final String MICRO_VOLUME = "micro_volume";

    private Role role;

    private NgnContact contact;

    private int status = PRESENCE_INVITED;
    private int microphoneState = CONTROL_OFF_BY_CHAIRMAN;
    private int cameraState = CONTROL_OFF_BY_CHAIRMAN;
    /**
     * isBanned reads only the value 1 as banned, but setBanned(int) can store other numbers.
     */
    private int bannedState = 0;



    private boolean isAllowRecord = true;
    private boolean isAllowScreenShare = true;
    private boolean isAllowSpeaker = true;

    private boolean raisedHand = false;
    private boolean isSendingCameraRequest = false;
    private boolean isSendingMicrophoneRequest = false;
    private boolean isSendingKickRequest = false;
    private boolean isExpert;
    private boolean isGuest = false;
    private boolean isCurrentChairman;
    private boolean isOriginalChairman;
    private boolean isCoChairman;

    public static final String ANDROID_DEVICE = "android";
    public static final String IOS_DEVICE = "ios";
    public static final String WINDOWS_DEVICE = "windows";
    /**
     * Compared by exact equals against the three device constants. The default matches none of
     * them, so all three platform checks are false until setPlatformLogged is called.
     */
    private String platformLogged = "unknow";


    /**
     * Last reported microphone level. isSpeaking needs it above zero. The microphone state setters
     * reset it to 0 when the microphone ends up not CONTROL_ON.
     */
    private int microVolume = 0;

    private String mainStreamId = "";

    /**
     * Role ids are not unique: NewAdmin shares 7 with OnlyVoice, and NewViewer shares 0 with
     * Normal. A code alone therefore cannot tell which role it came from; getRoleFromCode picks
     * the set according to ServerConfig.isNewRoleSystem.
     */
    public enum Role {
        Normal(0),
        Chairman(1),
        Audience(10),
        SecretAgent(5),
        OnlyVoice(7),
        OnlyVideo(8),
        NewChairman(15),
        NewAdmin(7), // this is not a same with OnlyVoice role
        NewMember(3),
        NewViewer(0),
        SecondCam(99)
        ;
        int id;

        Role(int id) {
            this.id = id;
        }

        /**
         * Maps a server role code to a role from one of two sets. Under the new role system, 15,
         * 7, 3 and 0 give NewChairman, NewAdmin, NewMember and NewViewer, and any other code falls
         * back to NewMember. Otherwise 1, 5, 7, 8 and 10 give Chairman, SecretAgent, OnlyVoice,
         * OnlyVideo and Audience, and anything else is Normal. For example, code 7 yields NewAdmin
         * in the new system but OnlyVoice in the old one. SecondCam is never returned.
         */
        public static Role getRoleFromCode(int code) {
            if (ServerConfig.isNewRoleSystem()) {
                if (code == NewChairman.getRoleId()) {
                    return NewChairman;
                } else if (code == NewAdmin.getRoleId()) {
                    return NewAdmin;
                } else if (code == NewMember.getRoleId()) {
                    return NewMember;
                } else if (code == NewViewer.getRoleId()) {
                    return NewViewer;
                }
                return NewMember;
            } else {
                if (code == 1) {
                    return Chairman;
                } else if (code == 5) {
                    return SecretAgent;
                } else if (code == 7) {
                    return OnlyVoice;
                } else if (code == 8) {
                    return OnlyVideo;
                } else if (code == 10) {
                    return Audience;
                }
                return Normal;
            }
        }

        /**
         * Compares against SecretAgent's id 5, so it is true only for code 5 whichever role system
         * is active.
         */
        public static boolean isSpecialRole(int code) {
            return code == SecretAgent.getRoleId();
        }

        public int getRoleId() {
            return id;
        }
    }

    /**
     * Sets PRESENCE_INVITED through setStatus, which also puts both devices at
     * CONTROL_OFF_BY_CHAIRMAN.
     */
    public static MCUMeetingParticipant newInvitedMember(NgnContact info) {
        ScreenGroupCall.debugLog("newInvitedMember with id = " + info.getUserId());
        MCUMeetingParticipant chatMember = new MCUMeetingParticipant(info);
        chatMember.setStatus(PRESENCE_INVITED);
        return chatMember;
    }

    /**
     * Marks the participant attending. setStatus then leaves both devices at their initial
     * CONTROL_OFF_BY_CHAIRMAN until a state update arrives.
     */
    public static MCUMeetingParticipant newJoinedParticipant(NgnContact info) {
        ScreenGroupCall.debugLog("newJoinedParticipant with id = " + info.getUserId());
        MCUMeetingParticipant chatMember = new MCUMeetingParticipant(info);
        chatMember.setStatus(PRESENCE_ATTENDING);
        return chatMember;
    }

    /**
     * info must be non-null because its methods are called at once. Sub-contacts get the SecondCam
     * role and others get Normal; the list constructor that takes a role id overwrites this.
     */
    public MCUMeetingParticipant(NgnContact info) {
        this.contact = info;
        if (info.isSubContact()) {
            this.role = Role.SecondCam;
        } else {
            this.role = Role.Normal;
        }
        ScreenGroupCall.debugLog("--- MCUP create new participant at uid = " +  info.getUserId());
    }

    public boolean isJoined() {
        return status == PRESENCE_ATTENDING;
    }

    /**
     * True only when the microphone is CONTROL_ON and the volume is positive, so a leftover volume
     * on a microphone that is off does not count.
     */
    public boolean isSpeaking() {
        return isMicrophoneOn() && microVolume > 0;
    }

    public NgnContact getContact() {
        return contact;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Stores any int without checking it against the presence codes. Any value other than
     * PRESENCE_ATTENDING, including PRESENCE_WAITING, resets camera and microphone to
     * CONTROL_OFF_BY_CHAIRMAN without notifying observers and without touching the volume.
     */
    public void setStatus(int status) {
        this.status = status;
        ScreenGroupCall.debugLog("--- MCUP @setStatus > " + status + " (0 = ATTENDING, 2 = OFFLINE) at uid = " +  this.contact.getUserId());
        if (!isJoined()) {
            this.cameraState = CONTROL_OFF_BY_CHAIRMAN;
            this.microphoneState = CONTROL_OFF_BY_CHAIRMAN;
        }
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public int getMicrophoneState() {
        return microphoneState;
    }

    /**
     * Sets the microphone code from a local action. If the result is not CONTROL_ON, the volume is
     * zeroed first, and that publishes its own micro_volume Bundle. So with publishNotify true,
     * observers see micro_volume before the microphone Bundle carrying the new code.
     */
    public void setMicrophoneStateOn(int microphoneState, boolean publishNotify) {
        ScreenGroupCall.debugLog("--- MCUP CAMMIC @setMicrophoneStateOn state = " +  microphoneState + " notify = " + publishNotify + " at uid = " +  this.contact.getUserId());
        this.microphoneState = microphoneState;
        if (!isMicrophoneOn()) {
            setMicroVolume(0);
        }
        if (publishNotify) {
            Bundle bundle = new Bundle();
            bundle.putString("type", "microphone");
            bundle.putInt("stateCode", microphoneState);
            setChanged();
            notifyObservers(bundle);
        }
    }

    public void setAsGuest(boolean isGuest) {
        this.isGuest = isGuest;
    }

    public boolean isGuest() {
        return isGuest;
    }

    /**
     * Applies a server state string after clearing both pending-request flags, so the flags drop
     * even if parsing fails. Each device is rewritten only when it is not CONTROL_OFF. Example:
     * microphone CONTROL_ON, camera CONTROL_OFF_BY_CHAIRMAN and input "2" leave the microphone at
     * CONTROL_OFF_BY_CHAIRMAN and the camera at CONTROL_ON, while a device at CONTROL_OFF keeps it
     * for any input. Other numbers such as 0 set both rewritable devices to
     * CONTROL_OFF_BY_CHAIRMAN. The notification carries the parsed input, not the resulting codes.
     */
    public void setCameraMicrophoneState(String stateJson){
        isSendingCameraRequest = false;
        isSendingMicrophoneRequest = false;
        try {
            // A non-numeric string throws NumberFormatException here, caught below, so no device
            // code changes and nothing is published.
            int state = Integer.parseInt(stateJson);
            ScreenGroupCall.debugLog("--- MCUP CAMMIC @setCameraMicrophoneState: current cam = " + cameraState + ", mic = "
                + microphoneState + ", new state = " + stateJson + " at uid = " +  this.contact.getUserId());
            // incoming state: 1 = microphone on, 2 = camera on, 3 = both on
            if (microphoneState != CONTROL_OFF) {
                microphoneState = state == 3 || state == 1? CONTROL_ON : CONTROL_OFF_BY_CHAIRMAN;
            }
            if (cameraState != CONTROL_OFF) {
                cameraState = state == 3 || state == 2? CONTROL_ON : CONTROL_OFF_BY_CHAIRMAN;
            }
            if (!isMicrophoneOn()) {
                setMicroVolume(0);
            }
            ScreenGroupCall.debugLog("--- MCUP @setCameraMicrophoneState > " + state + ", result = " + cameraState + ", " + microphoneState + " at uid = " +  this.contact.getUserId());

            Bundle bundle = new Bundle();
            bundle.putString("type", "state");
            bundle.putInt("stateCode", state);
            setChanged();
            notifyObservers(bundle);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts current and co-chairmen only. An original chairman who is neither is outside the
     * group, and the list's bulk permission methods use this test to decide whom to skip.
     */
    public boolean isInChairmanGroup() {
        return this.isCurrentChairman || this.isCoChairman;
    }

    public boolean isMicrophoneOn() {
        return microphoneState == CONTROL_ON;
    }

    public boolean isMicrophoneOffByHimSelf() {
        return microphoneState == CONTROL_OFF;
    }

    public boolean isMicrophoneOffByChairman() {
        return microphoneState == CONTROL_OFF_BY_CHAIRMAN;
    }



    /**
     * Camera-only counterpart of setCameraMicrophoneState: it clears only the camera request flag
     * and leaves the microphone and volume alone. It publishes the resulting camera code rather
     * than the parsed input. For input "1", a camera at CONTROL_ON becomes CONTROL_OFF_BY_CHAIRMAN
     * and stateCode is 2.
     */
    public void setCameraState(String state) {
        isSendingCameraRequest = false;
        try {
            int result = Integer.parseInt(state);
            ScreenGroupCall.debugLog("--- MCUP CAMMIC @setCameraState: current cam = " + cameraState + ", mic = "
                    + microphoneState + ", new state = " + state + " at uid = " +  this.contact.getUserId());

            if (cameraState != CONTROL_OFF) {
                cameraState = result == 3 || result == 2? CONTROL_ON : CONTROL_OFF_BY_CHAIRMAN;
            }
            ScreenGroupCall.debugLog("--- MCUP @setCameraState > " + result + ", result = " + cameraState + ", " + microphoneState + " at uid = " +  this.contact.getUserId());
            Bundle bundle = new Bundle();
            bundle.putString("type", "camera");
            bundle.putInt("stateCode", cameraState);

            setChanged();
            notifyObservers(bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the code without the CONTROL_OFF guard the string setters apply, so this path can
     * move the camera into or out of CONTROL_OFF.
     */
    public void setCameraStateOn(int state, boolean publishNotify) {
        ScreenGroupCall.debugLog("--- MCUP CAMMIC @setCameraStateOn state = " +  state + ", notify = " + publishNotify + " at uid = " +  this.contact.getUserId());
        this.cameraState = state;
        if (publishNotify) {
            Bundle bundle = new Bundle();
            bundle.putString("type", "camera");
            bundle.putInt("stateCode", state);
            setChanged();
            notifyObservers(bundle);
        }
    }

    public int getCameraState() {
        return cameraState;
    }

    public boolean isCameraOn() {
        return cameraState == CONTROL_ON;
    }

    public boolean isCameraOffByHimSelf() {
        return cameraState == CONTROL_OFF;
    }

    public boolean isCameraOffByChairman() {
        return cameraState == CONTROL_OFF_BY_CHAIRMAN;
    }


    public boolean isInWaitingRoom() {
        return status == PRESENCE_WAITING;
    }

    /**
     * Stamps the current time that isReinviteVeryQuick measures from.
     */
    public void reInvite() {
        timeReinvite = System.currentTimeMillis();
    }

    private long timeReinvite = 0;
    /**
     * True within 30000 ms after reInvite. If stamped at t, a check at t + 10 s gives true and one
     * at t + 31 s gives false. The initial 0 means never re-invited and gives false.
     */
    public boolean isReinviteVeryQuick() {
        long now = System.currentTimeMillis();
        return timeReinvite != 0 && (now - timeReinvite < 30000L);
    }

    public void setContact(NgnContact contact) {
        this.contact = contact;
    }

    /**
     * Pending-request flags are set through these setters. setCameraMicrophoneState and
     * setCameraState clear the camera and microphone flags, and the kick flag changes only here.
     */
    public void setSendingCameraRequest(boolean isSendingCameraRequest) {
        this.isSendingCameraRequest = isSendingCameraRequest;
    }

    public void setSendingKickRequest(boolean isSendingKickRequest) {
        this.isSendingKickRequest = isSendingKickRequest;
    }

    public void setSendingMicrophoneRequest(boolean isSendingMicrophoneRequest) {
        this.isSendingMicrophoneRequest = isSendingMicrophoneRequest;
    }

    public boolean isSendingCameraRequest() {
        return isSendingCameraRequest;
    }

    public boolean isSendingKickRequest() {
        return isSendingKickRequest;
    }

    public boolean isSendingMicrophoneRequest() {
        return isSendingMicrophoneRequest;
    }

    public boolean isBanned() {
        return bannedState == 1;
    }



    /**
     * Maps true and false to 1 and 0 and publishes a ban Bundle on every call, even when the value
     * is unchanged.
     */
    public void setBanned(boolean kick) {
        ScreenGroupCall.debugLog("--- MCUP @setBanned ban = " + kick + " at uid = " +  this.contact.getUserId());
        this.bannedState = kick ? 1 : 0;
        Bundle bundle = new Bundle();
        bundle.putString("type", "ban");
        bundle.putInt("stateCode", bannedState);
        setChanged();
        notifyObservers(bundle);
    }

    /**
     * Stores the code as given. Because isBanned reads only 1 as banned, setBanned(2) publishes
     * stateCode 2 while isBanned stays false.
     */
    public void setBanned(int kick) {
        ScreenGroupCall.debugLog("--- MCUP @setBanned ban = " + kick + " at uid = " +  this.contact.getUserId());
        this.bannedState = kick;
        Bundle bundle = new Bundle();
        bundle.putString("type", "ban");
        bundle.putInt("stateCode", bannedState);
        setChanged();
        notifyObservers(bundle);
    }

    /**
     * Publishes raise_hand with stateCode 1 or 0 on every call, even when the state is unchanged.
     */
    public void setRaiseHandState(boolean raiseHand) {
        ScreenGroupCall.debugLog("--- MCUP @setRaiseHandState raiseHand = " + raiseHand + " at uid = " +  this.contact.getUserId());
        this.raisedHand = raiseHand;
        Bundle bundle = new Bundle();
        bundle.putString("type", "raise_hand");
        bundle.putInt("stateCode", raiseHand ? 1 : 0);
        setChanged();
        notifyObservers(bundle);
    }

    public void setExpert(boolean expert) {
        isExpert = expert;
    }

    public boolean isExpert() {
        return isExpert;
    }

    public boolean isCurrentChairman() {
        return isCurrentChairman;
    }

    public void setCurrentChairman(boolean currentChairman) {
        isCurrentChairman = currentChairman;
    }

    public boolean isOriginalChairman() {
        return isOriginalChairman;
    }

    public void setOriginalChairman(boolean originalChairman) {
        isOriginalChairman = originalChairman;
    }

    public boolean isRaiseHand() {
        return raisedHand;
    }

    /**
     * Checks the flags in fixed priority. A participant who is both original and current chairman
     * gets 100, a current chairman 10, a co-chairman 9 and anyone else 1.
     */
    public int getVirtualRoleCode() {
        if (isOriginalChairman) return 100;
        if (isCurrentChairman) return 10;
        if (isCoChairman) return 9;
        return 1;
    }

    public boolean isCoChairman() {
        return isCoChairman;
    }

    public void setCoChairman(boolean coChairman) {
        isCoChairman = coChairman;
    }

    public boolean isAllowRecord() {
        return isAllowRecord;
    }

    public void setAllowRecord(boolean allowRecord) {
        isAllowRecord = allowRecord;
    }

    public boolean isAllowSpeaker() {
        return isAllowSpeaker;
    }

    public void setAllowSpeaker(boolean allowSpeaker) {
        isAllowSpeaker = allowSpeaker;
    }

    public boolean isAllowScreenShare() {
        return isAllowScreenShare;
    }

    public void setAllowScreenShare(boolean allowScreenShare) {
        isAllowScreenShare = allowScreenShare;
    }


    /*
     * *
     ***************************
     ******** Platform check region
     * ****************************
     */
    public void setPlatformLogged(String platformLogged) {
        // The value must not be null, because the three platform checks call equals on it.
        this.platformLogged = platformLogged;
    }

    public boolean isIosPlatform() {
        return platformLogged.equals(IOS_DEVICE);
    }

    public boolean isAndroidPlatform() {
        return platformLogged.equals(ANDROID_DEVICE);
    }

    public boolean isWindowsPlatform() {
        return platformLogged.equals(WINDOWS_DEVICE);
    }

    /**
     * Publishes on every call, including the zeroing done by the microphone state setters. The
     * level goes under "value" rather than "stateCode".
     */
    public void setMicroVolume(int microVolume) {
        this.microVolume = microVolume;

        Bundle bundle = new Bundle();
        bundle.putString("type", MICRO_VOLUME);
        bundle.putInt("value", microVolume);
        setChanged();
        notifyObservers(bundle);
    }

    public int getMicroVolume() {
        return microVolume;
    }

    public String getMainStreamId() {
        return mainStreamId;
    }

    public void setMainStreamId(String mainStreamId) {
        this.mainStreamId = mainStreamId;
    }
}
