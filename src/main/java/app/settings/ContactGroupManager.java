/*
 * Manages a user's personal contacts and their groups, against a remote HTTP service and the local
 * ContactDirectory. A lazily built singleton takes the user identity and the directory in init.
 * Its instance methods post numbered requests ("3050" fetch or assign, "3055" rename, "3060"
 * update, "3065" delete group) and copy a success (reply code 1) into the directory. Static
 * helpers group, filter and search contact lists for display, and map the fixed group keys to
 * localized labels. ContactTask calls the instance methods off the UI thread, while addContact and
 * handleInvite start that flow from screens and also send chat or SIP commands.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import app.ar.ChatUtils;
import app.ar.ContactCommandStanza;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.ChatSession;
import com.pelnerio.norlevan.im.ChatStartingTask;
import com.pelnerio.norlevan.screen.BaseScreen;
import com.pelnerio.norlevan.screen.ScreenDetailContact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.utils.HttpUtil;
import org.norlevan.ngn.utils.StringUtil;

import app.meeting.api.MeetingApi;
import app.sms.RosterManager;
import app.util.AppLogger;
import service.ContactDirectory;
import app.contacts.ContactApi;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import org.norlevan.ngn.utils.NameFormatter;

public class ContactGroupManager implements Observer
{
	/**
	 * Fixed group keys that are sent to the server and matched against its names; groupIndex and
	 * toLocalGroupName rely on each key sharing its index with groupLabels.
	 */
	private static final String []groupKeys = {"Friends", "Family", "Colleagues"};
	/**
	 * Localized labels are read from resources when the class loads, so AppContext must already
	 * hold a context. The array needs at least as many entries as groupKeys, and entry 0 is the
	 * default group.
	 */
	private static final String []groupLabels = AppContext.getContext().getResources().getStringArray(R.array.default_contact_groups);

	/**
	 * userId and store are set by init, which getInstance runs once for each new instance; every
	 * request and store call below depends on them.
	 */
	private String userId;
	private ContactDirectory store;
	private final boolean enabled = true;
	private static ContactGroupManager instance;

	/**
	 * Tells the contact over SIP that a friend invitation is accepted; the %s placeholder receives
	 * the current user identity.
	 */
	public static void sendAcceptCommand(NgnContact contact) {
		sendCommand(contact, "<?xml version=\"1.0\" encoding=\"utf-8\" ?><command cmd=\"friend\" value=\"accept\" mid=\"%s\" />");
	}

	/**
	 * text is used as a format string filled with the user identity, then sent as a single
	 * application/cmd+xml message through a messaging session opened to the contact's SIP URI.
	 */
	private static void sendCommand(NgnContact contact, String text) {
		String content = String.format(text, NotificationEngine.getInstance().getUserIdentity());
		NotificationEngine.getInstance().getSipService().createMessagingSession(NameFormatter.toUri(contact.getSipId()))
				.send(content, "application/cmd+xml");
	}

	public ContactGroupManager() {
	}

	static String[] getGroupKeys() {
		return groupKeys;
	}

	/**
	 * Fetches the contact from the server in a ContactTask, which shows a progress dialog. It then
	 * registers the contact with the meeting manager, opens a chat to send a contact command when
	 * chat is enabled, and finishes the activity. On failure a toast appears and the activity
	 * stays open. group must not be null, because toLocalGroupName reads its length.
	 */
	public static void addContact(final Activity activity, final String contactId, String group) {

		ContactTask contactTask = new ContactTask(activity, ContactTask.MODE_FETCH);
		contactTask.setListener(new ContactTask.Listener() {

			@Override
			public void onSuccess(Object result) {
				NgnContact contact = (NgnContact) result;
				// Casting a null result yields null, so this check guards only the meeting
				// registration; chat setup and finish still run.
				if (result != null) {
					NotificationEngine.getInstance().getMeetingManager().
						addContact(contact.getSipId(), contact.getDisplayName());
				}

				if (AppContext.isChatEnabled()) {
					String chatId = ChatUtils.withDefaultSuffix(contactId);
					ChatStartingTask chatStartingTask = new ChatStartingTask(activity, chatId);
					chatStartingTask.setListener(new ChatStartingTask.ChatStartingListener() {

						@Override
						public void onChatStarted(String sessionId, int result) {
						// Only a start result of 1 sends the contact command stanza into the new
						// session.
						if (result == 1) {
							final ChatSession chatSession = new ChatSession(sessionId);
							chatSession.sendStanza(new ContactCommandStanza(sessionId));
						}
						}
					});
					chatStartingTask.startTask();
				}
				activity.finish();
			}

			@Override
			public void onError() {
				Toast.makeText(AppContext.getContext(), activity.getString(R.string.string_add_contact_nok), Toast.LENGTH_SHORT).show();
			}
		});

		Bundle args = new Bundle();
		args.putString("contact_id", contactId);
		// The group is passed in localized form: "Family" becomes groupLabels[1], an empty name
		// becomes the default label, and an unknown name stays as it is.
		args.putString("contact_group", toLocalGroupName(group));

		contactTask.setArgs(args);
		// ContactTask reads its inputs from the bundle set above, not from these execute
		// parameters.
		contactTask.execute(new String[0]);
	}

	/**
	 * Posts request "3050" for the comma-joined ids. With updateOnly, every returned user is added
	 * to group in the store and an empty list comes back. Otherwise the first contact that parses
	 * is stored as pending and returned in the list. null means no ids, an empty reply, a code
	 * other than 1, or an I/O or JSON error, so callers treat any non-null result as success.
	 */
	private List fetchContacts(String []userIds, String group, boolean updateOnly) {
		if (userIds == null) {
			return null;
		}

		HttpUtil.PostBuilder builder = new HttpUtil.PostBuilder();
		builder.put("x", "3050").
			put("user_id", userId).put("contact", joinIds(userIds)).put("uid_type", "0");

		// group_id is sent only for an index above 0: "Family" sends 1 and "Colleagues" sends 2,
		// while "Friends" and unknown names send only the group name.
		if (!TextUtils.isEmpty(group)) {
			builder.put("group", group);
			int index = groupIndex(group);
			if (index > 0) {
				builder.put("group_id", String.valueOf(index));
			}
		}

		try {
			String content = HttpUtil.execute(builder);
			if (TextUtils.isEmpty(content)) {
				return null;
			}

			JSONObject object = new JSONObject(content);
			if (object.has("code") && object.getInt("code") == 1) {
				JSONArray array = object.getJSONArray("contacts");
				List contacts = new ArrayList(array.length());
				for (int i = 0; i < array.length(); i++) {
					JSONObject user = array.getJSONObject(i);
					String id = user.getString("user_id");
					// Ids are given a leading zero, so "123" becomes "0123"; ids already starting
					// with "0" are left unchanged.
					if (!id.startsWith("0")) {
						id = "0" + id;
					}
					if (updateOnly) {
						store.addUserToGroup(id, group);
					} else {
						NgnContact contact = ContactApi.parseContact(user);
						if (contact == null) {
							continue;
						}
						// The group name is blanked before storing, so getLocalizedGroup later
						// files this contact under the default label.
						contact.setGroupName("");
						contacts.add(contact);
						store.addPendingContact(contact);
						// Returning here ends the loop at the first contact that parses, so the
						// list holds at most one entry; fetchContact reads only that entry.
						return contacts;
					}
				}
				// Reached in updateOnly mode, or when no returned user parsed; the empty list
				// still counts as success.
				return contacts;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Groups exactly like groupContacts, keeping contacts that are themselves groups.
	 */
	public static List filterContacts(List contacts, CharSequence cs, boolean start) {
		return groupContacts(contacts, cs, start, false);
	}

	/**
	 * Builds one list per localized group name from the contacts that match cs and returns these
	 * lists as a list of lists. Custom groups come before default labels, each set in string
	 * order, and each list is sorted by ContactLoader's comparator. exclude drops contacts whose
	 * isGroup is true, and an empty cs keeps every contact.
	 */
	public static List groupContacts(List contacts, CharSequence cs, boolean start, boolean exclude) {
		List filteredList = new ArrayList();
		List chain = null;
		// sentinel meaning no group has been seen yet
		String currentGroup = "@_$_@";

		final Set groups = new HashSet(Arrays.asList(groupLabels));
		// Orders keys so that names outside the default labels come first. Custom against default
		// gives -1, default against custom gives 1, and two names of the same kind compare as
		// strings; for example, "Work" sorts before groupLabels[0].
		Map rawList = new TreeMap(new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				String name1 = (String) o1;
				String name2 = (String) o2;
				boolean isDefault1 = groups.contains(name1);
				boolean isDefault2 = groups.contains(name2);
				if (!isDefault1 || isDefault2) {
					return isDefault1 ^ isDefault2 ? -1 : name1.compareTo(name2);
				}
				return 1;
			}
		});

		// The query is lowercased once here; matchesQuery lowercases it again along with the names
		// it compares.
		if (!TextUtils.isEmpty(cs)) {
			cs = cs.toString().toLowerCase();
		}

		// The loop holds the list's monitor, so writers that lock the same list cannot change it
		// during iteration.
		synchronized (contacts) {
			for (Object object : contacts) {
				NgnContact contact = (NgnContact) object;
				// "*" counts as match-all only when NgnProject.isSgBuild is set; otherwise it is
				// matched literally.
				if ((TextUtils.isEmpty(cs) || (NgnProject.isSgBuild && "*".equals(cs)) || matchesQuery(contact, cs.toString(), start)) &&
					(!exclude || !contact.isGroup())) {
					String group = getLocalizedGroup(contact);
					StringUtil.startsWithChinese(group);
                    // Contacts arrive in runs. When the group changes, the finished run is stored,
                    // and the list for the new group is reopened from rawList if that group
                    // appeared earlier, so a group split across several runs still ends up in one
                    // list.
                    if (!group.equals(currentGroup)) {
						if (!currentGroup.equals("@_$_@")) {
                            rawList.put(currentGroup, chain);
							chain = (List) rawList.get(group);
							if (chain == null) {
								chain = new ArrayList();
                            }
						} else {
							// On the first match there is nothing to store yet, so a fresh list
							// starts.
							chain = new ArrayList();
						}
					}
					chain.add(contact);
					currentGroup = group;
				}
			}
		}

		// The last run is still open after the loop and is stored here. chain stays null when
		// nothing matched, which gives an empty result.
		if (chain != null) {
			rawList.put(currentGroup, chain);
		}

		for (Object object : rawList.values()) {
			List contactGroups = (List) object;
			Collections.sort(contactGroups, ContactLoader.getContactComparator());
			filteredList.add(contactGroups);
		}
		return filteredList;
	}

	/**
	 * Returns the input list itself for an empty or "*" query; otherwise returns a new list of
	 * matches in input order, without grouping.
	 */
	public static List searchContacts(List contacts, String query, boolean start) {
		if (TextUtils.isEmpty(query) || "*".equals(query)) {
			return contacts;
		}

		List filteredList = new ArrayList();
		for (Object object : contacts) {
			NgnContact contact = (NgnContact) object;
			if (matchesQuery(contact, query, start)) {
				filteredList.add(contact);
			}
		}
		return filteredList;
	}

	/**
	 * Filters each keyed chain by query; a group entry passes when it matches too. The results
	 * come back under the same keys in natural key order.
	 */
	public static Map filterGroupedContacts(Map map, CharSequence query) {
		Map filteredMap = new TreeMap();

		Iterator iterator = map.keySet().iterator();
		synchronized (iterator) {
			while (iterator.hasNext()) {
				String key = (String) iterator.next();

				List chain = (List) map.get(key);
				// A null chain ends the whole walk, returning only the keys filtered so far.
				if (chain == null) {
					return filteredMap;
				}

				String currentGroup = "@_$_@";
				List subList = null;
				Map subMap = new TreeMap();
				if (!TextUtils.isEmpty(query)) {
					// query is lowercased at the first key and stays lowercased for all later
					// keys.
					query = query.toString().toLowerCase();
				}

				synchronized (chain) {
					for (Object object : chain) {
						NgnContact contact = (NgnContact) object;
						if (TextUtils.isEmpty(query) || matchesQuery(contact, query.toString(), false)) {
							String group = getLocalizedGroup(contact);
							StringUtil.startsWithChinese(group);
							// Uses the same run merging as groupContacts, but collects the lists
							// in a naturally ordered sub-map.
							if (!group.equals(currentGroup)) {
								if (currentGroup.equals("@_$_@")) {
									subList = new ArrayList();
								} else {
									subMap.put(currentGroup, subList);
									subList = (List) subMap.get(group);
									if (subList == null) {
										subList = new ArrayList();
									}
								}
							}
							subList.add(contact);
							currentGroup = group;
						}
					}
				}

				if (subList != null) {
					subMap.put(currentGroup, subList);
				}

				// Each sorted list is put under the same outer key, so the key ends up holding the
				// list of the group that comes last in the sub-map's natural order.
				for (Object object2 : subMap.values()) {
					List mappingList = (List) object2;
					Collections.sort(mappingList, ContactLoader.getContactComparator());
					filteredMap.put(key, mappingList);
				}
			}
		}
		return filteredMap;
	}

	/**
	 * Returns the position of groupName in groupKeys. "" gives 0, the same as "Friends", and any
	 * other unknown name gives -1. groupName must not be null.
	 */
	public static int groupIndex(String groupName) {
		if (groupName.length() == 0) {
			return 0;
		}

		int i = 0;
		while (i < groupKeys.length) {
			if (groupName.equals(groupKeys[i])) {
				return i;
			}

			i++;
		}
		return -1;
	}

	/**
	 * Maps a server key to the label at the same index, e.g. "Colleagues" to groupLabels[2]. ""
	 * gives the default label, and any other name, including one already localized, is returned
	 * unchanged.
	 */
	public static String toLocalGroupName(String groupName) {
		if (groupName.length() == 0) {
			return groupLabels[0];
		}

		int i = 0;
		while (i < groupKeys.length) {
			if (groupName.equals(groupKeys[i])) {
				return groupLabels[i];
			}

			i++;
		}
		return groupName;
	}

	public static String getLocalizedGroup(NgnContact contact) {
		return toLocalGroupName(contact.getGroupName());
	}

	/**
	 * The instance is built on first use under the class lock, and init runs right after
	 * construction so the instance has its identity and store.
	 */
	public static ContactGroupManager getInstance() {
		if (instance == null) {
			synchronized (ContactGroupManager.class) {
				if (instance == null) {
					instance = new ContactGroupManager();
					instance.init();
				}
			}
		}
		return instance;
	}

	/**
	 * "a","b","c" gives "a,b,c", a single id is returned as it is, and null or empty input gives
	 * "".
	 */
	private String joinIds(String []values) {
		if (values == null || values.length == 0) {
			return "";
		}
		if (values.length == 1) {
			return values[0];
		}

		StringBuilder sb = new StringBuilder();
		sb.append(values[0]);
		for (int i = 1; i < values.length; i++) {
			sb.append(",");
			sb.append(values[i]);
		}
		return sb.toString();
	}

	/**
	 * Handles an invite notification whose "tag" extra reads "invite <id>" or "accept <id>". The
	 * id is everything after the first space, so "accept 0123" gives "0123". An unknown id prompts
	 * the user to accept, and a known one prompts to view the contact. screen must be a BaseScreen
	 * and the tag extra must be present.
	 */
	public static void handleInvite(final Context screen, final Intent intent) {
		String tag = intent.getStringExtra("tag");
		if (tag.startsWith("invite ") || tag.startsWith("accept ")) {
			final String contactId = tag.substring(tag.indexOf(' ') + 1);
			if (!NotificationEngine.getInstance().getContactDirectory().hasContact(contactId)) {
				((BaseScreen) screen).openDialog(R.string.string_contact,
					intent.getStringExtra("message") + screen.getString(R.string.string_contact_accept_invitation),
					R.string.string_accept, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The fetch runs in the background and files the contact under the
							// first group key. Only a contact that comes back gets the SIP accept
							// command, sent from the UI thread.
							new AsyncTask() {

								protected NgnContact loadContact(String ...args) {
									return ContactGroupManager.getInstance().fetchContact(args[0], args[1]);
								}

								protected void handleContact(NgnContact contact) {
									if (contact != null) {
										sendAcceptCommand(contact);
									}
									super.onPostExecute(contact);
								}

								@Override
								protected Object doInBackground(Object[] params) {
									return loadContact((String[])params);
								}

								@Override
								protected void onPostExecute(Object object) {
									handleContact((NgnContact) object);
								}
							}.execute(new String[]{contactId, getGroupKeys()[0]});
						}
					}, R.string.string_ignore, null);
			} else {
				// For a known contact, the dialog offers its detail screen and passes the contact
				// in the bundle under NgnContact's simple class name.
				final NgnContact contact = NotificationEngine.getInstance().getContactDirectory().getContact(contactId);
				((BaseScreen) screen).openDialog(R.string.string_contact,
					screen.getString(R.string.string_contact_accept, contact.getDisplayName()),
					R.string.string_view, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							AppLogger.logContactError("PersonalContactManager", contact, contactId, 0, 0);
							Bundle bundle = new Bundle();
							bundle.putSerializable(NgnContact.class.getSimpleName(), contact);
							BaseScreen.showScreen(screen, ScreenDetailContact.class, bundle);
						}
					}, R.string.string_ok, null);
			}
		}
	}

	/**
	 * Display name and title are matched case-insensitively. Only when both miss does it fall back
	 * to the sip id or, where searchesByAccountName holds, the account name.
	 */
	private static boolean matchesQuery(NgnContact contact, String query, boolean start) {
		String displayName = contact.getDisplayName();
		String sipId = contact.getSipId();
		String title = contact.getTitle();
		String accountName = contact.getAccountName();
		boolean result = false;
		// The fallback field depends on AppContext.searchesByAccountName: sipId when it is false,
		// accountName when it is true.
		boolean matchSipId = !AppContext.searchesByAccountName();

		String key = query.toLowerCase();
		// start selects prefix matching, otherwise substring matching. For example, query "an"
		// matches display name "Joan" by substring but not by prefix.
		if (start) {
			boolean nameStarts = displayName.toLowerCase().startsWith(key);
			boolean titleStarts = title.toLowerCase().startsWith(key);
			if (!(nameStarts || titleStarts)) {
				if (matchSipId) {
					// sipId and accountName are not lowercased, so only their lowercase characters
					// can match the lowercased key.
					result = sipId.startsWith(key);
				} else {
					result = accountName.startsWith(key);
				}
			} else {
				result = true;
			}
		} else {
			boolean nameContains = displayName.toLowerCase().contains(key);
			boolean titleContains = title.toLowerCase().contains(key);
			result = nameContains || titleContains;
			if (!result) {
				if (matchSipId) {
					result = sipId.contains(key);
				} else {
					result = accountName.contains(key);
				}
			}
		}
		return result;
	}

	/**
	 * Uses an empty group name in updateOnly mode: posts "3050" for the ids, records them in the
	 * store under "", then deletes the listed groups if any are given.
	 */
	public boolean addContactsToGroups(String []contactIds, String []deletedGroups) {
		return addContactsToGroup(contactIds, "", deletedGroups);
	}

	/**
	 * Posts request "3060" for the ids. After code 1, the ids are removed from the store's
	 * personal contacts, and the groups in deletedGroups, if given, are deleted on the server.
	 * Returns true only when every step succeeds; null ids or a failed request give false.
	 */
	public boolean updateContactGroups(String []contactIds, String []deletedGroups) {
		if (contactIds == null) {
			return false;
		}

		HttpUtil.PostBuilder builder = new HttpUtil.PostBuilder();
		builder.put("x", "3060").
			put("user_id", userId).put("contact", joinIds(contactIds));
		try {
			String content = HttpUtil.execute(builder);
			if (TextUtils.isEmpty(content)) {
				return false;
			}

			JSONObject object = new JSONObject(content);
			if (object.has("code") && object.getInt("code") == 1) {
				boolean ret = store.deletePersonalContacts(contactIds);
				if (deletedGroups != null) {
					// &= still runs deleteGroup after a failed local delete, and the method then
					// reports false.
					ret &= deleteGroup(joinIds(deletedGroups));
				}
				return ret;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Posts "3065" with the ids as one comma-joined string and returns true only for a reply with
	 * code 1; the store is not touched.
	 */
	public boolean deleteGroup(String ids) {
		if (ids == null) {
			return false;
		}

		HttpUtil.PostBuilder builder = new HttpUtil.PostBuilder();
		builder.put("x", "3065").put("user_id", userId).put("group", ids);
		try {
			String content = HttpUtil.execute(builder);
			if (!TextUtils.isEmpty(content)) {
				JSONObject object = new JSONObject(content);
				if (object.has("code") && object.getInt("code") == 1) {
					return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Detaches this instance from the personal contacts and builds a fresh singleton, which
	 * re-reads the user identity and store in init. Callers that still hold the old instance keep
	 * using it.
	 */
	public void reset() {
		try {
			store.getPersonalContacts().deleteObserver(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		instance = null;
		getInstance();
	}

	/**
	 * Must run before any request or store call; getInstance calls it once for each new instance.
	 */
	public void init() {
		userId = NotificationEngine.getInstance().getUserIdentity();
		store = NotificationEngine.getInstance().getContactDirectory();
		store.getPersonalContacts().addObserver(this);
	}

	@Override
	public void update(Observable observable, Object object) {
	}

	/**
	 * Fetches one contact with updateOnly off, so the store gains it as a pending contact. Returns
	 * null when the request fails or nothing parsed.
	 */
	public NgnContact fetchContact(String userId, String groupName) {
		List contacts = fetchContacts(new String[]{userId}, groupName, false);
		if (contacts != null && contacts.size() > 0) {
			return (NgnContact) contacts.get(0);
		}
		return null;
	}

	/**
	 * Members of a group chat this user does not know yet are fetched from the server (request
	 * "3050", one by one, off the calling thread) and kept as pending contacts, so their names
	 * show. Ids come with or without their leading "0".
	 */
	public void updateContacts(final List ids) {
		if (ids == null || ids.isEmpty()) {
			return;
		}
		new Thread("Group member contacts") {
			@Override
			public void run() {
				for (Object o : ids) {
					String id = NameFormatter.normalizeUserName(o == null ? null : o.toString().trim());
					if (TextUtils.isEmpty(id) || id.equals(userId) || store.hasContact(id)) {
						continue;
					}
					fetchContact(id, null);
				}
			}
		}.start();
	}

	public boolean deleteContact(String contactId) {
		return deleteContacts(Arrays.asList(contactId));
	}

	public boolean deleteContacts(List contacts) {
		return false;
	}

	/**
	 * Posts "3050" with a contact_alias JSON object keyed by the id without its leading zero: id
	 * "0123" with alias "Ann" sends {"123":"Ann"}. The parameter shadows the field, so this.userId
	 * identifies the requester. Returns 0 on code 1, the server's err value on code 0 with err,
	 * and -1 otherwise. userId must not be null.
	 */
	public int setContactAlias(String userId, String alias) {
		if (userId.startsWith("0")) {
			userId = userId.substring(1);
		}

		HttpUtil.PostBuilder builder = new HttpUtil.PostBuilder();
		JSONObject object = new JSONObject();
		try {
			object.putOpt(userId, alias);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		builder.put("x", "3050")
			.put("user_id", this.userId)
			.put("contact", userId)
			.put("contact_alias", object.toString());

		try {
			String content = HttpUtil.execute(builder);
			if (TextUtils.isEmpty(content)) {
				return -1;
			}

			object = new JSONObject(content);
			if (object.has("code") && object.getInt("code") == 1) {
				return 0;
			} else if (object.has("code") && object.getInt("code") == 0 && object.has("err")) {
				return object.getInt("err");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Adds one contact to groupName through fetchContacts in updateOnly mode, then deletes the
	 * groups in groupList; returns true only if both steps succeed.
	 */
	public boolean addContactToGroup(String contactId, String groupName, String []groupList) {
		String[] contactIds = new String[]{contactId};
		boolean ret = fetchContacts(contactIds, groupName, true) != null;
		if (groupList != null) {
			ret &= deleteGroup(joinIds(groupList));
		}
		return ret;
	}

	/**
	 * Posts "3055"; the store is renamed only after code 1, and its result becomes the return
	 * value.
	 */
	public boolean renameGroup(String oldName, String newName) {
		HttpUtil.PostBuilder builder = new HttpUtil.PostBuilder();
		builder.put("x", "3055").
			put("user_id", userId).put("group", oldName).put("new_group", newName);
		try {
			String content = HttpUtil.execute(builder);
			if (TextUtils.isEmpty(content)) {
				return false;
			}

			JSONObject object = new JSONObject(content);
			if (object.has("code") && object.getInt("code") == 1) {
				return store.renameGroup(oldName, newName);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean moveContact(String contactId, String groupName) {
		return false;
	}

	public boolean addContactsToGroup(String []contactIds, String groupName, String []groupList) {
		boolean ret = fetchContacts(contactIds, groupName, true) != null;
		if (groupList != null) {
			ret &= deleteGroup(joinIds(groupList));
		}
		return ret;
	}

	/**
	 * Returns the store's group names plus any default label they lack, appended to the list the
	 * store returned. found stays true only if every stored name differs from the label, so stored
	 * ["Work", groupLabels[0]] gets labels 1 and 2 added. An empty store list gets all the labels
	 * in order.
	 */
	public List getGroupNames() {
		List groups = store.getGroupNames();
		int size = groups.size();
		if (size > 0) {
			for (int i = 0; i < groupLabels.length; i++) {
				boolean found = false;
				for (int j = 0; j < size; j++) {
					String group = (String) groups.get(j);
					found = !group.equals(groupLabels[i]);
					if (!found) {
						break;
					}
				}
				if (found) {
					groups.add(groupLabels[i]);
				}
			}
		} else {
			groups.addAll(Arrays.asList(groupLabels));
		}
		return groups;
	}

	/**
	 * Copies the user info into a bundle. A missing field makes getString throw JSONException,
	 * which yields null for the whole bundle, as a null reply does.
	 */
	public Bundle parseContactBundle(String userId) {
		try {
			JSONObject object = MeetingApi.getUserInfo(userId);
			if (object != null) {
				Bundle data = new Bundle();

				data.putString("id", object.getString("user_id"));
				data.putString("name", object.getString("user_name"));
				data.putString("account", object.getString("accountName"));
				data.putString("email", object.getString("user_email"));
				data.putString("phone_number", object.getString("user_phone"));
				data.putString("age", object.getString("age"));
				data.putString("dob", object.getString("dob"));
				data.putString("gender", object.getString("gender"));
				data.putString("country", object.getString("country"));
				data.putString("state", object.getString("state"));
				data.putString("city", object.getString("city"));

				return data;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getDefaultGroup() {
		return groupLabels[0];
	}

	/**
	 * Removes the contact from RosterManager before posting the group update, so the roster
	 * removal stands even if the request fails.
	 */
	public boolean assignContactGroups(final String contactId, String []groups) {
		RosterManager.getInstance().removeContact(contactId);
		return updateContactGroups(new String[] {contactId}, groups);
	}
}
