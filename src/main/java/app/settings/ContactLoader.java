/*
 * Loads contacts from the contact directory into two index-aligned lists: contact lists, and the
 * owner group of each list. Callers read them through getContactGroups and getGroups. The raw
 * grouped map and the group info are kept for lookups and for later refreshes. One shared loader
 * is built on first request. LoadTask runs one of the two load methods off the main thread, and
 * SortTask re-sorts a list; each calls back when done. Loads and sorts hold the loader's lock, and
 * each contact list is locked while it is read or sorted. An incremental refresh re-filters what
 * the previous load kept.
 */
package app.settings;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.notification.NotificationEngine;
import app.util.AsyncTaskHelper;
import service.ContactDirectory;

import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.StringUtil;

public class ContactLoader {
    private static ContactLoader instance;
    /**
     * Orders higher priority first, then groups before single contacts, then display name ignoring
     * case, then key. Names that start with Chinese are compared by their plain pinyin. Example:
     * priorities 5 and 3 give 3 - 5 = -2, so the priority-5 contact sorts first.
     */
    private static Comparator contactComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareContacts((NgnContact) o1, (NgnContact) o2);
        }

        public int compareContacts(NgnContact contact, NgnContact contact2) {
            int i = contact2.getPriority() - contact.getPriority();
            if (i != 0) {
                return i;
            }
            // Compares contact2's flag to contact's. So when contact is a group (true) and
            // contact2 is not, the result is negative and the group comes first.
            i = Boolean.valueOf(contact2.isGroup()).compareTo(Boolean.valueOf(contact.isGroup()));
            if (i != 0) {
                return i;
            }
            String displayName = contact.getDisplayName();
            String displayName2 = contact2.getDisplayName();
            if (StringUtil.startsWithChinese(displayName)) {
                displayName = StringUtil.toPinyinPlain(displayName);
            }
            if (StringUtil.startsWithChinese(displayName2)) {
                displayName2 = StringUtil.toPinyinPlain(displayName2);
            }
            i = displayName.compareToIgnoreCase(displayName2);
            if (i != 0) {
                return i;
            }
            // The key tie-break gives two contacts with the same name a fixed order.
            return contact.getKey().compareTo(contact2.getKey());
        }
    };
    /**
     * Orders higher presence ordinals first. Example: if contact has ordinal 0 and contact2 has
     * ordinal 2, the result is 2 - 0 = 2, so contact2 sorts first.
     */
    private static Comparator presenceComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareContacts((NgnContact) o1, (NgnContact) o2);
        }

        public int compareContacts(NgnContact contact, NgnContact contact2) {
            int ordinal = contact2.getPresence().ordinal() - contact.getPresence().ordinal();
            // names and keys only decide when presence, priority and group flag are all equal
            if (ordinal == 0 && contact2.getPriority() - contact.getPriority() == 0
                    && Boolean.valueOf(contact2.isGroup()).compareTo(Boolean.valueOf(contact.isGroup())) == 0) {
                String displayName = contact.getDisplayName();
                String displayName2 = contact2.getDisplayName();
                if (StringUtil.startsWithChinese(displayName)) {
                    displayName = StringUtil.toPinyinPlain(displayName);
                }
                if (StringUtil.startsWithChinese(displayName2)) {
                    displayName2 = StringUtil.toPinyinPlain(displayName2);
                }
                ordinal = displayName.compareToIgnoreCase(displayName2);
                if (ordinal == 0) {
                    ordinal = contact.getKey().compareTo(contact2.getKey());
                }
            }
            return ordinal;
        }
    };
    /**
     * Contact lists handed to callers; entry i pairs with entry i of groups, and both gain their
     * leading entries together.
     */
    private List contactGroups= new ArrayList();
    /**
     * Grouped contacts keyed by group user id, as the directory returned them on the last load.
     * Read by getContactsFromGroup and reused as the source of an incremental refresh.
     */
    private Map contactsByUserId= new HashMap();
    private ContactDirectory dataSource;
    /**
     * Owner group of each list in contactGroups, in the same order. A placeholder with key "0"
     * stands in where no owner was found.
     */
    private List groups= new ArrayList();
    /**
     * Group contacts by id, taken from the directory's getGroupsById on the last load.
     */
    private Map groupsById= new HashMap();
    private boolean loaded = false;
    /**
     * Group contacts that findOwnerGroup searches when pairing a filtered list with its owner.
     */
    private List subgroupContacts=new ArrayList();
    /**
     * Every contact of the last filtered result, flattened into one list; an incremental refresh
     * filters this instead of fetching again.
     */
    private List currentContacts=new ArrayList();

    /**
     * Called on the main thread after a load or sort task finishes.
     */
    public interface LoadCallback {
        void onFinished();
    }

    /**
     * Holds the arguments of one load until doInBackground passes them to the loader.
     */
    private static class LoadTask extends AsyncTask<Void, Void, Void> {
        private LoadCallback callback;
        private NgnContact contact;
        private String filter;
        private ContactLoader loader;
        private boolean incrementalRefresh;

        public LoadTask(ContactLoader contactLoader, String filter, boolean incrementalRefresh, LoadCallback loadCallback, NgnContact contact) {
            this.filter = filter;
            this.incrementalRefresh = incrementalRefresh;
            this.callback = loadCallback;
            this.loader = contactLoader;
            this.contact = contact;
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            // The scoped load runs only when there is both a target contact and a non-empty
            // filter. Otherwise the full load runs with no target, so a target given without a
            // filter is dropped.
            if (this.contact == null || TextUtils.isEmpty(this.filter)) {
                this.loader.loadContacts(this.filter, this.incrementalRefresh, null);
            } else {
                this.loader.loadContactsUnderCurrentLevel(this.filter, this.incrementalRefresh, this.contact);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voidR) {
            super.onPostExecute(voidR);
            AppLog.log("LOADER load contact finished!");
            // The callback is invoked with no null check, so one must be supplied.
            this.callback.onFinished();
        }
    }

    /**
     * Re-sorts the list holding one contact in the background, then notifies the callback.
     */
    private static class SortTask extends AsyncTask<Void, Void, Void> {
        private LoadCallback callback;
        private NgnContact contact;
        private ContactLoader loader;

        public SortTask(ContactLoader contactLoader, NgnContact contact, LoadCallback loadCallback) {
            this.loader = contactLoader;
            this.contact = contact;
            this.callback = loadCallback;
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            sortPresenceOf(this.loader, this.contact);
            return null;
        }

        @Override
        protected void onPostExecute(Void voidR) {
            super.onPostExecute(voidR);
            AppLog.log("LOADER sort presence finished!");
            this.callback.onFinished();
        }
    }

    /**
     * Takes the directory once; after reset, the next instance fetches it from the engine again.
     */
    private ContactLoader() {
        this.dataSource = NotificationEngine.getInstance().getContactDirectory();
    }

    public static Comparator getContactComparator() {
        return contactComparator;
    }

    /**
     * Counts the entries flagged as groups; a null list gives 0. Locks the list, the same monitor
     * sortPresence holds while sorting it.
     */
    public static int countSubgroups(List list) {
        AppLog.log("LOADER @getSubgroupCountInList size " + (list == null ? "null" : Integer.valueOf(list.size())));
        if (list == null) {
            return 0;
        }
        synchronized (list) {
            int i = 0;
            for (NgnContact contact : (List<NgnContact>) list) {
                if (contact.isGroup()) {
                    i++;
                }
            }
            return i;
        }
    }

    /**
     * Creates the loader on first call and returns that same one until reset clears it.
     */
    public static ContactLoader getInstance() {
        if (instance == null) {
            instance = new ContactLoader();
        }
        return instance;
    }

    /**
     * Builds one group contact per map key by looking the key up in groupsById as it stands at the
     * call; a key with no match adds null. The load methods call it before they replace
     * groupsById.
     */
    private List contactsFromMap(Map map) {
        AppLog.log("LOADER @getListCUGGroupsFromMap size " + map.size());
        List arrayList = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            arrayList.add((NgnContact) this.groupsById.get(entry.getKey()));
        }
        return arrayList;
    }

    static void sortPresenceOf(ContactLoader contactLoader, NgnContact contact) {
        contactLoader.sortPresence(contact);
    }

    /**
     * Returns the group in list whose user id equals the contact's group id. With an empty group
     * id, or no match, it returns a new NgnContact with key "0", named from the contact's group
     * name via toLocalGroupName. Example: group id "g7" against a list holding group "g7" returns
     * that group.
     */
    public static NgnContact findOwnerGroup(NgnContact contact, List list) {
        String groupId = contact.getGroupId();
        if (!TextUtils.isEmpty(groupId)) {
            for (NgnContact group : (List<NgnContact>) list) {
                if (groupId.equals(group.getUserId())) {
                    return group;
                }
            }
        }
        NgnContact placeholder = new NgnContact("0", ContactGroupManager.toLocalGroupName(contact.getGroupName()));
        return placeholder;
    }

    // Re-sorts only the first contact list that holds the given contact.
    private void sortPresence(NgnContact ngnContact) {
        // Holds the loader lock, then contactGroups, then the list being checked, so no load can
        // publish new lists mid-sort.
        synchronized (this) {
            AppLog.log("LOADER @sortPresence target= " + (ngnContact == null ? "null" : ngnContact.getUserId()));
            // reset leaves contactGroups null, so a sort after reset does nothing.
            if (this.contactGroups == null) {
                return;
            }
            synchronized (this.contactGroups) {
                for (List list : (List<List>) this.contactGroups) {
                    synchronized (list) {
                        AppLog.log("LOADER @sortPresence list size = " + list.size() + ", include ? " + list.contains(ngnContact));
                        if (!list.contains(ngnContact)) {
                            continue;
                        }
                        try {
                            // Sorts with contactComparator; any exception is printed and
                            // swallowed, so the callback still runs.
                            Collections.sort(list, getContactComparator());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Lists without the contact continue before this point, so the loop stops
                    // after the first list that holds it.
                    break;
                }
            }
        }
    }

    /**
     * Returns null for an unknown id.
     */
    public NgnContact findGroup(String groupId) {
        AppLog.log("LOADER @findGroup gid= " + groupId);
        return (NgnContact) this.groupsById.get(groupId);
    }

    /**
     * With incrementalRefresh false the current and subgroup lists are replaced and the grouped contacts come
     * freshly from the data source for the target. With incrementalRefresh true the previous results are filtered
     * again.
     */
    public void loadContactsUnderCurrentLevel(CharSequence filter, boolean incrementalRefresh, NgnContact targetContact) {
        synchronized (this) {
            AppLog.log("LOADER @getContactUnderCurrentLevel current level= " + (targetContact == null ? "null" : targetContact.getGeneralInfo()) + ", " + filter + ", " + incrementalRefresh);

            List sourceContacts;
            Map groupedContacts;
            // A full refresh replaces the kept lists with new empty ones and fetches the target's
            // grouped contacts, while the personal source starts empty.
            if (!incrementalRefresh) {
                this.currentContacts = new ArrayList();
                this.subgroupContacts = new ArrayList();
                sourceContacts = new ArrayList();
                groupedContacts = this.dataSource.getGroupedContactsOf(targetContact);
            } else {
                // An incremental refresh re-filters what the last load kept.
                sourceContacts = currentContacts;
                groupedContacts = contactsByUserId;
            }
            // Group info is fetched fresh on every call, incremental or not.
            Map dataSourceGroupInfo = this.dataSource.getGroupsById();
            List personalContacts;
            synchronized (sourceContacts) {
                // Each element of the result is itself a list of contacts, as the owner lookup
                // below reads it.
                personalContacts = ContactGroupManager.filterContacts(sourceContacts, filter, false);
            }
            Map filteredCUGContacts;
            synchronized (groupedContacts) {
                filteredCUGContacts = ContactGroupManager.filterGroupedContacts(groupedContacts, filter);
            }
            List ownerGroups = new ArrayList();
            int size = personalContacts.size();
            for (int i = 0; i < size; i++) {
                // Pairs each filtered list with the owner of its first contact, so every list must
                // hold at least one contact. After a full refresh, subgroupContacts was just
                // emptied, so each owner here is the "0" placeholder.
                ownerGroups.add(findOwnerGroup((NgnContact) ((List) personalContacts.get(i)).get(0), subgroupContacts));
            }
            List buffList = new ArrayList();
            NgnContact currentRootContact = null;
            // A non-empty filter flattens the results into currentContacts; an empty filter only
            // takes a root list from the grouped map.
            if (filter != null && !filter.toString().isEmpty()) {
                subgroupContacts.clear();
                if (incrementalRefresh) {
                    // The owner groups just computed become the subgroups searched on the next
                    // pass.
                    subgroupContacts = ownerGroups;
                } else {
                    Iterator iterator = filteredCUGContacts.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        // Each grouped entry that passed the filter is put at the front of both
                        // lists, its group info in ownerGroups and its contacts in
                        // personalContacts, which keeps them index-aligned. A key with no group
                        // info inserts null.
                        ownerGroups.add(0, (NgnContact) dataSourceGroupInfo.get(entry.getKey()));
                        personalContacts.add(0, (List) entry.getValue());
                    }
                    subgroupContacts = contactsFromMap(groupedContacts);
                }
                // currentContacts is rebuilt from every shown list, as the source of the next
                // incremental refresh.
                currentContacts.clear();
                for (List list : (List<List>) personalContacts) {
                    currentContacts.addAll(list);
                }
            } else {
                // With no filter, the first key the grouped map's iterator yields becomes the
                // root, whether or not it is flagged as a root group. If that key has no group
                // info, no root list is added.
                Iterator keyIterator = groupedContacts.keySet().iterator();

                if (keyIterator.hasNext()) {
                    String key = (String) keyIterator.next();
                    currentRootContact = (NgnContact) dataSourceGroupInfo.get(key);
                    if (currentRootContact != null) {
                        buffList = (List) groupedContacts.get(currentRootContact.getUserId());
                    }
                }

            }
            // Re-enters the loader lock it already holds, to publish the results.
            synchronized (this) {
                if (!this.loaded) {
                    this.contactGroups = new ArrayList();
                    this.groups = new ArrayList();
                } else {
                    this.contactGroups.clear();
                    this.groups.clear();
                }
                // The new lists replace the fields outright, so the lists created or cleared just
                // above are not kept.
                this.contactGroups = personalContacts;
                this.groups = ownerGroups;
                if (currentRootContact != null) {
                    ownerGroups.add(0, currentRootContact);
                    // The root group and its list go to index 0 of their lists together, keeping
                    // the pairing.
                    this.contactGroups.add(0, buffList);
                }
                AppLog.log("ContactLoader contacts = " + this.contactGroups.size() + " groups = " + this.groups.size() + " dbmap = " + groupedContacts.size() + " dbGroupmap = " + dataSourceGroupInfo.size());
                // The kept maps feed getContactsFromGroup, findGroup and the next incremental
                // pass.
                this.contactsByUserId = groupedContacts;
                this.groupsById = dataSourceGroupInfo;
            }
        }
    }

    /**
     * Returns the field itself, so callers share the list that sortPresence reorders; the next
     * load replaces it.
     */
    public List getContactGroups() {
        return this.contactGroups;
    }

    /**
     * Loads the top level, or a target contact's groups. The flow matches
     * loadContactsUnderCurrentLevel except for the source of contacts and how an unfiltered root
     * is chosen.
     */
    public void loadContacts(CharSequence filter, boolean incrementalRefresh, NgnContact targetContact) {
        synchronized (this) {
            AppLog.log("LOADER @getContacts 0 " + (targetContact == null ? "null" : targetContact.getGeneralInfo()) + ", " + filter + ", " + incrementalRefresh);

            List sourceContacts;
            Map groupedContacts;
            if (!incrementalRefresh) {
                currentContacts = new ArrayList();
                subgroupContacts = new ArrayList();
                if (targetContact != null) {
                    sourceContacts = new ArrayList();
                    groupedContacts = dataSource.getGroupedContactsOf(targetContact);
                } else {
                    boolean H323Enable;
                    // When NgnProject.isCsiBuild() is true, H.323 stays off. Otherwise the account
                    // setting chooses between H.323 contacts and personal contacts as the source
                    // to filter.
                    if (NgnProject.isCsiBuild()) {
                        H323Enable = false;
                    } else {
                        H323Enable = UserAccount.getInstance().isH323Enabled();
                    }
                    if (H323Enable) {
                        sourceContacts = dataSource.getH323Contacts().getList();
                    } else {
                        sourceContacts = dataSource.getPersonalContacts().getList();
                    }
                    // Without a target, every grouped contact is loaded.
                    groupedContacts = dataSource.getAllGroupedContacts();
                }
            } else {
                sourceContacts = currentContacts;
                groupedContacts = contactsByUserId;
            }
            Map dataSourceGroupInfo = this.dataSource.getGroupsById();
            List buffList;
            synchronized (sourceContacts) {
                buffList = ContactGroupManager.filterContacts(sourceContacts, filter, false);
            }
            Map filteredCUGContacts;
            synchronized (groupedContacts) {
                filteredCUGContacts = ContactGroupManager.filterGroupedContacts(groupedContacts, filter);
            }
            List ownerGroups = new ArrayList();
            int size = buffList.size();
            for (int i = 0; i < size; i++) {
                ownerGroups.add(findOwnerGroup((NgnContact) ((List) buffList.get(i)).get(0), subgroupContacts));
            }
            AppLog.log("ContactLoader personalGroupBuffList size = " + ownerGroups.size() + " personalContactBuffList = " + buffList.size() + " filterText = " + filter);
            List list = new ArrayList();
            NgnContact rootGroup = null;
            // An empty filter keeps the lists and owners as computed and puts the root group, if
            // one is found, in front.
            if (TextUtils.isEmpty(filter)) {
                // the first root group found leads the lists
                Iterator it = groupedContacts.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    NgnContact candidate = (NgnContact) dataSourceGroupInfo.get(key);
                    // Keys with no group info, or whose group is not a root, are skipped; if none
                    // qualifies, nothing is put in front.
                    if (candidate != null && candidate.isGroupRoot()) {
                        rootGroup = candidate;
                        list = (List) groupedContacts.get(rootGroup.getUserId());
                        AppLog.log("ContactLoader ROOT group = " + key + " listRootCUG " + list.size());
                        break;
                    }
                }
            } else {
                subgroupContacts.clear();
                if (incrementalRefresh) {
                    subgroupContacts = ownerGroups;
                } else {
                    for (Map.Entry entry : (Set<Map.Entry>) filteredCUGContacts.entrySet()) {
                        AppLog.log("ContactLoader CUGContactsBuffMaps key = " + ((String) entry.getKey()));
                        ownerGroups.add(0, (NgnContact) dataSourceGroupInfo.get(entry.getKey()));
                        // Same front insertion as the scoped load, keeping ownerGroups and
                        // buffList aligned.
                        buffList.add(0, (List) entry.getValue());
                    }
                    subgroupContacts = contactsFromMap(groupedContacts);
                }
                currentContacts.clear();
                Iterator listIterator = buffList.iterator();
                while (listIterator.hasNext()) {
                    currentContacts.addAll((List) listIterator.next());
                }
                rootGroup = null;
            }
            synchronized (this) {
                if (!loaded) {
                    this.contactGroups = new ArrayList();
                    this.groups = new ArrayList();
                } else {
                    this.contactGroups.clear();
                    this.groups.clear();
                }
                this.contactGroups = buffList;
                this.groups = ownerGroups;
                if (rootGroup != null) {
                    ownerGroups.add(0, rootGroup);
                    this.contactGroups.add(0, list);
                }
                AppLog.log("ContactLoader contacts = " + this.contactGroups.size() + " groups = " + this.groups.size() + " dbmap = " + groupedContacts.size() + " dbGroupmap = " + dataSourceGroupInfo.size());
                // Logging only: one line per owner id, then the group id of each list's first
                // contact, or -1 for an empty list.
                for (int i = 0; i < this.groups.size(); i++) {
                    AppLog.log("ContactLoader group = " + ((NgnContact) this.groups.get(i)).getUserId());
                }
                Iterator groupIterator = this.contactGroups.iterator();
                while (groupIterator.hasNext()) {
                    List contactList = (List) groupIterator.next();
                    AppLog.log("ContactLoader contact = " + (contactList.isEmpty() ? Integer.valueOf(-1) : ((NgnContact) contactList.get(0)).getGroupId()));
                }
                contactsByUserId = groupedContacts;
                groupsById = dataSourceGroupInfo;
            }
        }
    }

    /**
     * Looks up the group's user id in the last loaded map; null when it is absent.
     */
    public List getContactsFromGroup(NgnContact contact) {
        AppLog.log("LOADER @getContactsFromGroup size " + contact.getGeneralInfo());
        return (List) contactsByUserId.get(contact.getUserId());
    }

    /**
     * Returns the live owner list, index-aligned with getContactGroups.
     */
    public List getGroups() {
        return groups;
    }

    /**
     * Hands a LoadTask to AsyncTaskHelper.executeParallel; LoadTask decides which load method
     * runs.
     */
    public synchronized void loadContactsAsync(String filter, boolean incrementalRefresh, LoadCallback loadCallback, NgnContact contact) {
        AsyncTaskHelper.executeParallel(new LoadTask(this, filter, incrementalRefresh, loadCallback, contact), new Void[0]);
    }

    /**
     * Drops all state and the shared instance, so the next getInstance builds a new loader; a
     * sortPresence call on this one then returns at once.
     */
    public void reset() {
        AppLog.log("LOADER @reset");
        synchronized (this) {
            this.groups = null;
            this.contactGroups = null;
            this.loaded = false;
            this.currentContacts = null;
            this.subgroupContacts = null;
            this.contactsByUserId = null;
            this.groupsById = null;
            instance = null;
        }
    }

    /**
     * Queues a SortTask through AsyncTaskHelper.executeSerial; the callback runs after the sort.
     */
    public synchronized void sortPresenceAsync(NgnContact contact, LoadCallback loadCallback) {
        AsyncTaskHelper.executeSerial(new SortTask(this, contact, loadCallback), new Void[0]);
    }
}
