/*
 * Drives an expandable contact list of group headers and their member rows, with optional check
 * boxes, and tracks a multi-level selection of contacts and groups. Selection lives in two maps
 * that share the same group-id keys: selectedRootMap holds each group's header contact and
 * selectedMap holds that group's list of selected members. addContact and removeContact edit these
 * maps, stabilize repeatedly folds fully selected subgroups into their parents, and
 * flattenSelected turns the result into a de-duplicated contact list for the listeners. The
 * display lists are replaced by replaceData, setData/applyData or refresh, and each replacement is
 * followed by notifyDataSetChanged. attach must run before any row is built, because getChildView,
 * getGroupView and update use the activity and inflater it sets.
 */
package com.pelnerio.norlevan.screen.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.facepro.R;

import app.notification.NotificationEngine;
import app.settings.ContactLoader;
import app.settings.UserAccount;
import app.sms.RosterManager;
import app.util.AppLogger;
import service.ContactDirectory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnContact.Type;

/**
 * Implements Observer so an observable source can push NgnContact changes into update, which
 * redraws the rows on the UI thread.
 */
public class ContactListAdapter extends BaseExpandableListAdapter implements
		Observer {
	private Activity activity;
	/**
	 * Static, so it is shared by every adapter. flattenSelected resets and recounts it, and
	 * getSelectedCount subtracts it, so the value reflects whichever adapter flattened last.
	 */
	public static int duplicateCount = 0;
	/**
	 * Parallel lists: groups.get(i) is the header contact, and childrenByGroup.get(i) is the List
	 * of NgnContact rows under that header.
	 */
	public List groups, childrenByGroup;
	private LayoutInflater inflater;
	private AbsListView.LayoutParams headerLayoutParams;
	/**
	 * Ids from the constructor's excludes list; their rows show a check box that is disabled.
	 */
	public Set disabledIds;
	/**
	 * Ids of groups whose check box is drawn checked. An id is added once the group's selected
	 * list reaches the length of its cugMap member list, and removed through setGroupSelected,
	 * updateParents or removeContact.
	 */
	private Set selectedIds;
	/**
	 * contactsById is the directory lookup used by findContact, and cugMap maps a group id to its
	 * full member list. selectedRootMap and selectedMap are LinkedHashMaps, so they keep their
	 * keys in insertion order.
	 */
	private Map contactsById, selectedMap, selectedRootMap, cugMap;
	/**
	 * Scratch list that collectSubtree fills during selectGroup; each call to selectGroup replaces
	 * it.
	 */
	private List tempList;
	private String userId;
	/**
	 * LIFO store of first-visible positions used by pushPosition and popPosition.
	 */
	private Stack positionStack;
	private Set invitedIds, blockedIds;
	private boolean searchMode, checkable = false;
	public String searchText = "";
	/**
	 * Set by getChildView when a group's member list in cugMap is still short, and read by the
	 * group check box handler to show a please-wait toast.
	 */
	public AtomicBoolean loadingFlag = new AtomicBoolean(false);
	private boolean showAll = true; // refresh on any contact, or only for the
									// shown root group
	private NgnContact rootContact;
	public BaseAdapter adapter;
	private SelectionListener selectionListener;
	private boolean loaded = false;
	private ListChangeListener listListener;
	/**
	 * Set to true by setBlockedAndInvited; contact rows then get a blocked or invited suffix from
	 * statusSuffix.
	 */
	public boolean hasStatusLabels = false; // participant status labeling
	private ContactLoader contactManager;
	/**
	 * When true, getGroupView returns an empty FrameLayout instead of a header.
	 */
	private boolean hideGroupHeaders;
	/** layout resource of the group header */
	int headerLayout;
	private final int headerLayoutId = 1, reserved = 0;
	/**
	 * Running number of selected non-group contacts. addContact raises it and removeContact lowers
	 * it; getSelectedContacts returns an empty list unless it is above zero.
	 */
	private int contactCount;
	/**
	 * clearPending recycles every holder in this list and then empties it.
	 */
	private ArrayList pendingHolders; // holders created for child rows

	/**
	 * Delegates to the two-argument constructor with check boxes off and no excludes.
	 */
	public ContactListAdapter() {
		this(false, null);
		contactManager = ContactLoader.getInstance();
		contactCount = 0;
		pendingHolders = new ArrayList();
	}

	/**
	 * Every constructor calls this first. It reads the current user id and the group maps from the
	 * singletons, so UserAccount and NotificationEngine must already be set up when an adapter is
	 * built.
	 */
	private void initData() {
		childrenByGroup = new ArrayList();
		groups = new ArrayList();
		selectedIds = new TreeSet();
		disabledIds = new TreeSet();
		selectedMap = new LinkedHashMap();
		selectedRootMap = new LinkedHashMap();
		positionStack = new Stack();
		userId = UserAccount.getInstance().getContact().getUserId();
		ContactDirectory contactDirectory = NotificationEngine
				.getInstance().getContactDirectory();
		cugMap = contactDirectory.getCugGroups();
		contactsById = contactDirectory.getCugContacts();
		headerLayout = R.layout.view_list_header_selector;
	}

	/**
	 * A null set means nobody is blocked; isInvited below follows the same rule.
	 */
	private boolean isBlocked(String contactId) {
		return blockedIds == null ? false : blockedIds.contains(contactId);
	}

	private boolean isInvited(String contactId) {
		return invitedIds == null ? false : invitedIds.contains(contactId);
	}

	/**
	 * return true if the given map already lists the contact under its own id
	 */
	private boolean containsInGroup(Map selectedMap, NgnContact contact) {
		// Looks up the contact's own id in the directory and uses that entry's id as the
		// selectedMap key. It returns true only when that key's list already holds an entry with
		// the same user id.
		NgnContact rootGroup = null;
		rootGroup = findContact(contact.getUserId());
		if (rootGroup == null || selectedMap.get(rootGroup.getUserId()) == null
				|| ((List) selectedMap.get(rootGroup.getUserId())).isEmpty())
			return false;

		Iterator iter = ((List) selectedMap.get(rootGroup.getUserId()))
				.iterator();
		while (iter.hasNext()) {
			NgnContact c = (NgnContact) iter.next();
			if (c.getUserId().equals(contact.getUserId()))
				return true;
		}
		return false;
	}

	// ///////////////////////////////////////////////////////////////////////////////////

	private void removeFromList(List list, NgnContact c) {
		// Removes only the first entry whose user id matches, then stops, so any later duplicates
		// stay in the list.
		if (c == null || list == null)
			return;
		for (int y = 0; y < list.size(); y++) {
			if (c.getUserId().equals(((NgnContact) list.get(y)).getUserId())) {
				list.remove(y);
				return;
			}
		}
	}

	/**
	 * Builds a dump of one group's children for the crash log. Any exception during the build is
	 * swallowed, so whatever text was gathered is still logged.
	 */
	private void logChildState(int groupPosition, int childPosition) {
		String errMsg = "";
		StringBuilder sb = new StringBuilder("");
		try {
			sb.append("groupPosition = " + groupPosition + ", childPosition = "
					+ childPosition);
			sb.append("\n ");
			List contacts = (List) childrenByGroup.get(groupPosition);
			if (contacts != null) {
				for (int i = 0; i < contacts.size(); i++) {
					NgnContact contact = (NgnContact) contacts.get(i);
					if (contact != null) {
						errMsg += "\n " + describeContact(contact);
						sb.append(errMsg);
					} else {
						sb.append(" \n get(childPosition) " + i
								+ " is null");
					}
				}
			} else {
				sb.append(" \n get(groupPosition) is null");
			}
		} catch (Exception e) {
		}
		AppLogger.logCrashMessage(sb.toString());
	}

	/**
	 * Produces one line per contact, in iteration order.
	 */
	public static String describeContacts(List contacts) {
		Iterator iter = contacts.iterator();
		String loggg = "";
		while (iter.hasNext()) {
			loggg += "\n   >> Contact: " + describeContact((NgnContact) iter.next());
		}
		return loggg;
	}

	/**
	 * content supplies the header contact for each key and map supplies that key's member list. A
	 * null or empty map returns fixed text.
	 */
	public static String describeMap(Map content, Map map) {
		if (map == null)
			return "MAP null roi!";
		if (map.isEmpty())
			return "MAP empty roi!";

		Set keySet = map.keySet();
		Iterator it = keySet.iterator();
		String info = "";
		while (it.hasNext()) {
			Object key = it.next();
			info += "\nGROUP: " + (String) key + ", info: "
					+ describeContact((NgnContact) content.get(key));
			info += describeContacts((List) map.get(key));
		}
		return info;
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	private Map stabilize(Map content, Map lastMap) {
		// Calls pruneGroups until a pass leaves every group's list length unchanged, because
		// folding one full subgroup can make its parent full in turn. Example: subgroup B has 2 of
		// 2 members selected, so it becomes one entry in A; if that completes A, the next pass
		// folds A too, unless A is a group root. Returns null when there is no map.
		Map newMap = null;
		if (lastMap == null)
			return null;
		newMap = pruneGroups(content, lastMap);
		while (!sameSizes(newMap, lastMap)) { // loop until same
			lastMap = copyMap(newMap);
			newMap = pruneGroups(content, lastMap);
		}
		return newMap;
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// a fully selected sub-group is moved up into its parent as a single entry
	private Map pruneGroups(Map content, Map lastMap) {
		// A group counts as full when its selected list is as long as its cugMap member list and
		// its header contact is not a group root.
		Map newMap = copyMap(lastMap);
		List fullGroups = new LinkedList();
		Iterator iter = lastMap.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			List selected = (List) lastMap.get(key);
			if (cugMap != null && selected != null && cugMap.get(key) != null
					&& selected.size() == ((List) cugMap.get(key)).size()
					&& !((NgnContact) content.get(key)).isGroupRoot()) {
				fullGroups.add((NgnContact) content.get(key));
			}
		}
		// For each full group, drops the entries of its nested subgroups, then removes the group's
		// own entry and re-adds the group as a single member of its parent through addContact.
		for (int y = fullGroups.size() - 1; y >= 0; y--) {
			NgnContact group = (NgnContact) fullGroups.get(y);
			removeSubgroups(content, newMap, group);
			if (newMap.containsKey(group.getUserId())) {
				newMap.remove(group.getUserId());
				addContact(content, newMap, group);
			}
		}
		// This also writes into the selectedRootMap and selectedMap fields, not only into the
		// returned map, for any key those fields do not yet hold. If the pruned map is empty,
		// lastMap is returned unchanged.
		if (newMap != null && !newMap.isEmpty()) {
			iter = newMap.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				if (!selectedMap.containsKey(key)) {
					selectedRootMap.put(key, (NgnContact) content.get(key));
					selectedMap.put(key, (List) newMap.get(key));
				}
			}
			return newMap;
		}
		return lastMap;
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	private void removeContact(Map content, Map selectedMap, NgnContact contact) {
		// Only the entry keyed by the contact's group id is edited, and the method returns right
		// after that edit. That return matters, because the loop walks selectedMap's key set and
		// the code can remove a key from that map.
		if (selectedMap == null)
			return;
		Set keys = selectedMap.keySet();
		Iterator iter = keys.iterator();
		while (iter.hasNext()) {
			String dest = (String) iter.next();
			if (dest.equals(contact.getGroupId())) {
				// if the father group was fully selected -> also remove fatherGroup
				if (!(cugMap == null || selectedMap.get(dest) == null
						|| cugMap.get(dest) == null || ((List) selectedMap.get(dest))
						.size() != ((List) cugMap.get(dest)).size())) {
					removeContact(content, selectedMap,
							(NgnContact) content.get(dest));
				}
				removeFromList((List) selectedMap.get(dest), contact);
				if (!contact.isGroup())
					contactCount--;
				NgnContact daddy = findContact(contact.getGroupId());
				// This reads sizes from selectedMap and cugMap directly. A parent whose member list
				// is not loaded yet is skipped.
				if (daddy != null && cugMap.get(daddy.getUserId()) != null
						&& ((List) selectedMap.get(daddy.getUserId())).size() < ((List) cugMap
								.get(daddy.getUserId())).size()) {
					selectedIds.remove(contact.getUserId());
				}

				// Once the group's list is empty, its key is dropped from both maps so that no
				// empty entry stays behind.
				if (((List) selectedMap.get(dest)).size() == 0) {
					content.remove(dest);
					selectedMap.remove(dest);
				}
				return;
			}
		}
	}

	/**
	 * Copies only the key-to-list mapping. The list objects are shared, so adding to a list
	 * through the copy also changes the list in the source map.
	 */
	private Map copyMap(Map pamap) {
		Set keySet = null;
		Map map = null;
		if (pamap == null)
			return null;
		map = new LinkedHashMap();
		keySet = pamap.keySet();

		Iterator keys = keySet.iterator();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			map.put(key, (List) pamap.get(key));
		}
		return map;
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	private void addContact(Map content, Map selectedMap, NgnContact contact) {
		if (selectedMap == null || contact == null)
			return;
		// cases:
		// 1. root is group --> add to root
		// 2. contact's father's fatherGroup is in
		// 3. contact's father's fatherGroup is not in -> add contact's father
		// group

		if (contact.getType() != Type.Cug) { // connected phone contact or Norlevan user
			// if directly under current requesting group
			NgnContact newFatherGroup = null;
			// if group not exists -> new a virtual root
			// put to new map

			if (!addToExistingGroup(content, selectedMap, contact)) {
				newFatherGroup = new NgnContact(contact.getUserId(),
						contact.getGroupName(), contact.getGroupName(),
						Type.Phone);
				List list = new LinkedList();
				list.add(contact);
				content.put(newFatherGroup.getUserId(), newFatherGroup);
				selectedMap.put(newFatherGroup.getUserId(), list);
			}
			// This branch counts every non-CUG contact, including a group, while the CUG branch
			// below counts only contacts that are not groups.
			contactCount++;
			return;
		}
		// contact is contact | group, same to Cug user
		Iterator iter = selectedMap.keySet().iterator();
		NgnContact fatherGroup = findContact(contact.getGroupId());

		while (iter.hasNext()) {
			String attached = (String) iter.next();

			// Matches the entry whose header contact is the contact's directory parent.
			if (fatherGroup != null
					&& ((NgnContact) content.get(attached)).getUserId().equals(
							fatherGroup.getUserId())) {
				List list = ((List) selectedMap.get(attached));
				{
					// Check for duplicate.
					boolean bContactFound = false;
					for (int y = 0; y < list.size(); y++) {
						if (((NgnContact) list.get(y)).getUserId().equals(
								contact.getUserId())) {
							// no need to add because we already have it.
							bContactFound = true;
							break;
						}
					}
					// Example: if the parent's list holds x and y and y is added again, the
					// contact is found, nothing is added and contactCount stays the same.
					if (!bContactFound) {
						list.add(contact);
						if (!contact.isGroup())
							contactCount++;
					} else {
						// We are done. Contact added already
						return;
					}
				}
				// Log fatherGroup. CugMap
				{
					// These checks only log the state before the size comparison below, which skips
					// a group whose member list is not loaded yet.
					if (selectedMap.get(fatherGroup.getUserId()) == null) {
						AppLogger.logCrashMessage("map.get(fatherGroup) is null with fatherGroup is "
								+ fatherGroup.getUserId()
								+ "map is: "
								+ describeMap(content, selectedMap));
					}
					if (cugMap.get(fatherGroup.getUserId()) == null) {
						AppLogger.logCrashMessage("cugMap.get(fatherGroup) is null with fatherGroup is "
								+ fatherGroup.getUserId()
								+ "map is: "
								+ describeMap(selectedRootMap, cugMap));
					}

				}

				// Example: a parent with 3 selected members and 3 members in cugMap is now
				// complete, so its id goes into selectedIds and its row is drawn checked.
				if (cugMap.get(fatherGroup.getUserId()) != null
						&& ((List) selectedMap.get(fatherGroup.getUserId())).size() == ((List) cugMap
						.get(fatherGroup.getUserId())).size()) {
					selectedIds.add(contact.getGroupId());
				}
				return;
			}
		}

		// No existing entry matched, so a new entry is started for the parent with this contact as
		// its first member.
		if (fatherGroup != null) {
			List list = new LinkedList();
			list.add(contact);
			if (!contact.isGroup())
				contactCount++;
			content.put(fatherGroup.getUserId(), fatherGroup);
			selectedMap.put(fatherGroup.getUserId(), list);
			// verify that if has complete group
			if (cugMap != null && cugMap.get(fatherGroup.getUserId()) != null
					&& ((List) selectedMap.get(fatherGroup.getUserId())).size() == ((List) cugMap
					.get(fatherGroup.getUserId())).size()) {
				selectedIds.add(contact.getGroupId());
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	private boolean addToExistingGroup(Map content, Map selectedMap,
			NgnContact newGroup) {
		// CUG contacts never join an existing entry here. Any other contact is appended to the
		// entry whose header has its own user id, with no duplicate check.
		if (newGroup.getType() == Type.Cug)
			return false;
		Set keys = selectedMap.keySet();
		Iterator iter = keys.iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			if (((NgnContact) content.get(key)).getUserId().equals(
					newGroup.getUserId())) {
				((List) selectedMap.get(key)).add(newGroup);

				return true;
			}
		}
		return false;
	}

	private boolean sameSizes(Map map1, Map map2) {
		// Null or empty maps count as equal, which ends the stabilize loop.
		if (map1 == null || map2 == null || map1.size() == 0 || map2.size() == 0)
			return true;
		if (map1.size() != map2.size())
			return false;
		// Compares key-to-length maps. Example: {A:[x,y]} against {A:[x,y,z]} gives "2" against
		// "3", so the result is false.
		Map groupSizes1 = new HashMap();
		Set keySet = map1.keySet();
		Iterator keys = keySet.iterator();
		while (keys.hasNext()) {
			Object key = keys.next();
			groupSizes1.put((String) key, String.valueOf(((List) map1.get(key))
					.size()));
		}
		Map groupSizes2 = new HashMap();
		keySet = map2.keySet();
		keys = keySet.iterator();
		while (keys.hasNext()) {
			Object key = keys.next();
			groupSizes2.put((String) key, String.valueOf(((List) map2.get(key))
					.size()));
		}
		if (!groupSizes1.equals(groupSizes2))
			return false;
		else
			return true;
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	private void removeSubgroups(Map content, Map selectedMap,
			NgnContact fatherGroup) {
		// Depth first: every nested group's entry is removed from both maps. The father's own list
		// still keeps the group objects as members.
		if (selectedMap == null || fatherGroup == null)
			return;
		List list = (List) selectedMap.get(fatherGroup.getUserId());
		if (list == null)
			return;
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			NgnContact current = (NgnContact) iter.next();
			if (current.isGroup()) {
				// current is a group
				// before remove: remove subs of leaf-group
				removeSubgroups(content, selectedMap, current);
				// remove current group
				content.remove(current.getUserId());
				selectedMap.remove(current.getUserId());
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	private NgnContact findContact(String contactKey) {
		// Returns null for an id that is not in the directory.
		return (NgnContact) contactsById.get(contactKey);
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	public static List flattenSelected(Map selectedRootMap, Map selectedMap) {
		// Static, so callers pass both maps. Groups are skipped and contacts are de-duplicated by
		// getKey. Example: A:[c1,c2] and B:[c2] give [c1,c2] with duplicateCount set to 1.
		List selectedContacts = new ArrayList();
		Set keys = selectedMap.keySet();
		HashSet contactKeys = new HashSet();
		duplicateCount = 0;
		for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			List listContacts = (List) selectedMap.get(key);
			// Only logs the map state for a null list; the logging does not stop the loop that
			// follows.
			if (listContacts == null) {
				AppLogger.logCrashMessage("map.get(key) is null, key = "
						+ key
						+ ", in group list: "
						+ ((NgnContact) selectedRootMap.get(key))
								.getUserId()
						+ ", map is: "
						+ describeMap(selectedRootMap, selectedMap));
			}

			for (Iterator contactIterator = listContacts.iterator(); contactIterator.hasNext();) {
				NgnContact userContact = (NgnContact) contactIterator.next();
				if (!userContact.isGroup()
						&& !contactKeys.contains(userContact.getKey())) {
					contactKeys.add(userContact.getKey());
					selectedContacts.add(userContact);
				} else {
					// Get duplicate contact count.
					if (contactKeys.contains(userContact.getKey()))
						duplicateCount++;
				}
			}
		}
		return selectedContacts;
	}

	// 0 for a group row, 1 for a contact row
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// Returns 0 for a group row and 1 for a contact row. A bad index or a null entry is
		// logged, and the row falls back to type 1.
		try {
			NgnContact contact = (NgnContact) ((List) childrenByGroup
					.get(groupPosition)).get(childPosition);
			return contact.isGroup() ? 0 : 1;
		} catch (Exception e) {
		}
		logChildState(groupPosition, childPosition);
		return 1;
	}

	@Override
	public int getChildTypeCount() {
		// Must match the two values getChildType returns, so that recycled views are reused only
		// for rows of the same layout.
		return 2;
	}

	/**
	 * call when installing contactlist instance
	 */
	public ContactListAdapter(boolean showChecks, List excludes) {
		// Excluded ids are disabled, not selected, yet contactCount starts at the number of
		// excludes.
		initData();
		contactManager = ContactLoader.getInstance();
		checkable = showChecks;
		pendingHolders = new ArrayList();
		if (excludes != null && !excludes.isEmpty()) {
			for (Iterator iterator = excludes.iterator(); iterator.hasNext();) {
				NgnContact dummy = (NgnContact) iterator.next();
				disabledIds.add(dummy.getUserId());
			}
			contactCount = excludes.size();
		} else
			contactCount = 0;
	}

	/**
	 * Starts with check boxes on, and each given contact is already selected through addContact,
	 * which also counts it in contactCount.
	 */
	public ContactListAdapter(Activity activity, List excludes) {
		initData();
		contactManager = ContactLoader.getInstance();
		pendingHolders = new ArrayList();
		contactCount = 0;
		checkable = true;
		// all given contacts are selected from the start
		if (excludes != null && !excludes.isEmpty()) {
			for (Iterator iterator = excludes.iterator(); iterator.hasNext();) {
				NgnContact dummy = (NgnContact) iterator.next();
				addContact(selectedRootMap, selectedMap, dummy);
			}
		}
	}

	public boolean isCheckable() {
		return checkable;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isSelected(NgnContact contact) {
		// A match needs both the user id and the group id, so the same person listed under another
		// group does not count as selected.
		Iterator iterator = selectedMap.keySet().iterator();
		String leafGroupId = null;
		List children = null;
		NgnContact current = null;
		while (iterator.hasNext()) {
			leafGroupId = (String) iterator.next();
			children = (List) selectedMap.get(leafGroupId);
			for (int i = 0; i < children.size(); i++) {
				current = (NgnContact) children.get(i);
				if (current.getUserId().equals(
						contact.getUserId())
						&& current.getGroupId().equals(
								contact.getGroupId())) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isDisabled(String contactId) {
		return disabledIds.contains(contactId);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean isShowAll() {
		return showAll;
	}

	public boolean isSearchMode() {
		return searchMode;
	}

	/**
	 * Recycles every holder that getChildView created and then forgets them.
	 */
	public void clearPending() {
		Iterator iterator = pendingHolders.iterator();
		while (iterator.hasNext()) {
			ContactRowHolder holder = (ContactRowHolder)iterator.next();
			holder.recycle();
		}
		pendingHolders.clear();
	}

	/**
	 * replaces the current data with a single group and its children
	 */
	public void replaceData(NgnContact parent, List children) {

		// A null parent leaves the data unchanged. The children list is sorted in place while
		// locked on that list, and a sort failure is printed and ignored.
		if (parent == null) {
			return;
		}
		if (children == null) {
			children = new ArrayList();
		}
		synchronized (children) {
			try {
				Collections.sort(children, ContactLoader.getContactComparator());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		groups.clear();
		childrenByGroup.clear();
		groups.add(parent);
		childrenByGroup.add(children);
		notifyDataSetChanged();
	}

	public void clearSelection() {
		// Only clears each member's selected flag; the selection maps keep their entries.
		Iterator iterator = selectedMap.keySet().iterator();
		String leafGroupId = null;
		List children = null;
		NgnContact current = null;
		while (iterator.hasNext()) {
			leafGroupId = (String) iterator.next();
			children = (List) selectedMap.get(leafGroupId);
			for (int i = 0; i < children.size(); i++) {
				current = (NgnContact) children.get(i);
				current.setSelected(false);
			}
		}
	}

	/**
	 * Updates the maps, stabilizes them, and then notifies in this order: the selection listener
	 * with the flattened contacts, the list listener with the stabilized entries, and finally the
	 * external adapter.
	 */
	public void setContactSelected(NgnContact dummy, boolean selected) {
		if (selected && !isSelected(dummy)) {
			addContact(selectedRootMap, selectedMap, dummy);
		} else if (!selected) {
			removeContact(selectedRootMap, selectedMap, dummy);
			// Norlevan contacts are also stored under a holder entry keyed by their own key, so that
			// entry is dropped as well. This decrement is in addition to the one inside
			// removeContact.
			if (dummy.getType() == Type.Norlevan) {
				// This second removal is needed because a Norlevan contact is kept under an entry
				// keyed by its own key.
				selectedRootMap.remove(dummy.getKey());
				selectedMap.remove(dummy.getKey());
				contactCount--;
			}
		}
		Map stableMap = stabilize(selectedRootMap, selectedMap);
		if (selectionListener != null) {
			List selectedContacts = flattenSelected(selectedRootMap, selectedMap);
			selectionListener.onChanged(selectedContacts);
		}
		if (listListener != null) {
			List remain = flattenMap(stableMap);
			listListener.onListChanged(remain);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * When selecting, it first gathers items that are not yet selected and skips contacts already
	 * held under their own-id entry, then adds contacts before groups. Unselecting removes each
	 * item at once. Always returns true.
	 */
	public boolean selectAll(List tmpList, boolean selected) {
		List validContacts = new LinkedList();
		// This local list shadows the groups field; the displayed groups are not touched.
		List groups = new LinkedList();
		Iterator iterator = tmpList.iterator();
		NgnContact current = null;
		while (iterator.hasNext()) {
			current = (NgnContact) iterator.next();
			if (selected && !isSelected(current)) {
				if (current.isGroup()) {
					groups.add(current);
				} else {
					if (!containsInGroup(selectedMap, current))
						validContacts.add(current);
				}
			} else if (!selected) {
				removeContact(selectedRootMap, selectedMap, current);
			}
		}
		if (selected) {
			iterator = validContacts.iterator();
			while (iterator.hasNext()) {
				addContact(selectedRootMap, selectedMap, (NgnContact) iterator.next());
			}
			iterator = groups.iterator();
			while (iterator.hasNext()) {
				NgnContact group = (NgnContact) iterator.next();
				addContact(selectedRootMap, selectedMap, group);
				selectedIds.add(group.getUserId());
			}
		}
		Map stableMap = stabilize(selectedRootMap, selectedMap);
		if (selectionListener != null) {
			List selectedContacts = flattenSelected(selectedRootMap, selectedMap);
			selectionListener.onChanged(selectedContacts);
		}
		if (listListener != null) {
			List remain = flattenMap(stableMap);
			listListener.onListChanged(remain);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		return true;
	}

	public void setRootContact(NgnContact contact) {
		rootContact = contact;
	}

	/**
	 * popPosition returns positions in last-in, first-out order, and 0 once the stack is empty.
	 */
	public void pushPosition(int firstVisiblePosition) {
		positionStack.add(firstVisiblePosition);
	}

	/**
	 * replaces the shown groups and their children
	 */
	public void setData(List newGroups, final List newChildren) {
		applyData(newGroups, newChildren, null);
	}

	public void applyData(final List newGroups, final List newChildren,
			final String newText) {
		// With an activity, the swap runs on the UI thread; otherwise it runs inline. In both
		// cases the presence publish and loaded = true happen at once, which can be before a
		// posted swap has run.
		if (activity != null)
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (newText != null)
						searchText = newText;
					groups = newGroups;
					childrenByGroup = newChildren;

					notifyDataSetChanged();
				}
			});
		else {
			if (newText != null)
				searchText = newText;
			groups = newGroups;
			childrenByGroup = newChildren;
			notifyDataSetChanged();
		}
		RosterManager.getInstance().publishAllPresences();
		loaded = true;
	}

	/**
	 * Debug text: a "c_" prefix marks a contact, a "g_" prefix marks a group, and a null contact
	 * gives a fixed phrase.
	 */
	private static String describeContact(NgnContact contact) {
		if (contact == null)
			return "a group no contact(s)";
		if (!contact.isGroup())
			return "c_" + contact.getUserId() + "_" + contact.getDisplayName() + "_(" + contact.getGroupId() + ")";
		else
			return "g_" + contact.getUserId() + "_" + contact.getDisplayName() + "_____(" + contact.getGroupId()
					+ ")";
	}

	@Override
	public NgnContact getGroup(int index) {
		// Returns null instead of throwing for an index outside the list.
		try {
			return (NgnContact) groups.get(index);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, which is why hasStableIds returns false.
		return groupPosition;
	}

	@Override
	public int getGroupCount() {
		// Returns 0 if groups is null.
		try {
			return groups.size();
		} catch (Exception e) {
			return 0;
		}
	}

	public NgnContact getRootContact() {
		return rootContact;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Returns 0 for a bad index or a null list, so the row count stays safe to read during a
		// data swap.
		try {
			return ((List) childrenByGroup.get(groupPosition)).size();
		} catch (Exception e) {
			return 0;
		}
	}

	public int popPosition() {
		// Returns 0 when the stack is empty.
		return (positionStack != null & positionStack.size() > 0) ? (Integer) positionStack
				.pop() : 0;
	}

	@Override
	public NgnContact getChild(int groupPosition, int childPosition) {
		try {
			NgnContact contact = (NgnContact) ((List) childrenByGroup
					.get(groupPosition)).get(childPosition);
			return contact;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Turning status labels on affects only contact rows drawn after this call.
	 */
	public void setBlockedAndInvited(Set invited, Set blocked) {
		invitedIds = invited;
		blockedIds = blocked;
		hasStatusLabels = true;
	}

	public void setShowAll(boolean value) {
		showAll = value;
	}

	public void setSearchMode(boolean searchMode) {
		this.searchMode = searchMode;
		// Leaving search mode clears searchText, which the next contact rows bind.
		if (!searchMode) {
			searchText = "";
		}
	}

	public void setAdapter(BaseAdapter adapter) {
		// adapter must be non-null, because it is refreshed right away.
		this.adapter = adapter;
		adapter.notifyDataSetChanged();
	}

	public List getSelectedContacts() {
		// Returns an empty list unless contactCount is above zero.
		return contactCount > 0 ? flattenSelected(selectedRootMap, selectedMap)
				: new ArrayList();
	}

	public Map getSelectedMap() {
		return selectedRootMap;
	}

	public void setSelectionListener(SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	public void setListListener(ListChangeListener listener) {
		this.listListener = listener;
	}

	@Override
	public void update(Observable observable, Object data) {
		// Reacts only to NgnContact payloads. With showAll off, it redraws only when the contact's
		// id equals the first group's id.
		if (data == null) {
			return;
		}
		if (((data instanceof NgnContact))) {
			final NgnContact newContact = (NgnContact) data;
			boolean shouldUpdate = showAll ? true : false;
			if (!showAll) {
				NgnContact root = (groups != null && groups.size() > 0) ? (NgnContact) groups
						.get(0) : null;
				shouldUpdate = root != null
						&& (root.getUserId().equals(newContact
								.getUserId()) || root
								.getUserId().equals(newContact
										.getUserId()));
			}
			if (shouldUpdate) {
				// Needs the activity set by attach, because the redraw is posted to the UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();// current adapter refreshed
					}

				});
			}
		}

	}

	public Map getSelectedGroups() {
		return selectedMap;
	}

	/**
	 * select | unselect contacts, going very deep.
	 * 
	 * @contact: contact to be added
	 * @selected: true if select, otherwise unselect
	 * @return: true if selection changed
	 */
	public boolean selectGroup(NgnContact contact, boolean selected) {
		// The group itself is not put into tempList, only everything beneath it. A group with no
		// members returns false and changes nothing.
		tempList = new LinkedList();
		collectSubtree(contact, selected);
		if (!tempList.isEmpty()) {
			return selectAll(tempList, selected);
		}
		return false;
	}

	public void setGroupSelected(String groupId, boolean selected) {
		if (selected) {
			selectedIds.add(groupId);
		} else if (selectedIds.contains(groupId)) {
			selectedIds.remove(groupId);
		}
	}

	/**
	 * call when you unselect something
	 */
	public void updateParents(NgnContact current, boolean selected) {
		// Acts only when unselecting. It clears the group's check mark and then walks up the
		// parents until the group id is empty or "0". Selecting does nothing here.
		if (current == null)
			return;
		if (!selected && current.isGroup())
			setGroupSelected(current.getUserId(), selected);
		if (!selected && !TextUtils.isEmpty(current.getGroupId())
				&& !"0".equals(current.getGroupId())) {
			NgnContact parent = findContact(current.getGroupId());
			updateParents(parent, false);
		}
	}

	/**
	 * collect total sub-groups and contacts, put them into tempList, using for
	 * bulk action
	 */
	private void collectSubtree(NgnContact current, boolean selected) {
		// Collects members depth first, with each subgroup followed directly by its own members,
		// and unchecks the ancestors on the way when unselecting.
		updateParents(current, selected);
		List children = contactManager.getContactsFromGroup(current);
		if (children != null) {
			Iterator iter = children.iterator();
			NgnContact contact = null;
			while (iter.hasNext()) {
				contact = (NgnContact) iter.next();
				tempList.add(contact);
				if (contact.isGroup())
					collectSubtree(contact, selected);// recursive
			}
		}
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View view, ViewGroup parent) {
		final NgnContact contact;
		ContactRowHolder holder;
		// The row type decides which layout is inflated. A recycled view already carries its
		// ContactRowHolder as its tag, because getChildTypeCount keeps the two layouts apart.
		int contactVisiblity = getChildType(groupPosition, childPosition);
		final NgnContact current = getChild(groupPosition, childPosition);
		if (view == null) {
			holder = new ContactRowHolder(activity);
			if (contactVisiblity == 0) {
				view = inflater.inflate(R.layout.view_contact_group,
						parent, false);
				holder.bindGroupRow(view);
			} else {
				view = inflater.inflate(R.layout.view_contact_info,
						parent, false);
				holder.bindContactRow(view);
			}
			view.setTag(holder);
			pendingHolders.add(holder);
		} else {
			holder = (ContactRowHolder) view.getTag();
		}
		contact = current;
		if (current == null)
			return view;

		if (contactVisiblity == 0) { // group row
			// Example: if pack has 10 entries, getGroupUserCount is 8 and countSubgroups gives 2,
			// then 10 >= 10 and the count is shown. With 9 entries the label shows the loading
			// text instead.
			int localUserCount = contact.getGroupUserCount() + contact.getSubgroupUserCount();
			String userCount = "" + localUserCount;
			if (cugMap != null) {
				List pack = (List) cugMap.get(contact.getUserId());
				int serverUserCount = ContactLoader.countSubgroups(pack);
				if (pack != null && pack.size() >= contact.getGroupUserCount() + serverUserCount) {
					userCount = "" + localUserCount;
					loadingFlag.set(false); // not loading
				} else {
					userCount = activity.getString(R.string.text_loading);
					loadingFlag.set(true); // loading online data ...
				}
			}

			holder.groupNameView.setText(contact.getDisplayName() + " (" + userCount + ")");
			if (!checkable) {
				holder.selectBox.setVisibility(View.GONE);
			} else {
				holder.selectBox.setVisibility(View.VISIBLE);
				if (selectedIds.contains(contact.getUserId())) {
					holder.selectBox.setChecked(true);
				} else
					holder.selectBox.setChecked(false);
				// The listener is set again on every bind so that a recycled box acts on the group
				// of its current row.
				holder.selectBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectGroup(contact, ((CheckBox) v).isChecked());
						if (loadingFlag.get()) { // still loading online data
							Toast.makeText(activity,
									R.string.string_contact_list_loading_please_wait, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		} else {
			holder.searchText = searchText;
			holder.bind(contact);
			if (!checkable) {
				holder.selectBox.setVisibility(View.GONE);
			} else {
				// Excluded contacts keep a visible check box that is disabled.
				if (disabledIds.contains(contact.getUserId())) {
					holder.selectBox.setVisibility(View.VISIBLE); // excluded contact:
																	// shown but disabled
					holder.selectBox.setEnabled(false);
				} else {
					holder.selectBox.setEnabled(true);
					holder.selectBox.setVisibility(View.VISIBLE);
					if (isSelected(contact)) {
						holder.selectBox.setChecked(true);
					} else
						holder.selectBox.setChecked(false);
				}
				// The logged-in user's row is always drawn checked and disabled.
				if (contact.getUserId().equals(userId)) { // logined user
					holder.selectBox.setEnabled(false);
					holder.selectBox.setChecked(true);
				}
			}
			if (hasStatusLabels) {
				// Appended after bind, because bind sets the name text first.
				holder.nameView.append(" " + statusSuffix(contact.getUserId()));
			}
		}
		// Hides the bottom row on the last child of each group.
		holder.bottomRow.setVisibility(childPosition == getChildrenCount(groupPosition) - 1 ? View.INVISIBLE
				: View.VISIBLE);
		return view;
	}

	private String statusSuffix(String userId) {
		if (isBlocked(userId))
			return "(" + activity.getString(R.string.participant_blocked) + ")";
		else if (isInvited(userId))
			return "(" + activity.getString(R.string.participant_invited) + ")";
		else
			return "";
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view,
			ViewGroup parent) {
		// Hidden headers still return a view, because the list needs one for every group.
		if (hideGroupHeaders)
			return view == null ? new FrameLayout(activity) : view;
		TextHolder textHolder;
		if (view == null) {
			view = inflater.inflate(headerLayout, null);
			view.setLayoutParams(headerLayoutParams);
			textHolder = new TextHolder();
			textHolder.label = (TextView) view.findViewById(R.id.view_list_header_title);
			view.setTag(textHolder);
		} else {
			textHolder = (TextHolder) view.getTag();
		}
		NgnContact group = getGroup(groupPosition);
		if (group == null)
			return view;
		// A CUG header counts members from its own fields; any other header counts the rows shown
		// under it.
		String userCount = "" + ((group.getType() == Type.Cug) ? group.getGroupUserCount() + group.getSubgroupUserCount()
				: getChildrenCount(groupPosition));
		// The label shows the display name alone, the group name alone, or "group > display" when
		// both are set.
		if (TextUtils.isEmpty(group.getGroupName())) {
			textHolder.label.setText(group.getDisplayName() + " ("
					+ userCount + ")");
		} else {
			if (TextUtils.isEmpty(group.getDisplayName())) {
				textHolder.label.setText(group.getGroupName() + " ("
						+ userCount + ")");
			} else
				textHolder.label.setText(group.getGroupName()
						+ " > " + group.getDisplayName()
						+ " ("
						+ userCount + ")");
		}
		return view;
	}

	public void toggleContact(NgnContact contact) {
		// Always unselects, for a single contact or for a whole group.
		if (!contact.isGroup()) {
			setContactSelected(contact, false);
		} else {
			selectGroup(contact, false);
		}
	}

	public int getSelectedCount() {
		// An empty selection forces contactCount back to 0. Example: contactCount 5 with
		// duplicateCount 1 returns 4.
		if (selectedMap == null || selectedMap.isEmpty()) {
			contactCount = 0;
		}
		return contactCount - duplicateCount;
	}

	public void toggleCheckable() {
		setCheckable(!isCheckable());
	}

	public void setCheckable(boolean editable) {
		// Changing the mode also clears the selection through reset.
		checkable = editable;
		reset();
	}

	public void reset() {
		// Clears the checked groups, the counter and the selected member lists.
		selectedIds.clear();
		contactCount = 0;
		selectedMap.clear();
	}

	public List flattenMap(Map pamap) {
		Set keySet = null;
		List res = new ArrayList();
		keySet = pamap.keySet();

		Iterator keys = keySet.iterator();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			res.addAll((List) pamap.get(key));
		}
		// groups first, then contacts
		Collections.sort(res, new Comparator() {
			public int compare(Object a, Object b) {
				return compareContacts((NgnContact) a, (NgnContact) b);
			}

			public int compareContacts(NgnContact a, NgnContact b) {
				if (a.isGroup() && !b.isGroup())
					return -1;
				if (!a.isGroup() && b.isGroup())
					return 1;

				return 0;
			}
		});
		return res;
	}

	public static interface SelectionListener {
		public void onChanged(List selectedContacts);
	}

	public static interface ListChangeListener {
		public void onListChanged(List remain);
	}

	public void attach(Activity context) {
		// Only the first call takes effect, and the header height comes from the section gap
		// dimension.
		if (activity != null)
			return;
		activity = context;
		inflater = activity.getLayoutInflater();

		int heightPixels = (int) activity.getResources().getDimension(R.dimen.section_gap_size);
		headerLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPixels);
	}

	public void refresh(NgnContact rootContact) {
		// Loads asynchronously; when the loader finishes, the display switches to the loader's
		// groups and contact lists and the list is refreshed.
		ContactLoader.getInstance().sortPresenceAsync(rootContact, new ContactLoader.LoadCallback() {

			@Override
			public void onFinished() {
				groups = ContactLoader.getInstance().getGroups();
				childrenByGroup = ContactLoader.getInstance().getContactGroups();
				notifyDataSetChanged();
			}

		});
	}
}
