/*
 * Routes broadcasts sent from notifications by their intent action: stopping screen capture, a
 * plain notification tap, or a button on a call, meeting or conference notification. Each path
 * branches on SessionManager.isActive(). When it is true, the request goes straight to the session
 * manager or to a call screen. Otherwise the app is relaunched through BaseScreen.showMainScreen
 * or the launcher intent, carrying the bundle along. openSessionScreen is the shared step for
 * showing a call.
 */
package com.pelnerio.norlevan;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.conference.CallSessionHandler;
import app.notification.AppContext;
import app.notification.MeetingStatusTracker;
import app.notification.NotificationEngine;
import app.notification.SessionManager;
import app.util.AppLogger;

import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.screen.BaseScreen;
import com.pelnerio.norlevan.screen.ScreenAV;
import com.pelnerio.norlevan.screen.ScreenGroupCall;
import com.pelnerio.norlevan.service.ScreenCaptureService;

import org.doubango.tinyWRAP.ActionConfig;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;

/**@ingroup Broadcast
 * This class receives action from notification bar
 */
public class NotificationReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Bundle b = intent.getExtras();
		String action = intent.getAction();
		AppLog.info("NotificationReceiver action = " + action);
		AppLog.info("NotificationReceiver bundle = " + AppLogger.describeBundle("NotificationReceiver", b));

		if("com.pelnerio.norlevan.action.STOP_SCREEN_CAPTURE".equals(action)) 
		{
			Intent intentSC = new Intent(context, ScreenCaptureService.class);
			context.stopService(intentSC);
			AppLog.info("NotificationReceiver stop ScreenCaptureService");

			AvCallSession s = CallSessionHandler.getActiveSession();
			// Skipped only when there is no session and the manager is active; with no session and
			// an inactive manager, openSessionScreen takes its launcher branch, which never reads
			// s.
			if(s != null || !SessionManager.getInstance().isActive())
			{
				openSessionScreen(context, s);
			}
			
		} 
		else if("com.pelnerio.norlevan.action.NOTIFICATION_CLICKED".equals(action))
		{
			handleNotificationClick(intent, b);
		}
		else if("com.pelnerio.norlevan.action.NOTIFICATION_ACTION_CLICKED".equals(action))
		{
			// An unknown category falls through every branch, so nothing further happens.
			String category = b.getString("category");
			String buttonClick = b.getString("actionClick");
			if ("call".equals(category)) 
			{
				handleCallAction(buttonClick, b);
			} 
			else if ("meeting".equals(category)) 
			{
				handleMeetingAction(buttonClick, b);
			} 
			else if ("conference".equals(category)) 
			{
				handleConferenceAction(context, b);
			}
		}
	}

	private void handleCallAction(String buttonClick, Bundle b) 
	{
		long sessionId = b.getLong("session-id");
		AvCallSession s = AvCallSession.findSessionById(sessionId);
		// Cancel rejects the call with the SIP 486 "Busy here" response and clears the busy flag
		// even when the session has already gone.
		if ("cancel".equals(buttonClick)) 
		{
			if(s != null)
			{
				ActionConfig config = new ActionConfig();
				config.setResponseLine((short)486, "Busy here");
				s.hangupWithConfig(config);
			}
			else
			{
				AppLog.info("NOTIFICATION_ACTION_CLICKED > CANCEL but session not found now!");
			}
			MeetingStatusTracker.getInstance().setUserBusy(false);
		} 
		else if("accept".equals(buttonClick))
		{
			// These markers are written into the same bundle that openSession or showMainScreen
			// receives, so whoever handles it can tell the call was accepted.
			b.putBoolean("accepted", true);
			b.putLong("acceptedSession", sessionId);
			if(s != null)
			{
				if(SessionManager.getInstance().isActive())
				{
					SessionManager.getInstance().openSession(sessionId, b);
				}
				else
				{
					// Without an active manager the app is relaunched on main screen 2 with the
					// bundle instead.
					BaseScreen.showMainScreen(2, b);
				}
			}
			else
			{
				BaseScreen.showMainScreen(2, b);
			}
		} 
		else if("open".equals(buttonClick))
		{
			if(s != null)
			{
				if(SessionManager.getInstance().isActive())
				{
					SessionManager.getInstance().openSession(sessionId, b);
				}
				else
				{
					BaseScreen.showMainScreen(2, b);
				}
			}
			else
			{
				BaseScreen.showMainScreen(2, b);
			}
		}
		// Runs for every button value, including unrecognised ones, so the answer popup never
		// stays up after a tap.
		NotificationEngine.getInstance().hideCallAnswerPopup();
	}

	private void handleConferenceAction(Context context, Bundle b) {
		// With no active session the tap does nothing.
		AvCallSession s = AvCallSession.findActiveSession();
		AppLog.info("NotificationReceiver category = CONFERENCE, session active ? " + (s != null) + ", conference id = " + CallSessionHandler.reopenSessionId);
		if (s != null) 
		{
			String topClass = NotificationEngine.getTopActivityName();
			AppLog.info("NotificationReceiver topActivity = " + topClass + ", meeting ? " + s.hasMeetingId());
			// The matching call screen is already on top
			if (!s.isRemoteSharing() && ((s.hasMeetingId() && topClass.equalsIgnoreCase(ScreenGroupCall.class.getCanonicalName()))||(!s.hasMeetingId() && topClass.equalsIgnoreCase(ScreenAV.class.getCanonicalName())))) 
			{
				// When the remote side is sharing, the condition fails and the screen is reopened
				// even if it is already on top.
				AppLog.info("NotificationReceiver ignore to handle it!");
				return;
			}
			openSessionScreen(context, s);
		} 
	}

	private void handleMeetingAction(String buttonClick, Bundle b) 
	{
		String mid = b.getString("meetingId");
		MCUMeeting meeting = NotificationEngine.getInstance().getMeetingManager().findMeeting(mid);
		AppLog.info("NotificationReceiver meeting popop, ready ? "+ (meeting == null? "null" : ("ok, mid = " + meeting.getId() + ", "+mid)));

		// With an active manager and an unknown meeting, only the popup is hidden.
		if (meeting == null) 
		{
			if(!SessionManager.getInstance().isActive())
			{
				BaseScreen.showMainScreen(0, b);
			}
		} 
		else if ("view".equals(buttonClick)) 
		{
			if(SessionManager.getInstance().isActive())
			{
				SessionManager.getInstance().openMeeting(meeting, true);
			}
			else
			{
				BaseScreen.showMainScreen(0, b);
			}
		} 
		else if ("join".equals(buttonClick)) 
		{
			if(SessionManager.getInstance().isActive())
			{
				SessionManager.getInstance().openMeeting(meeting, true);
			}
			else
			{
				BaseScreen.showMainScreen(0, b);
			}
		} 
		else if ("open".equals(buttonClick)) 
		{
			if(SessionManager.getInstance().isActive())
			{
				SessionManager.getInstance().openMeeting(meeting, true);
			}
			else
			{
				BaseScreen.showMainScreen(0, b);
			}
		}
		// Hidden for every outcome, keyed by the meeting id from the bundle.
		NotificationEngine.getInstance().hideMeetingInvitationPopup(mid);
	}

	private void handleNotificationClick(
			Intent intent,
			Bundle b) {
		// The action code comes from the bundle, while the values each case needs are read from
		// the intent extras; an unlisted code does nothing while the manager is active.
		int action = b.getInt("action");
		if(SessionManager.getInstance().isActive())
		{
			AppLog.info("NotificationReceiver handle action = " + action);
			if(action == 2)
			{
				// Defaults to 0 when the extra is missing.
				long sid = intent.getLongExtra("session-id", 0);
				SessionManager.getInstance().getSession(sid);
			}
			else if(action == 4)
			{
				String mb = intent.getStringExtra("jid");
				// Falls back to the tag extra when jid is missing or empty.
				if(TextUtils.isEmpty(mb))
				{
					mb = intent.getStringExtra("tag");
				}
				SessionManager.getInstance().callPeer(mb);
			}
			else if(action == 15)
			{
				String cid = intent.getStringExtra("jid");
				SessionManager.getInstance().openDorvoRiaScreen(cid);
			}
			else if(action == 11)
			{
				String jid = intent.getStringExtra("tag");
				SessionManager.getInstance().openTag(jid);
			}
			else if(action == 9)
			{
				String mid = intent.getStringExtra("meetingId");
				MCUMeeting meeting = NotificationEngine.getInstance().getMeetingManager().findMeeting(mid);
				if(meeting != null)
				{
					SessionManager.getInstance().openMeeting(meeting, true);
				}
				else
				{
					// An unknown meeting id relaunches main screen 0 with no bundle.
					BaseScreen.showMainScreen(0, null);
				}
			}
			else if(action == 14)
			{
				String path = intent.getStringExtra("apk_path");
				SessionManager.getInstance().installApk(path);
			}
			else if(action == 19)
			{
				if (NgnProject.isStoreBuild) 
				{
					// Store builds try the store app first and open the store web page if no
					// activity handles that scheme.
					try 
					{
						AppContext.getCurrentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pelnerio.facepro")));
					} 
					catch (ActivityNotFoundException anfe) 
					{
						AppContext.getCurrentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pelnerio.facepro")));
					}
				} 
				else 
				{
					// Other builds open the download URL from AppContext.
					Intent download = new Intent(Intent.ACTION_VIEW, Uri.parse(AppContext.getDownloadUrl()));
					AppContext.getCurrentActivity().startActivity(download);
				}
			}
		}
		else
		{
			AppLog.info("NotificationReceiver open app now");
			// The main screen is given the raw action code and bundle, so it can replay the tap
			// once the app is running.
			BaseScreen.showMainScreen(action, b);
		}
	}

	private void openSessionScreen(Context context, AvCallSession s) 
	{
		// s is dereferenced only in this branch; the launcher branch below does not use it.
		if(SessionManager.getInstance().isActive())
		{
			Bundle b = new Bundle();
			b.putLong("session-id", s.getSessionId());

			Class<? extends android.app.Activity> cl;
			// A session with a meeting id is shown in the group call screen, and any other session
			// in the one-to-one screen.
			if(s.hasMeetingId())
			{
				cl = ScreenGroupCall.class;
			}
			else
			{
				cl = ScreenAV.class;
			}
			BaseScreen.showScreenInNewTask(context, cl, b);
		}
		else
		{
			Intent intentMain = new Intent(Intent.ACTION_MAIN);
			// Needed because the context here belongs to a receiver, not an activity, and starting
			// an activity from it needs a new task.
			intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentMain.addCategory(Intent.CATEGORY_LAUNCHER);
			intentMain.setComponent(new ComponentName(NgnApplication.getAppPackage(),
					Main.class.getName()));
			context.startActivity(intentMain);
		}
	}
}
