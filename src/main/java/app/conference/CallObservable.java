/*
 * Carries call and conference events through one shared instance. Each notify method builds a new
 * Bundle, names the event with a "STATE" string, adds any payload under that event's keys, and
 * passes the Bundle to setChangedAndNotifyObservers, which it inherits from ManagerBase. Receivers
 * must check "STATE" before reading any other key, because the same key holds different types in
 * different events.
 */
package app.conference;

import android.os.Bundle;

import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.service.ScreenCaptureService;

import org.norlevan.ngn.utils.ManagerBase;

public class CallObservable extends ManagerBase {

	private static CallObservable instance;

	/**
	 * Creates the instance on the first call and returns that same object afterwards, so callers
	 * that go through here all notify via one object.
	 */
	public static CallObservable getInstance() {
    	if (instance == null) {
    		instance = new CallObservable();
    	}
    	
    	return instance;
	}
	
	public void notifyConferenceTerminated(String mediaId) {
		Bundle data = new Bundle();
		data.putString("STATE", "CONFERENCE_TERMINATED");
		// The mediaId goes under CONFERENCE_ID, so a receiver can match the end event to the
		// conference it is showing.
		data.putString("CONFERENCE_ID", mediaId);
		setChangedAndNotifyObservers(data);
	}


	public void notifyCountdownCapture(int number) {
		Bundle data = new Bundle();
		data.putString("STATE", "EVENT_COUNTDOWN_CAPTURE");
		// KEY_VALUE holds an int here and in notifyPermissionChat, a serializable participant in
		// notifyParticipantStateChanged and a boolean in notifyWaitingRoomStateChanged, so a
		// reader must choose the getter from STATE.
		data.putInt("KEY_VALUE", number);
		setChangedAndNotifyObservers(data);
	}
	
	/** The side that asked for a photo cancelled it; a capture counting down stops. */
	public void cancelCapture() {
		Bundle data = new Bundle();
		data.putString("STATE", "EVENT_CANCEL_CAPTURE");
		setChangedAndNotifyObservers(data);
	}

	/** The call screen is back in full view: observers show the call's current state again. */
	public void refresh() {
		Bundle data = new Bundle();
		data.putString("STATE", "REFRESH");
		setChangedAndNotifyObservers(data);
	}

	public void notifyForceCloseChatScreen() {
		Bundle data = new Bundle();
		data.putString("STATE", "EVENT_FORCE_CLOSE_CHAT_SCREEN");
		setChangedAndNotifyObservers(data);
	}
	
	public void notifyIdVerificationFailed(String requestId, String sender, int errCode) {
		Bundle data = new Bundle();
		data.putString("STATE", "ID_VERIFICATION_FAILED");
		data.putString("REQUEST_ID", requestId);
		data.putString("SENDER_ID", sender);
		data.putInt("ERROR_CODE", errCode);
		// This sends through the shared object from getInstance, not necessarily through this
		// object, unlike the other notify methods.
		getInstance().setChangedAndNotifyObservers(data);
	}
	
	public void notifyCancelVerification() {
		Bundle data = new Bundle();
		data.putString("STATE", "CANCEL_VERIFICATION");
		setChangedAndNotifyObservers(data);
	}
	
	public void notifyRoleChanged(String newRole) {
		Bundle data = new Bundle();
		data.putString("STATE", "ROLE_CHANGED");
		data.putString("NEW_ROLE", newRole);
		setChangedAndNotifyObservers(data);
	}
	
	public void notifyParticipantStateChanged(MCUMeetingParticipant participant) {
		Bundle data = new Bundle();
		data.putString("STATE", "PARTICIPANT_STATE_CHANGED");
		// The participant is stored by serialization, so MCUMeetingParticipant must stay
		// Serializable for this put to work.
		data.putSerializable("KEY_VALUE", participant);
		setChangedAndNotifyObservers(data);
	}
	
	public void notifyPermissionChat(int value) {
		Bundle data = new Bundle();
		data.putString("STATE", "PERMISSION_CHAT");
		data.putInt("KEY_VALUE", value);
		setChangedAndNotifyObservers(data);
	}
	
	public void notifyPhoneCallStateChanged(boolean started) {
		Bundle data = new Bundle();
		data.putString("STATE", "PHONE_CALL_STATE_CHANGED");
		data.putBoolean("PHONE_CALL_STARTED", started);
		setChangedAndNotifyObservers(data);
	}
	
	public void notifyRoomManagerChanged(String newManager) {
		Bundle data = new Bundle();
		data.putString("STATE", "ROOM_MANAGER_CHANGED");
		data.putString("KEY_ROOM_MANAGER", newManager);
		setChangedAndNotifyObservers(data);
	}
	
	public void notifyScreenRecordingConfigChanged() {
		ScreenCaptureService.logInfo("CallObservable notifyScreenRecordingConfigChanged > ");
		
		Bundle data = new Bundle();
		data.putString("STATE", "EVENT_SCREEN_RECORDING_CONFIG_CHANGED");
		setChangedAndNotifyObservers(data);
	}
	
	public void notifyScreenRecordingStateChanged(boolean active) {
		// The log line carries the same active flag that is sent under RECORDING_STATE, so the two
		// can be matched when tracing recording changes.
		ScreenCaptureService.logInfo("CallObservable notifyScreenRecordingStateChanged > " + active);
		
		Bundle data = new Bundle();
		data.putString("STATE", "SCREEN_RECORDING_STATE_CHANGED");
		data.putBoolean("RECORDING_STATE", active);
		setChangedAndNotifyObservers(data);
	}
	
	public void notifyWaitingRoomStateChanged(boolean enableState) {
		Bundle data = new Bundle();
		data.putString("STATE", "WAITING_ROOM_STATE_CHANGED");
		data.putBoolean("KEY_VALUE", enableState);
		setChangedAndNotifyObservers(data);
	}
	
}
