package app.ar;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.ChatEngine;
import com.pelnerio.norlevan.im.ChatSession;
import com.pelnerio.norlevan.im.ImHistoryManager;
import com.pelnerio.norlevan.im.PushConstants;
import com.pelnerio.norlevan.im.Utils.ScheduleMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.DateTimeUtils;

import app.notification.AppContext;
import app.notification.NotificationEngine;
import app.settings.UserAccount;
import app.sms.SmsUploadManager;
import app.util.DateFormatter;
import app.util.StringParts;

public abstract class ChatUtils {

	/**
	 * Maps a jid to its SmsUploadManager; registering the same jid again replaces the earlier
	 * manager, and nothing in this class removes entries.
	 */
	private static HashMap uploadManagers = new HashMap();

	/**
	 * Scheduled messages keyed by stanza id, held until onScheduledMessageSent sees a sent message
	 * with the same id.
	 */
	private static Map scheduledMessages = new TreeMap();

	/**
	 * Collects each contact's user id in list order; null or empty input gives an empty list
	 * rather than null.
	 */
	public static List getContactUserIds(List contacts) {
		List users = new ArrayList();
		if (contacts != null && !contacts.isEmpty()) {
			for (Iterator i = contacts.iterator(); i
					.hasNext();) {
				NgnContact ngnContact = (NgnContact) i.next();
				users.add(ngnContact.getUserId());
			}
		}
		return users;
	}

	/**
	 * Copies every top-level key of a JSON object into a Bundle as a string value. If parsing
	 * fails, the error is logged and the Bundle is returned empty, or with only the keys read
	 * before the failing one.
	 */
	public static Bundle parseJsonToBundle(String jsonMessage)
	{
		Bundle bundlePush = new Bundle();
		try {
			JSONObject push = new JSONObject(jsonMessage);
			Iterator<String> iter = push.keys();
			if(iter != null)
				while (iter.hasNext()) {
					String curKey = iter.next();
					String curValue = push.getString(curKey);

					bundlePush.putString(curKey, curValue);
				}
		} catch (JSONException e1) {
			Log.e("UTILS", "FAILED to parse invitation-reason = " + jsonMessage);
		}
		return bundlePush;
	}

	public static String buildInviteMoreUri(String who, String whoInvitedMembers) {
		Uri.Builder builder = buildBaseUri();
		builder.appendPath("invite_more");
		builder.appendQueryParameter("inviter", who);
		builder.appendQueryParameter("invitee", whoInvitedMembers);
		return builder.toString();
	}

	public static String buildLeaveChatUri(String leftUser) {
		Uri.Builder builder = buildBaseUri();
		builder.appendPath("leaveChat");
		builder.appendQueryParameter("leftUser", leftUser);
		return builder.toString();
	}

	/**
	 * Reduces an address to its bare user part in one of three ways. A room occupant address keeps
	 * what follows the first slash. A ptt address keeps what precedes the at sign. Any other
	 * address is cut where the domain suffix first appears, so bob followed by the suffix gives
	 * bob, and a string without the suffix is returned unchanged. Null or empty input gives an
	 * empty string.
	 */
	public static String toBareJid(String address) {
		if (TextUtils.isEmpty(address))
			return "";

		if (ChatEngine.isRoomOccupantAddress(address)) {
			return address.substring(address.indexOf("/") + 1);
		} else if(isPttAddress(address)){
			return StringParts.getPartBeforeAt(address);
		} else {
			int atIndex = address.indexOf(ChatEngine.getDomainSuffix());
			if (atIndex >= 0) {
				return address.substring(0, atIndex);
			}
			else
				return address;
		}
	}

	// 1. merge leavers and joiners into memberfield
	// 2. fillter the duplicated...
	public static String updateGroupMembers(String memberField,
			String memberJid, boolean leave) {
		// memberField must not be null because it is split directly. A joiner who is already
		// listed, or a leaver who is not, leaves the field unchanged.
		AppLog.debug("CHATUTILS @getNewGroupChatMember isLeave?" + leave
				+ ", updateMember = " + memberJid);
		StringBuilder sb = new StringBuilder();
		// Membership is matched against whole comma-separated ids, so "12" is not contained in
		// "123,45".
		List currentMembers = new ArrayList(Arrays.asList(memberField.split(",")));
		if (currentMembers.contains(memberJid))// contains
		{
			if (leave)// leaver
			{
				// Removes every entry equal to the leaver and rejoins the rest with commas. For
				// example, "a,b,c" with leaver "b" gives "a,c".
				while (currentMembers.remove(memberJid));
				sb.append(TextUtils.join(",", currentMembers));
			} else// joiner
			{
				sb.append(memberField);
			}
		} else {
			if (leave)// leaver
			{
				sb.append(memberField);
			} else// joiner
			{
				// A new joiner is appended after a comma, or alone when the field is empty: "a,b"
				// plus "c" gives "a,b,c", and "" plus "c" gives "c".
				String prefix = !TextUtils.isEmpty(memberField) ? memberField
						: "";
				sb.append(prefix).append(
						!TextUtils.isEmpty(memberField) ? "," : "");
				sb.append(memberJid);
			}

		}

		AppLog.debug("CHATUTILS @getNewGroupChatMember before memberfield ="
				+ memberField);
		AppLog.debug("CHATUTILS @getNewGroupChatMember after memberfield ="
				+ sb.toString());

		return sb.toString();
	}

	/**
	 * Builds ids by removing every occurrence of the domain suffix and all spaces, splitting on
	 * commas, and looking the ids up in the contact manager. A null chat yields one empty id.
	 */
	public static List getGroupMemberContacts(NgnGroupChat chat) {
		String members = chat != null ? chat.getMembers() : "";
		String users = members.replaceAll(ChatEngine.getDomainSuffix(), "");
		users = users.replaceAll(" ", "");
		String[] numbers = users.split(",");

		List contacts = NotificationEngine
				.getInstance().getContactManager().getContactsByIds(numbers);
		return contacts;
	}

	/**
	 * Keeps only the part before the at sign when there is one; null, empty or at-free input is
	 * returned as is.
	 */
	public static String normalizeAddress(String address)
	{
		if(!TextUtils.isEmpty(address) && address.contains("@"))
			return StringParts.getPartBeforeAt(address);

		return address;
	}

	/**
	 * Returns a 7-character string from Smack's StringUtils.randomString.
	 */
	public static String randomId() {
		String randomString = StringUtils.randomString(7);
		return randomString;
	}

	/**
	 * Visible events are message types other than 4, 5 and 10. Because isMessageType already
	 * rejects 0, 1, 19 and the media types 7, 8 and 9, those are hidden too.
	 */
	public static boolean isVisibleEvent(NgnHistorySMSEvent msgEvent)
	{
		return isMessageEvent(msgEvent)
				&& 5 != msgEvent.getImType()
				&& 10 != msgEvent.getImType()
				&& 4 != msgEvent.getImType();
	}

	/** A received voice message or contact card is fetched at once; other files when opened. */
	public static boolean needsDownload(NgnHistorySMSEvent event)
	{
		int type = event.getImType();
		// True only when a remote URL exists and no local path is recorded yet, so a file already
		// downloaded is not fetched again.
		return (type == 3 || type == 6) && !TextUtils.isEmpty(event.getRemoteUrl())
				&& TextUtils.isEmpty(event.getLocalPath());
	}

	public static boolean hasUploadManager(String jid)
	{
		if(uploadManagers.containsKey(jid))
			return true;
		return false;
	}

	/**
	 * Returns null, after a debug log, when the chat engine has no room for the jid or the room
	 * holds no chat.
	 */
	public static MultiUserChat findMultiUserChat(String groupJid)
	{
		MultiUserChat chat = null;
		ChatRoom room = ChatEngine.getInstance().getChatRoom(groupJid);
		if(room != null)
			chat = (MultiUserChat) room.getChat();
		if (null == chat) {
			String e = "COULD NOT find any chat have " + groupJid;
			AppLog.debug(e);
		}
		return chat;
	}

	public static boolean isMediaType(int msgType)
	{
		return msgType == 9
				|| msgType == 7
				|| msgType == 8;
	}

	public static boolean isMediaEvent(NgnHistorySMSEvent msgEvent)
	{
		return isMediaType(msgEvent.getImType());
	}

	/**
	 * Every code except 0, 1, 19 and the media types counts as a message type, so unknown codes
	 * are treated as messages.
	 */
	public static boolean isMessageType(int msgType)
	{
		return msgType != 1
				&& msgType != 19
				&& msgType != 0
				&& !isMediaType(msgType);
	}

	public static boolean isMessageEvent(NgnHistorySMSEvent event)
	{
		return isMessageType(event.getImType());
	}

	/**
	 * Compares the bare form produced by toBareJid against the push source id.
	 */
	public static boolean isSelf(String user)
	{
		return toBareJid(user).equals(PushConstants.getPushSource());
	}

	public static boolean isPttAddress(String address) {
		return address.contains("@ptt");
	}

	/**
	 * Appends the primary domain suffix only when it is missing, so applying it twice does not
	 * double the suffix; null or empty input gives an empty string.
	 */
	public static String withDefaultSuffix(String to) {
		if (TextUtils.isEmpty(to))
			return "";
		return !to.endsWith(ChatEngine.getDomainSuffix()) ? to
				+ ChatEngine.getDomainSuffix() : to;
	}

	public static String withAltSuffix(String to) {
		if (TextUtils.isEmpty(to))
			return "";
		return !to.endsWith(ChatEngine.getSecondaryDomainSuffix()) ? to
				+ ChatEngine.getSecondaryDomainSuffix() : to;
	}

	public static void logDebug(String logText) {
		if (!NgnProject.isDebug) {
			Log.e("dorvoria", logText);
			AppLog.write(logText);
		}
	}

	/**
	 * Stored under the jid so that hasUploadManager and getUploadManager can find it; a second
	 * registration for the same jid replaces the first.
	 */
	public static void registerUploadManager(String jid, SmsUploadManager task)
	{
		uploadManagers.put(jid, task);
	}

	/**
	 * Callback function for notifying of scheduled message sent
	 */
	public static void onScheduledMessageSent(Message message) {
		// Handles only messages registered with trackScheduledMessage. The entry is removed first,
		// so a repeated callback for the same stanza id shows no second notice.
		String stanzaId = message.getStanzaId();
		if (scheduledMessages.containsKey(stanzaId)) {
			ScheduleMessage msg = (ScheduleMessage) scheduledMessages
					.remove(stanzaId);
			// Replaces the locally stored id with the server id carried in the message body before
			// the notice is shown.
			confirmScheduled(message);

			String to = toBareJid(msg.getRecipient());
			// The recipient is reduced to a bare id so the contact manager can look it up by user
			// id.
			String displayName = NotificationEngine
						.getInstance().getContactManager().getContactByUserId(to).getDisplayName();

			NotificationEngine.getInstance().showScheduledMessageNotice(
					String.format(AppContext.getContext().getString(R.string.schedule_message_scheduled_successfully),
							displayName));

		}
	}

	public static void inviteUser(MultiUserChat mChatRoom,
								  String nodeId, String invitationText) throws org.jivesoftware.smack.SmackException.NotConnectedException {

		List list = new LinkedList();
		list.add(nodeId);
		inviteUsers(mChatRoom, list, invitationText);
	}

	/**
	 * Each failed invite, including one with a malformed jid, is caught and printed, so the
	 * remaining users are still invited.
	 */
	public static void inviteUsers(MultiUserChat mChatRoom, List nodes,
								   String invitationText) throws org.jivesoftware.smack.SmackException.NotConnectedException {
		for (Iterator i = nodes.iterator(); i.hasNext();) {
			String nodeId = (String) i.next();
			try {
				mChatRoom.invite(JidCreate.entityBareFrom(nodeId), invitationText);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void trackScheduledMessage(ScheduleMessage scheduledMessage)
	{
		scheduledMessages.put(scheduledMessage.getStanzaId(), scheduledMessage);
	}

	/**
	 * Confirm that scheduled message is posted to backend
	 */
	private static boolean confirmScheduled(Message message) {
		// The body is JSON whose quotes may arrive as &quot; entities, so they are restored before
		// parsing. It is accepted when it has no code field or code equals 1, and then the result
		// is whatever replaceUniqueId returns. Parse errors and other codes give false.
		String msgBody = message.getBody();
		String edited = msgBody.replace("&quot;", "\"");
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(edited);
			if (!jsonObject.has("code") || jsonObject.getInt("code") == 1) {
				String scheduledId = jsonObject.getString("id");
				String stanzaId = message.getStanzaId();
				return ImHistoryManager
						.getInstance().replaceUniqueId(stanzaId, scheduledId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The name is the user identity, an underscore, and the current local time in the
	 * yyMMdd_hhmmss pattern, where hh is the 12-hour clock.
	 */
	public static String generateTimestampName() {
		Calendar tsCal = Calendar.getInstance();
		DateFormat format = new SimpleDateFormat("yyMMdd_hhmmss");
		StringBuilder builder = new StringBuilder();
		builder.append(NotificationEngine.getInstance().getUserIdentity()).append("_");
		builder.append(format.format(tsCal.getTime()));
		return builder.toString();
	}

	/**
	 * Writes each key and its value as quoted strings, separated by commas, in the key set's
	 * iteration order. For a Bundle with a=1 and b=2 the result is {"a":"1","b":"2"}. An empty
	 * Bundle yields an empty string rather than {}.
	 */
	public static String bundleToJson(Bundle bundlePush) {
		StringBuilder sb = new StringBuilder();
		Set<String> keys = bundlePush.keySet();
		if(keys != null && !keys.isEmpty())
		{
			sb.append("{");
			boolean appendedOnce = false;
			for (String key : keys) {
				if(appendedOnce)
					sb.append(",");
				else
					appendedOnce = true;

				sb.append("\"");
				sb.append(key);
				sb.append("\":");
				sb.append("\"");
				sb.append(bundlePush.get(key));
				sb.append("\"");
			}
			sb.append("}");
			return sb.toString();
		}
		return "";
	}

	public static String joinDisplayNames(List toJids) {
		return  joinDisplayNamesWithSelf(toJids, toJids.size(), true);
	}

	public static String joinDisplayNamesLimited(List toJids, int max)
	{
		return joinDisplayNamesWithSelf(toJids, max, false);
	}

	/**
	 * Caps max at the list size, turns the first max jids into bare ids, and joins the matching
	 * contacts' display names with ", ". Contacts are read by index, so getContactsForUserIds must
	 * return at least max entries in the same order. Three jids with max 2 give "A, B", followed
	 * by ", " and the user's own display name when withSelf is set. Null or empty input gives an
	 * empty string, even with withSelf.
	 */
	public static String joinDisplayNamesWithSelf(List toJids, int max, boolean withSelf) {
		if (toJids == null || toJids.isEmpty())
			return "";

		max = toJids.size() < max ? toJids.size() : max;

		List toUserIds = new ArrayList();
		for (int i = 0; i < max; i++) {
			String toJid = (String) toJids.get(i);
			String userId = toBareJid(toJid);
			toUserIds.add(userId);
		}

		List contacts = NotificationEngine
				.getInstance().getContactManager().getContactsForUserIds(toUserIds);

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < max; i++)
		{
			NgnContact contact = (NgnContact) contacts.get(i);
			String displayName = contact.getDisplayName();
			String separator = 0 == i ? "" : ", ";
			sb.append(separator).append(displayName);
		}
		if(withSelf)
			sb.append(", " + UserAccount.getInstance().getContact().getDisplayName());
		return sb.toString();
	}

	public static String joinDisplayNamesOpt(List asList, boolean withSelf) {
		return joinDisplayNamesWithSelf(asList, asList.size(), withSelf);
	}

	/**
	 * Parses the same way as getGroupMemberContacts, but reads the current admin field.
	 */
	public static List getAdminContacts(NgnGroupChat chat) {
		String members = chat != null ? chat.getCurrentAdmin() : "";
		String users = members.replaceAll(ChatEngine.getDomainSuffix(), "");
		users = users.replaceAll(" ", "");
		String[] numbers = users.split(",");

		List contacts = NotificationEngine
				.getInstance().getContactManager().getContactsByIds(numbers);
		return contacts;
	}

	public static String getChangeNoticeText(String changeNoticeUser, String notice) {
		Context context = AppContext.getContext();
		String userIdentity = NotificationEngine.getInstance().getUserIdentity();
		// The user is shown as the localized word for you when the part before the at sign equals
		// this device's user identity; otherwise the display name is looked up.
		String display = normalizeAddress(changeNoticeUser).equals(userIdentity)
				? context.getResources().getString(R.string.you)
				: joinDisplayNamesOpt(Arrays.asList(changeNoticeUser), false);
		return  context.getResources().getString(R.string.string_x_change_group_chat_notice, display);
	}

	public static String buildChangeNoticeUri(String changeNoticeUser, String notice) {
		Uri.Builder builder = buildBaseUri();
		builder.appendPath("changenotice");
		builder.appendQueryParameter("changeNoticeUser", changeNoticeUser);
		builder.appendQueryParameter("notice", notice);
		return builder.toString();
	}

	public static int detectMessageType(String mediaUrl)
	{
		String lowerCase = mediaUrl.toLowerCase();
		if(lowerCase.startsWith("location://"))
			return 5;
		else if(lowerCase.endsWith(".jpg") || lowerCase.endsWith(".jpeg")
				|| lowerCase.endsWith(".png") || lowerCase.endsWith(".bmp")
				|| lowerCase.endsWith(".gif") || lowerCase.endsWith(".heic")
				|| lowerCase.endsWith(".dng"))
			return 2;
		 else if( lowerCase.endsWith(".3gp") || lowerCase.endsWith(".mp4")
				|| lowerCase.endsWith(".mpg")  || lowerCase.endsWith(".wmv")
				|| lowerCase.endsWith(".avi"))
			return 4;
		else if(lowerCase.endsWith(".vcf"))
			return 6;
		return 10;
	}

	public static String messageTypeToName(int msgType)
	{
		switch (msgType)
		{
			case 3:
				return "audio";
			case 4:
				return "video";
			case 2:
				return "photo";
			case 6:
				return "vcard";
			case 5:
				return "location";

		}
		return "text";
	}

	/**
	 * Uses the same prefix and extension tests as detectMessageType but with its own lists. It
	 * recognizes audio extensions and .mov, but not .gif, .heic, .dng, .wmv or .avi, which fall
	 * through to text.
	 */
	public static String detectTypeName(String mediaUrl)
	{
		String lowerCase = mediaUrl.toLowerCase();
		if(lowerCase.startsWith("location://"))
			return "location";
		else if(lowerCase.endsWith(".jpg") || lowerCase.endsWith(".jpeg")
				|| lowerCase.endsWith(".png") || lowerCase.endsWith(".bmp"))
			return "photo";
		else if(lowerCase.endsWith(".3gp") || lowerCase.endsWith(".mp4")
				|| lowerCase.endsWith(".mpg") || lowerCase.endsWith(".mov"))
			return "video";
		else if(lowerCase.endsWith(".m4a") || lowerCase.endsWith(".amr")
				|| lowerCase.endsWith(".mp3") || lowerCase.endsWith(".aac")
				|| lowerCase.endsWith(".wav") || lowerCase.endsWith(".wma")
				|| lowerCase.endsWith(".pcm"))
			return "audio";
		else if(lowerCase.endsWith(".vcf"))
			return "vcard";
		return "text";
	}

	public static String buildCreateGroupUri()
	{
		Uri.Builder builder = buildBaseUri();
		builder.appendPath("creategroup");
		return builder.toString();
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static String getGroupDisplayName(String toJid)
	{
		NgnGroupChat ngnGroupChat = NotificationEngine.getInstance().getGroupChatManager().findGroupChat(toJid);
		return describeGroupChat(ngnGroupChat);
	}

	public static String describeGroupChat(NgnGroupChat chat) {
		if(null != chat)
		{
			String members = chat.getMembers();
			if(!TextUtils.isEmpty(members))
			{
				if(members.contains(","))
					return ChatUtils.joinDisplayNames(Arrays.asList(members.split(",")));
				else
					return ChatUtils.joinDisplayNames(Arrays.asList(members));
			}
		}

		return AppContext.getContext().getString(R.string.group_chat);
	}

	public static SmsUploadManager getUploadManager(String jid)
	{
		return (SmsUploadManager) uploadManagers.get(jid);
	}

	public static String buildEndMeetingUri(long endDateMillis) {
		Uri.Builder builder = buildBaseUri();
		builder.appendPath("endChatMeeting");
		builder.appendQueryParameter("endTime", String.valueOf(endDateMillis));
		return builder.toString();
	}

	/**
	 * With no slash, lastIndexOf gives -1, so the whole path is returned.
	 */
	public static String getLastSegment(String path)
	{
		return path.substring(path.lastIndexOf("/") + 1);
	}

	public static String buildLocationUri(String latlng, String location, String snapshotUrl)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("location://get?latlng=" + latlng);

		if(!TextUtils.isEmpty(snapshotUrl))
			sb.append("&picture=" + snapshotUrl);

		if(!TextUtils.isEmpty(location))
			sb.append("&address=" + location);

		return sb.toString();
	}

	/**
	 * Every notice URI shares the groupchat scheme and the message authority; getMessageText
	 * dispatches only on the last path segment.
	 */
	private static Uri.Builder buildBaseUri()
	{
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("groupchat");
		builder.authority("message");
		return builder;
	}

	public static String formatAddress(String toUser) {
		toUser = StringParts.getPrefixBeforeSlash(toUser);
		return toUser;
	}

	/**
	 * Returns one more than the number of comma-separated entries: "a,b" gives 3 and a single
	 * entry gives 2. An empty field gives 1 if a creator id is set, else 0.
	 */
	public static int countMembers(NgnGroupChat ngnGroupChat) {
		String member = ngnGroupChat.getMembers();
		if(TextUtils.isEmpty(member))
		{
			if(!TextUtils.isEmpty(ngnGroupChat.getCreatorId()))
				return 1;
			else
				return 0;
		}
		else if(member.contains(","))
			return member.split(",").length + 1;
		else
			return 2;
	}

	/**
	 * Content that is not a notice URI, or has an unknown last segment, is returned unchanged.
	 */
	public static String getMessageText(String content) {
		Uri uri = Uri.parse(content);
		String lastPathSegment = uri.getLastPathSegment();

		if(!TextUtils.isEmpty(lastPathSegment)) {
			Resources resources = AppContext.getContext().getResources();
			switch (lastPathSegment) {
				case "invite_more":
					String inviter = uri.getQueryParameter("inviter");
					String invitee = uri.getQueryParameter("invitee");

					content = new ChatSession("").buildInviteText(inviter, invitee);
					break;
				case "leaveChat":
					String leftUser = uri.getQueryParameter("leftUser");
					content = resources.getString(
							R.string.x_leave_group_chat, ChatUtils
											.joinDisplayNamesOpt(Arrays.asList(leftUser), false));
					break;
				case "creategroup":
					content = resources.getString(R.string.string_you_created_group_chat);
					break;
				case "endChatMeeting":
					// endTime must be present and numeric, or Long.valueOf throws.
					long endDateMillis = Long.valueOf(uri.getQueryParameter("endTime"));
					String endDateStr = DateTimeUtils.formatDate(endDateMillis, false);
					String endTimeStr = DateFormatter.formatSmartDateMillis(endDateMillis);
					content = resources.getString(R.string.string_meeting_terminated_at,
							String.format("%s %s", endDateStr, endTimeStr));
					break;
				case "changenotice":
					String changer = uri.getQueryParameter("changeNoticeUser");
					String notice = uri.getQueryParameter("notice");

					content = getChangeNoticeText(changer, notice);
					break;
			}
		}

		return content;
	}
}
