/*
 * Decides what happens to incoming audio and video sessions. A session is refused with a SIP busy
 * code when the phone line is in use or another session with a different party is active. It is
 * accepted as a reconnection when it is a callback matching reopenSessionId, or when it comes from
 * the same party as the active session. Otherwise it opens the conference screen or an answer
 * popup. reopenSessionId is shared static state: while it is non-empty, new pending calls are not
 * opened. showOngoingCallDialog lets a screen warn about, or reopen, the current session.
 */
package app.conference;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.BaseScreen;
import com.pelnerio.norlevan.screen.ScreenAV;
import com.pelnerio.norlevan.screen.ScreenGroupCall;

import java.util.List;

import org.doubango.tinyWRAP.ActionConfig;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.sip.NgnSipSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.NameFormatter;

import app.notification.AppContext;
import app.notification.MeetingStatusTracker;
import app.notification.NotificationEngine;
import app.notification.SessionManager;

abstract public class CallSessionHandler {

	/**
	 * This value is compared with a remote party URI, not with a numeric session id. An empty or
	 * null value means reopen mode is off.
	 */
	public static String reopenSessionId;
	
	
	/**
	 * Returns true only when an active session exists, and in that case it has already shown the
	 * dialog on fromScreen, which must be a BaseScreen.
	 */
	public static boolean tryReopenCall(Activity fromScreen, boolean reopenOnly) {
		AvCallSession callSession = getActiveSession();
		
		if (callSession != null) {
			showOngoingCallDialog(callSession, fromScreen, reopenOnly);
			return true;
		}
		
		return false;
	}
	
	public static void checkPendingSessions() {
    	// Only the first pending incoming session is handled; any others in the list are left as
    	// they are.
    	List<AvCallSession> callSessions = AvCallSession.listPendingIncoming();
    	AppLog.log("ConferenceMaker @checkAnyPendingSession > " + callSessions.size());
    	if (callSessions.size() < 1) {
    		return;
    	}
    	
    	AvCallSession callSession = callSessions.get(0);
    	
    	// The phone call state stays IDLE when READ_PHONE_STATE is not granted or the telephony
    	// query throws, so a missing permission never blocks an incoming session.
    	int cstate = TelephonyManager.CALL_STATE_IDLE;
		if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
	    	TelephonyManager tm = (TelephonyManager)AppContext.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
	    	try {
	    	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
	    	    	cstate = tm.getCallStateForSubscription();
	    	    }
	    	    else
	    	    {
	    	    	cstate = tm.getCallState();
	    	    }
	    	} catch(Exception ex)
	        {
	    		
	        }
		}
		
    	// A busy line or another active session gets a 486 reply, and the history entry is marked
    	// Missed. No missed-call broadcast is sent on this path.
    	if (cstate != TelephonyManager.CALL_STATE_IDLE || AvCallSession.findOtherActive(callSession.getSessionId()) != null) {
    		AppLog.log("CALL_MGR @checkAnyPendingSession return 486");
    		ActionConfig config = new ActionConfig();
    		config.setResponseLine((short) 486, "I am busy!");
    		callSession.hangupWithConfig(config);
    		callSession.updateHistoryStatus(NgnHistoryEvent.StatusType.Missed);
    		return;
    	}
    	
    	if (!TextUtils.isEmpty(CallSessionHandler.reopenSessionId)) {
    		return;
    	}
    	
    	final SessionManager sessionMgr = SessionManager.getInstance();
    	if (sessionMgr.isListenerActive()) {
    		// A live listener opens the screen directly. Otherwise an activity is launched from
    		// the application context, which is why it needs FLAG_ACTIVITY_NEW_TASK, and it is a
    		// group call screen when the session has a meeting id.
    		sessionMgr.openConferenceScreen(callSession.getSessionId());
    	} else {
    		AppLog.log("ConferenceMaker open ScreenAV!");
	    	Bundle args = new Bundle();
	    	args.putLong("session-id", callSession.getSessionId());
	    	
	    	Context context = AppContext.getAppContext();
	    	Intent screenIntent = new Intent(context, 
	    			callSession.hasMeetingId()? ScreenGroupCall.class : ScreenAV.class);
			screenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			screenIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			screenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
			screenIntent.putExtras(args);
			context.startActivity(screenIntent);
    	}
    }
	
	public static AvCallSession getActiveSession() {
		return AvCallSession.findActiveSession();
	}
	
	private static void notifyReconnectCall(AvCallSession session) {
		Intent intent = new Intent("com.pelnerio.facepro.ACTION_NEW_RECONNECT_CALL");
		intent.putExtra("session_id", session.getSessionId());
		AppContext.getAppContext().sendBroadcast(intent);
		AppLog.log("CALL_MGR notifyReconnectCall > rparty = " 
				+ session.getRemotePartyUri()
				+ ", callback ? " + session.isRecallRequested());
	}
	
	/**
	 * Returns true when the session is accepted, reconnected or offered to the user, and false
	 * when it is rejected or when reopen mode holds it back.
	 */
	public static boolean receiveCall(AvCallSession callSession) {
		AppLog.log("CALL_MGR @receiveCall");
		
		int rejectCode = 486;
		// #1. Already have an incoming session
		List<AvCallSession> incomingSessions = AvCallSession.listPendingIncoming();
		// The list of pending incoming sessions is taken to include this session, so a size above
		// one means another incoming call is already waiting.
		if (incomingSessions.size() > 1) {
			rejectCall(callSession, rejectCode, "CALL-MGR INCOMING reject #0");
			return false;
		}
		
    	int cstate = TelephonyManager.CALL_STATE_IDLE;
		if (ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
	    	final TelephonyManager tm = (TelephonyManager)AppContext.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
	    	try {
	    	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
	    	    	cstate = tm.getCallStateForSubscription();
	    	    }
	    	    else
	    	    {
	    	    	cstate = tm.getCallState();
	    	    }
	    	} catch(Exception ex)
	        {
	    		cstate = TelephonyManager.CALL_STATE_IDLE;
	        }
		}
    	
		// #2. Rejects incoming call while a phone call is in progress
    	if (cstate != TelephonyManager.CALL_STATE_IDLE) {
    		// A callback is refused with 600 instead of 486. Because rejectCall only broadcasts a
    		// missed call for 486, a refused callback is never reported as missed.
    		int sentCode = callSession.isRecallRequested()? 600 : rejectCode;
    		String rejectReason = "CALL-MGR INCOMING reject #1 > " + callSession.isRecallRequested();
        	rejectCall(callSession, sentCode, rejectReason);
    		return false;
    	} 
    	
    	boolean isReopenMode = !TextUtils.isEmpty(CallSessionHandler.reopenSessionId);
    	
    	// #3. Accepts incoming call if it's a callback action
    	if (callSession.isRecallRequested()) {
    		// A callback is only taken when reopen mode is on and its remote party URI equals
    		// reopenSessionId. Any other callback is hung up with no reject code.
    		if (isReopenMode && CallSessionHandler.reopenSessionId.equals(callSession.getRemotePartyUri())) {
    			notifyReconnectCall(callSession);
    			MeetingStatusTracker.getInstance().setUserBusy(false);
    			return true;
    		}
    		
    		final String reason = "CALL-MGR INCOMING reject #3: " + callSession.getRemotePartyUri() + ", " + CallSessionHandler.reopenSessionId;
    		rejectCallQuietly(callSession, reason /* DO NOT show rejected #486 */);
    		return false;
    	}
    	
    	// #4. Rejects incoming call if we are calling someone else.
    	NgnSipSession otherActiveSession = AvCallSession.findOtherActive(callSession.getSessionId());
    	if (otherActiveSession == null) {
    		// In reopen mode with no other active session, the call is neither opened nor
    		// rejected; it is left pending and false is returned.
    		if (isReopenMode) {
        		AppLog.log("CALL-MGR INCOMING ok 2");
        		return false;
        	}
    		
    		AppLog.log("CALL-MGR INCOMING ok 1");
    		final SessionManager sessionMgr = SessionManager.getInstance();
	    	if (sessionMgr.isListenerActiveAndAllowStart()) {
	    		sessionMgr.openConferenceScreen(callSession.getSessionId());
	    	}
	    	else {
	    		MeetingStatusTracker.getInstance().setUserBusy(false); 
    			String remoteParty = NameFormatter.format(callSession.getRemotePartyUri());
    			
	    		if (Settings.canDrawOverlays(AppContext.getAppContext()) ) {
	    			NotificationEngine.getInstance().showCallAnswerPopup(callSession.getSessionId(), remoteParty);

	    			final Bundle args = new Bundle();
	    	    	args.putLong("session-id", callSession.getSessionId());
	    	    	BaseScreen.showMainScreen(2, args);
	    		} else {
	    			NotificationEngine.getInstance().showCallAnswerPopup(callSession.getSessionId(), remoteParty);
	    		}
	    	}
        	return true;
    	} 
    	
    	// An active session with the same remote party is treated as the same call coming back, so
    	// a reconnect broadcast replaces a rejection.
    	if (otherActiveSession.getRemotePartyUri().equals(callSession.getRemotePartyUri())) {
    		notifyReconnectCall(callSession);
    		MeetingStatusTracker.getInstance().setUserBusy(false);
    		return true;
    	} else {
        	rejectCall(callSession, rejectCode, "CALL-MGR INCOMING reject #5: " + otherActiveSession.getRemotePartyUri() + ", " + callSession.getRemotePartyUri());
        	return false;
    	}
	}
	
	private static void rejectCall(AvCallSession callSession, int rejectCode, String rejectReason) {
		AppLog.log("CALL_MGR rejectCall > rparty = " 
				+ callSession.getRemotePartyUri()
				+ ", callback ? " + callSession.isRecallRequested() 
				+ ", reject = " + rejectCode
				+ ", reason = " + rejectReason
				);
		
		// A positive code sends that SIP response line; zero falls back to a plain hangup. For
		// example, rejectCallQuietly passes 0, so it hangs up with no code and no broadcast.
		if (rejectCode > 0) {
			ActionConfig config = new ActionConfig();
			config.setResponseLine((short) rejectCode, "Call rejected");
			callSession.hangupWithConfig(config);
		} else {
			callSession.hangup();
		}
		
		if (rejectCode == 486) {
			Intent intent = new Intent("com.pelnerio.facepro.ACTION_NEW_MISSED_CALL");
			intent.putExtra("REMOTE_PARTY", callSession.getRemotePartyUri());
			AppContext.getAppContext().sendBroadcast(intent);
			AppLog.log("CALL_MGR BROADCAST 486 NOW");
		}
		
	}
	
	private static void rejectCallQuietly(AvCallSession callSession, String rejectReason) {
		rejectCall(callSession, 0 /* don't send a SIP reject code */, rejectReason);
	}

	/**
	 * The cast below requires screenInstance to be a BaseScreen, or a ClassCastException is
	 * thrown.
	 */
	public static Dialog showOngoingCallDialog(final AvCallSession mediaSession, final Activity screenInstance, final boolean reopenOnly) {
		String action = screenInstance.getResources().getString(R.string.string_call);
		if (mediaSession.hasMeetingId()) {
			action = screenInstance.getResources().getString(R.string.label_mcu_meeting);
		}
		int resOk = R.string.string_yes_dialog;
		int resCancel = R.string.string_cancel;
		String text; 
		if (reopenOnly) {
			text = String.format(screenInstance.getResources().getString(R.string.string_reopen_ongoing_session), action.toLowerCase());
		} else {
			text = String.format(screenInstance.getResources().getString(R.string.warning_when_having_call), action.toLowerCase());
		}
		
		// These lines override the defaults set above. In reopen mode the buttons are yes, which
		// opens the conference screen, and cancel. In warning mode the single button is labelled
		// cancel and only dismisses the dialog, and 0 is passed for the second button.
		resOk = reopenOnly? R.string.string_yes_dialog : R.string.string_cancel;
		resCancel = reopenOnly ? R.string.string_cancel : 0;
		
		BaseScreen screen = (BaseScreen)screenInstance;
		return screen.openDialog(R.string.notice, text, resOk, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (reopenOnly) {
					SessionManager.getInstance().openConferenceScreen(mediaSession.getSessionId());
				} else {
					dialog.dismiss();
				}
			}
		}, resCancel, null);
	}
	
}
