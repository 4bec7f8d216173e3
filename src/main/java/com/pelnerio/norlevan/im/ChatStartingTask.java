/*
 * Opens a one-to-one chat or a group room off the UI thread and hands a numeric result to a
 * listener. Callers set the jid (which also decides whether it is a group room), members, extras
 * and listener, then call startTask. The background step reconnects if needed and reuses a usable
 * room already held by ChatEngine. Otherwise it builds a ChatRoom and registers it; for a group
 * room it joins, and when the caller is the owner it also configures, bookmarks and invites.
 * Results are 0 (failed), 1 (ready), 307 (kicked) or 301 (banned).
 */
package com.pelnerio.norlevan.im;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelnerio.facepro.R;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.jxmpp.jid.parts.Resourcepart;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.utils.AppLog;

import app.ar.ChatRoom;
import app.ar.ChatUtils;
import app.dorvoria.AddBookmarkIQ;
import app.notification.NotificationEngine;
import app.util.AsyncTaskHelper;
import app.util.UiHelper;

public class ChatStartingTask extends
		AsyncTask
{

	private Activity activity;
	private boolean showDialog;
	private String jid;
	private boolean isMuc;
	private List members;
	/**
	 * Only the boolean "owner" key is read from these extras here.
	 */
	private Bundle extras;
	private ChatStartingListener listener;
	private ProgressDialog progressDialog;
	private boolean silenced = false;
	private boolean autoInviteMembers = true;
	/**
	 * When true, joinRoom asks for seven days of room history instead of history since the last
	 * stored time.
	 */
	public boolean fetchLastWeekHistory = false;
	
	private ChatEngine chatEngine;
	private ChatRoom roomHandle;
	private IMService imService;
	
	public static String roomNoticeChangeAction = "room_notice_change";
	public static String roomChangeAction = "room_change";
	
	public ChatStartingTask(Activity activity, String jid)
	{
		this.activity = activity;
		chatEngine = ChatEngine.getInstance();
		// setJid also derives isMuc, so a later setJid call changes which path doInBackground
		// takes.
		this.setJid(jid);
		AppLog.log("CHATSTARTINGTASK constructor > " + jid);
	}

	@SuppressWarnings("deprecation")
	private boolean initMuc(MultiUserChat handle)
	{
		AppLog.log("CHATSTARTINGTASK @initMUC > Start INIT");
		// Any join failure returns false before pending or owner setup, so doInBackground reports
		// 0 while the room stays registered in ChatEngine.
		if (!joinRoom(handle))
			return false;
		AppLog.log("CHATSTARTINGTASK @initMUC > Joined");
		if (members != null && !members.isEmpty())
			roomHandle.setMemberNames(ChatUtils.joinDisplayNames(members));
		else
			roomHandle.setMemberNames("");
		// put pending locally
		ImHistoryManager.getInstance().addPending(this.jid);
		if (isOwner())
		{
			// as room owner, configure the room and invite here
			AppLog.log("CHATSTARTINGTASK @initMUC > is Owner silence = "
					+ silenced + ", autoInviteMembers =" + autoInviteMembers);
			try
			{
				// A configuration error aborts before the bookmark and invites, and the caller
				// gets 0.
				configureRoom(handle);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			// the room goes on the user's group list, which the sign-in rejoins
			AddBookmarkIQ bookmark = new AddBookmarkIQ();
			bookmark.setConference(jid, NotificationEngine.getInstance().getUserIdentity());
			IMService.sendPacket(bookmark);
			if (autoInviteMembers)
			{
				if (members != null && !members.isEmpty())
					inviteMembers(handle, members);
			}
		}
		return true;
	}

	/**
	 * Takes the caller's list as is and may remove the current user's jid from it.
	 */
	public static void inviteMembers(MultiUserChat muc, List members)
	{
		Bundle extra = new Bundle();
		extra.putString("time", String.valueOf((new Date()).getTime()));
		ChatUtils.bundleToJson(extra);
		// never invite ourselves
		String self = ChatEngine.getCurrentUserJid();
		if (members.contains(self))
			members.remove(self);

		List targets = new LinkedList();
		String member;
		// The loop body reads the next member and the update clause adds it with the default
		// suffix, so each remaining member becomes one target.
		for (Iterator i = members.iterator(); i.hasNext(); targets
				.add(ChatUtils.withDefaultSuffix(member)))
			member = (String) i.next();
		try
		{
			ChatUtils.inviteUsers(muc, targets, null);
		}
		catch (SmackException.NotConnectedException e)
		{
			e.printStackTrace();
		}
	}

	private void configureRoom(MultiUserChat muc) throws InterruptedException,
			SmackException.NoResponseException, SmackException.NotConnectedException,
			XMPPException.XMPPErrorException
	{
		// Every non-hidden field that has a variable first gets its default answer, then five room
		// options are set explicitly.
		Form configForm = muc.getConfigurationForm();
		Form form = configForm.createAnswerForm();
		List<FormField> list = configForm.getFields();
		FormField field;
		for (int i = 0; i < list.size(); i++)
		{
			field = list.get(i);
			if (!FormField.Type.hidden.equals(field.getType())
					&& field.getVariable() != null)
				form.setDefaultAnswer(field.getVariable());
		}

		form.setAnswer("muc#roomconfig_allowinvites", true);
		form.setAnswer("muc#roomconfig_persistentroom", true);
		form.setAnswer("muc#roomconfig_membersonly", false);
		form.setAnswer("muc#roomconfig_publicroom", true);
		form.setAnswer("muc#roomconfig_changesubject", true);
		muc.sendConfigurationForm(form);
	}

	protected Integer connectInBackground(Void... params)
	{
		AppLog.log("CHATSTARTINGTASK @doInBackground isLogged = "
				+ IMService.getInstance().isLoggedIn());
		// Reconnects only when logged out and an application context exists.
		if (!IMService.getInstance().isLoggedIn()
				&& NgnApplication.getContext() != null)
			IMService.getInstance().reconnectIfDisconnected();
		Integer ret = 0;
		// Handle problem early
		ChatRoom room = chatEngine.getRoom(this.jid);
		// A one-to-one room with a handle counts as ready. A group room counts as ready only if
		// joined, and kicked or banned overrides joined. For example, joined and kicked gives 307.
		if (room != null && room.getHandle() != null)
			// check status
			if (isMuc)
			{
				if (((MultiUserChat) room.getHandle()).isJoined())
				{
					ret = Integer.valueOf(1);
					AppLog.log("Chat starting task > doInBackground > MUC - JOINED");
				}
				if (room.isKicked())
				{
					ret = Integer.valueOf(307);
					AppLog.log("Chat starting task > doInBackground > MUC - IS KICKED");
				} else if (room.isBanned())
				{
					ret = Integer.valueOf(301);
					AppLog.log("Chat starting task > doInBackground > MUC - IS BANNED");
				}
			}
			else
			{
				ret = Integer.valueOf(1);
				AppLog.log("Chat starting task, P2P");
			}
		AppLog.log("CHATSTARTINGTASK @doInBackground result = " + ret);
		// A zero result means there is no usable room, so a new one is built and putRoom replaces
		// any entry already held for this jid.
		if (ret.intValue() != 0)
			return ret;
		imService = IMService.getInstance();
		try
		{
			if (isMuc)
			{
				roomHandle = new ChatRoom(imService.generateNewMuc(jid));
				roomHandle.setMembers(getMembers());
			}
			else
			{
				roomHandle = new ChatRoom(imService.generateNewChat(jid), jid);
			}

			chatEngine.putRoom(jid, roomHandle);
			if (isMuc)
			{
				ret = initMuc((MultiUserChat) roomHandle.getHandle()) ? Integer
						.valueOf(1) : Integer.valueOf(0);
			}
			else
			{
				ret = Integer.valueOf(1);
			}
		}
		catch (Exception e)
		{
			// An exception here leaves ret at 0.
			e.printStackTrace();
		}
		return ret;
	}

	public void startTask()
	{
		AppLog.log("CHATSTARTINGTASK execute > " + jid);
		AsyncTaskHelper.executeParallel(this, new Void[0]);
	}

	/**
	 * Uses roomHandle, so it needs a prior successful background run that created the room.
	 */
	public NgnHistorySMSEvent createOutgoingEvent()
	{
		NgnHistorySMSEvent outgoingEvent = new NgnHistorySMSEvent(jid,
				NgnHistoryEvent.StatusType.Outgoing);
		outgoingEvent.setSender(NotificationEngine.getInstance()
				.getUserIdentity());
		outgoingEvent.setContent(ChatUtils.buildCreateGroupUri());
		outgoingEvent.setDisplayName(roomHandle.getDisplayName());
		outgoingEvent.setImType(7);
		outgoingEvent.setUniqueId(ChatUtils.randomId());
		outgoingEvent.setStartTime(ChatUtils.currentTime());
		return outgoingEvent;
	}

	public Bundle getExtras()
	{
		return extras;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		return connectInBackground();
	}

	public List getMembers()
	{
		return members;
	}

	public boolean isOwner()
	{
		if (extras != null)
			return extras.getBoolean("owner", false);
		else
			return false;
	}

	/**
	 * Returns true at once if already joined. Otherwise the join requests history since the stored
	 * last-history time, or omits the filter when that time is empty or 0.
	 */
	public boolean joinRoom(MultiUserChat muc)
	{
		if (muc.isJoined())
			return true;
		AppLog.log("Chat starting task @joinMUC >BEGIN > Join MUC > "
				+ muc.getRoom());
		try
		{
			String from = ChatEngine.getLastHistoryTime(muc.getRoom().toString());
			// A stored value that is not a number throws here, is caught below, and the join
			// returns false.
			long time = TextUtils.isEmpty(from) ? 0L:Long.valueOf(from);
			if (fetchLastWeekHistory)
			{
				// request the last seven days of room history
				final long timeNow = System.currentTimeMillis();
				Log.e("livechat", "time1 = " + timeNow);
				// Seven days is 604,800,000 ms, so a timeNow of 1,000,000,000,000 gives a start of
				// 999,395,200,000.
				time = timeNow - 1000 * 60 * 60 * 24 * 7;
				Log.e("livechat", "time2 = " + time);
			}
			Date since = null;
			if (time > 0)
				since = new Date(time);
			MucEnterConfiguration.Builder builder = muc
					.getEnterConfigurationBuilder(Resourcepart.from(NotificationEngine
							.getInstance().getUserIdentity()));
			if (since != null)
			{
				builder.requestHistorySince(since);
				Log.e("livechat", "time3 = " + since.getTime());
			}
			muc.join(builder.build());
		}
		catch (Exception e)
		{
			AppLog.log("Chat starting task @joinMUC > exception: "
					+ e.toString());
			return false;
		}
		return true;
	}

	protected void onTaskFinished(Integer result)
	{
		// Dismisses the dialog only while its activity is still alive, and ignores dismissal
		// errors. The listener is still notified either way.
		if (progressDialog != null
				&& activity != null
				&& !NotificationEngine
						.isActivityFinished(activity))
			try
			{
				progressDialog.dismiss();
			}
			catch (Exception e)
			{
			}
		if (listener != null)
		{
			AppLog.log("Chat starting task @onPostExecute result = " + jid
					+ ", result = " + result);
			listener.onChatStarted(jid, result);
		}
	}

	public void setAutoInviteMembers(boolean autoInviteMembers)
	{
		this.autoInviteMembers = autoInviteMembers;
	}

	public void setJid(String jid)
	{
		this.jid = jid;
		AppLog.log("CHATSTARTINGTASK set jid > " + jid);
		isMuc = ChatEngine.isMucJid(jid);
	}

	public void setExtras(Bundle extras)
	{
		this.extras = extras;
	}

	/**
	 * Sorts the caller's list in place in natural order, so every element must be mutually
	 * Comparable, such as all Strings.
	 */
	public void setMembers(List members)
	{
		// sort members
		Collections.sort(members);
		this.members = members;
	}

	public interface ChatStartingListener
	{
		public void onChatStarted(String jid, int code);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		// The background step always returns an Integer, so this cast holds.
		onTaskFinished((Integer) result);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		AppLog.log("CHATSTARTINGTASK @onPreExecute showDialog = " + showDialog);
		// The dialog is created on the UI thread before the background work starts and is
		// dismissed in onTaskFinished.
		if (showDialog && activity != null)
		{
			progressDialog = UiHelper.createProgressDialog(
					activity, R.string.please_wait);
			progressDialog.show();
		}
	}

	public void setListener(ChatStartingListener listener)
	{
		this.listener = listener;
	}

	public void setShowDialog(boolean showDialog)
	{
		this.showDialog = showDialog;
	}

	public void silence()
	{
		silenced = true;
	}

}
