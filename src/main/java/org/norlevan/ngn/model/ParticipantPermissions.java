/*
 * Holds one participant's rights (camera, microphone, speaker, recording, screen share) and role
 * flags (chairman, guest, member, expert), keyed by an id fixed at construction. A second set of
 * accessors reuses three of those rights as on/off states for a stream update request and adds
 * separate flags for two external cameras plus a retry counter. Every value is a plain field with
 * no checks, so nothing keeps the roles exclusive or ties an external camera's on flag to its has
 * flag.
 */
package org.norlevan.ngn.model;

public class ParticipantPermissions {
    private String id;
    private boolean screenShareAllowed;
    private boolean cameraAllowed;
    private boolean microphoneAllowed;
    private boolean speakerAllowed;
    private boolean recordingAllowed;
    private boolean chairman;
    private boolean guest;
    private boolean member;
    private boolean expert;
    /**
     * Public and starts at 0; no method here reads or changes it.
     */
    public int rank = 0;

    /**
     * All flags start false, and rank and retryCount start at 0.
     */
    public ParticipantPermissions(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean getSpeakerAllowed() {
        return this.speakerAllowed;
    }

    public boolean getCameraAllowed() {
        return this.cameraAllowed;
    }

    public boolean getScreenShareAllowed() {
        return this.screenShareAllowed;
    }

    public boolean getRecordingAllowed() {
        return this.recordingAllowed;
    }

    public boolean getChairman() {
        return this.chairman;
    }

    public boolean getMember() {
        return this.member;
    }

    public boolean getGuest() {
        return this.guest;
    }

    public boolean getExpert() {
        return this.expert;
    }

    public boolean getMicrophoneAllowed() {
        return this.microphoneAllowed;
    }

    public void setSpeakerAllowed(boolean value) {
        this.speakerAllowed = value;
    }

    public void setCameraAllowed(boolean value) {
        this.cameraAllowed = value;
    }

    public void setScreenShareAllowed(boolean value) {
        this.screenShareAllowed = value;
    }

    public void setRecordingAllowed(boolean value) {
        this.recordingAllowed = value;
    }

    public void setChairman(boolean value) {
        this.chairman = value;
    }

    public void setMember(boolean value) {
        this.member = value;
    }

    public void setGuest(boolean value) {
        this.guest = value;
    }

    public void setExpert(boolean value) {
        this.expert = value;
    }

    public void setMicrophoneAllowed(boolean value) {
        this.microphoneAllowed = value;
    }

    /**
     * The arguments come in a different order from the fields: camera, microphone, speaker,
     * recording, screen share, then chairman, guest, member, expert; swapping two booleans here
     * still compiles.
     */
    public ParticipantPermissions(String id, boolean cameraAllowed, boolean microphoneAllowed, boolean speakerAllowed, boolean recordingAllowed,
                                  boolean screenShareAllowed, boolean chairman, boolean guest, boolean member, boolean expert) {
        this.id = id;
        this.cameraAllowed = cameraAllowed;
        this.microphoneAllowed = microphoneAllowed;
        this.speakerAllowed = speakerAllowed;
        this.recordingAllowed = recordingAllowed;
        this.screenShareAllowed = screenShareAllowed;

        // Roles go through their setters while rights are assigned directly; both only store the
        // value.
        this.setChairman(chairman);
        this.setGuest(guest);
        this.setMember(member);
        this.setExpert(expert);
    }
    // ---- As a stream update request: the camera, microphone and screen share are the rights
    // above; the external cameras (a USB camera and an IP camera) each have a stream with its
    // own state. retryCount counts the times the request was sent again after a denial.

    public int retryCount;
    private boolean hasExternalCameraUsb;
    private boolean externalCameraUsbOn;
    private boolean externalCameraUsbHasAudio;
    private boolean hasExternalCameraIp;
    private boolean externalCameraIpOn;
    private boolean externalCameraIpHasAudio;

    /**
     * isCameraOn and setCameraOn read and write cameraAllowed, so switching the camera on here
     * also grants the camera right as seen by getCameraAllowed; the same holds for audio with
     * microphoneAllowed and for sharing with screenShareAllowed.
     */
    public boolean isCameraOn() {
        return cameraAllowed;
    }

    public void setCameraOn(boolean on) {
        cameraAllowed = on;
    }

    public boolean isAudioOn() {
        return microphoneAllowed;
    }

    public void setAudioOn(boolean on) {
        microphoneAllowed = on;
    }

    public boolean isSharingScreen() {
        return screenShareAllowed;
    }

    public void setSharingScreen(boolean on) {
        screenShareAllowed = on;
    }

    /**
     * hasExternalCameraUsb is a separate flag from isExternalCameraUsbOn; a USB camera can be
     * marked on while not marked present.
     */
    public boolean hasExternalCameraUsb() {
        return hasExternalCameraUsb;
    }

    public void setHasExternalCameraUsb(boolean value) {
        hasExternalCameraUsb = value;
    }

    public boolean isExternalCameraUsbOn() {
        return externalCameraUsbOn;
    }

    public void setExternalCameraUsbOn(boolean value) {
        externalCameraUsbOn = value;
    }

    public boolean isExternalCameraUsbHasAudio() {
        return externalCameraUsbHasAudio;
    }

    public void setExternalCameraUsbHasAudio(boolean value) {
        externalCameraUsbHasAudio = value;
    }

    /**
     * The IP camera flags mirror the USB ones and are independent of them.
     */
    public boolean hasExternalCameraIp() {
        return hasExternalCameraIp;
    }

    public void setHasExternalCameraIp(boolean value) {
        hasExternalCameraIp = value;
    }

    public boolean isExternalCameraIpOn() {
        return externalCameraIpOn;
    }

    public void setExternalCameraIpOn(boolean value) {
        externalCameraIpOn = value;
    }

    public boolean isExternalCameraIpHasAudio() {
        return externalCameraIpHasAudio;
    }

    public void setExternalCameraIpHasAudio(boolean value) {
        externalCameraIpHasAudio = value;
    }
}
