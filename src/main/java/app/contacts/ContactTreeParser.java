/*
 * Turns a JSON group directory into a tree of NgnContact group entries, read breadth first through
 * a queue instead of by recursion. parseGroups stops early when the response is marked up to date;
 * otherwise it records hash and my_group, registers the top-level groups (under a synthetic root
 * "0" when there are several) and queues each with its JSON. Draining the queue calls
 * addSubGroups, which registers a group's sub_group entries and queues them in turn. For the group
 * matching myGroupId it also adds a local-user entry to roots. Users are not read here, so child
 * lists hold only groups, and each list is finally sorted by PriorityComparator.
 */
package app.contacts;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.StringUtil;

import app.engine.SessionManager;

public class ContactTreeParser {

    // groups whose sub groups are still to be read, handled breadth first
    private LinkedList pending;

    /**
     * Group id to its direct subgroups in insertion order; key "0" exists only when the synthetic
     * root was made.
     */
    public Map childrenByGroup;

    /**
     * Group contacts by id, the synthetic root included.
     */
    public Map contactsById;

    /**
     * Receives one local-user contact for each processed group whose id equals myGroupId; empty
     * when none matches.
     */
    public List roots;

    public String myGroupId = "";

    /**
     * Read through isUpToDate(); true until a response with a group array is parsed.
     */
    private boolean upToDate = true;

    public String hash;

    /**
     * The session phone number with a leading "0" added when missing, used as the id of the roots
     * entry.
     */
    public String localPhone;

    /**
     * Sorts by descending priority (5 before 2), then by display name ignoring case, with names
     * for which startsWithChinese is true replaced by their toPinyinPlain form. There is no
     * group-before-user tier here.
     */
    private class PriorityComparator
            implements Comparator {
        private int compareInts(int i, int j) {
            if (i < j)
                return -1;
            return i != j ? 1 : 0;
        }

        public int compareContacts(NgnContact contact1, NgnContact contact2) {
            int i = compareInts(contact2.getPriority(), contact1.getPriority());
            if (i == 0) {
                String s1 = contact1.getDisplayName();
                String s2 = contact2.getDisplayName();
                return (StringUtil.startsWithChinese(s1) ? StringUtil.toPinyinPlain(s1) : s1)
                        .compareToIgnoreCase(StringUtil.startsWithChinese(s2) ? StringUtil.toPinyinPlain(s2) : s2);
            }
            return i;
        }

        @Override
        public int compare(Object arg1, Object arg2) {
            return compareContacts((NgnContact) arg1, (NgnContact) arg2);
        }

        private PriorityComparator() {
            super();
        }
    }

    /**
     * Queue item pairing an already registered group contact with the JSON object whose sub_group
     * array still has to be read.
     */
    private class PendingGroup {
        public NgnContact contact;

        public JSONObject object;

        PendingGroup(NgnContact contact, JSONObject object) {
            this.contact = contact;
            this.object = object;
        }
    }

    public ContactTreeParser() {
        pending = new LinkedList<>();
        childrenByGroup = new LinkedHashMap<>();
        contactsById = new LinkedHashMap<>();
        roots = new ArrayList<>();
        localPhone = SessionManager.getInstance().getPhoneNumber();
        if (!localPhone.startsWith("0"))
            localPhone = (new StringBuilder("0")).append(localPhone).toString();
    }

    /**
     * Handles one dequeued group: it may add the roots entry, then registers every readable
     * sub_group entry under parentContact and queues it. Deeper levels are therefore read only
     * after all groups of the current level. The parent's list in childrenByGroup must already
     * exist.
     */
    private void addSubGroups(NgnContact parentContact, JSONObject jsonobj) {
        JSONArray jsonarray;

        // An exact match: the group whose id equals myGroupId gets a root entry for the local
        // user under it.
        if (myGroupId.equals(parentContact.getUserId())) {
            // Example: with parent path "Company" and display name "Sales", this entry's group
            // name becomes "Company > Sales".
            NgnContact myGroup = new NgnContact(localPhone, localPhone);
            myGroup.setType(NgnContact.Type.Cug);
            myGroup.setGroupName((TextUtils.isEmpty(parentContact.getGroupName()) ? "" : (new StringBuilder()).append(parentContact.getGroupName()).append(" > ").toString()) + parentContact.getDisplayName());
            myGroup.setGroupId(parentContact.getUserId());
            roots.add(myGroup);
        }

        // Checked after the myGroupId match, so a leaf group without subgroups can still get the
        // roots entry.
        if (!jsonobj.has("sub_group"))
            return;
        try {
            jsonarray = jsonobj.getJSONArray("sub_group");
        } catch (JSONException e) {
            // When sub_group isn't an array, this group's subgroups are skipped while the rest of
            // the queue still runs.
            e.printStackTrace();
            return;
        }

        int size = jsonarray.length();

        for (int i = 0; i < size; i++) {
            JSONObject group;
            String groupName;
            String groupId;
            int priority;
            int groupUserCount;
            int subgroupUserCount;
            NgnContact subContact;
            // All reads come before any registration, so a sub group missing group_name, group_id
            // or priority is skipped whole while its siblings still load.
            try {
                group = jsonarray.getJSONObject(i);
                groupName = group.getString("group_name");
                groupId = group.getString("group_id");
                priority = group.getInt("priority");
                groupUserCount = group.has("group_user_count") ? group.getInt("group_user_count") : 0;
                subgroupUserCount = group.has("subgroup_user_count") ? group.getInt("subgroup_user_count") : 0;
                subContact = new NgnContact(groupId, groupId, groupName);
                subContact.setTreeElement(1);
                subContact.setType(NgnContact.Type.Cug);
                subContact.setPriority(priority);
                subContact.setGroupUserCount(groupUserCount);
                subContact.setSubgroupUserCount(subgroupUserCount);
                subContact.setGroupId(parentContact.getUserId());
                subContact.setGroupName((TextUtils.isEmpty(parentContact.getGroupName()) ? "" : (new StringBuilder()).append(parentContact.getGroupName()).append(" > ").toString()) + parentContact.getDisplayName());
                ((List) childrenByGroup.get(parentContact.getUserId())).add(subContact);
                contactsById.put(subContact.getUserId(), subContact);
                // Created before queueing so that, when this group is dequeued, its own subgroups
                // have a list to join; a repeated id replaces the earlier list with a new empty
                // one.
                childrenByGroup.put(subContact.getUserId(), new ArrayList<>());
                // Added at the tail and taken from the head by poll(), which gives first-in
                // first-out, level-by-level order and a call depth that doesn't grow with tree
                // depth.
                pending.add(new PendingGroup(subContact, group));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isUpToDate() {
        return upToDate;
    }

    /**
     * Without a group key nothing changes, not even upToDate.
     */
    public void parseGroups(JSONObject jsonobj) {

        if (!jsonobj.has("group"))
            return;
        try {

            // An absent uptodate counts as 0.
            boolean flag = (jsonobj.has("uptodate") ? jsonobj.getInt("uptodate") : 0) == 1;

            upToDate = flag;
            // Returns from the whole method, so neither the queue drain nor the sort runs.
            if (flag) {
                AppLog.log("3100 stop now due to up-to-date = TRUE");
                return;
            } else {
                hash = jsonobj.has("hash") ? jsonobj.getString("hash") : "";
                AppLog.log((new StringBuilder()).append("3100 CONTINUE with new hash = ").append(hash).toString());
                if (jsonobj.has("my_group"))
                    myGroupId = jsonobj.getString("my_group");
                JSONArray jsonarray = jsonobj.getJSONArray("group");
                int size = jsonarray.length();

                NgnContact root;
                // A root with id "0" is made only for two or more top-level groups. With one
                // group, that group is the top (tree element 2), and its group id "0" has no map
                // entry.
                if (size > 1) {
                    root = new NgnContact("0", "");
                    root.setGroupName(ContactApi.getCompanyName());
                    root.setTreeElement(2);
                    root.setType(NgnContact.Type.Cug);
                    contactsById.put("0", root);
                    childrenByGroup.put("0", new ArrayList());
                } else {
                    root = null;
                }

                int totalUserCount = 0;

                for (int i = 0; i < size; i++) {
                    JSONObject group_i;
                    String groupName;
                    String groupId;
                    int priority;
                    int groupUserCount;
                    int subgroupUserCount;
                    NgnContact group;
                    try {
                        group_i = jsonarray.getJSONObject(i);
                        groupName = group_i.getString("group_name");
                        groupId = group_i.getString("group_id");
                        priority = group_i.getInt("priority");
                        groupUserCount = group_i.has("group_user_count") ? group_i.getInt("group_user_count") : 0;
                        subgroupUserCount = group_i.has("subgroup_user_count") ? group_i.getInt("subgroup_user_count") : 0;
                        // Only top-level counts are summed: groups with 5+10 and 3+0 give the root
                        // 18.
                        totalUserCount += groupUserCount + subgroupUserCount;
                        group = new NgnContact(groupId, groupId, groupName);
                        group.setType(NgnContact.Type.Cug);
                        group.setPriority(priority);
                        group.setGroupUserCount(groupUserCount);
                        group.setSubgroupUserCount(subgroupUserCount);
                        if (root != null) {
                            group.setTreeElement(1);
                            group.setGroupId(root.getUserId());
                            group.setGroupName(root.getDisplayName());
                            ((List) childrenByGroup.get(root.getUserId())).add(group);
                        } else {
                            group.setTreeElement(2);
                            group.setGroupId("0");
                        }
                        contactsById.put(group.getUserId(), group);
                        childrenByGroup.put(group.getUserId(), new ArrayList());
                        // Top-level groups are queued, but the root "0" never is, so it can't
                        // match myGroupId or gain a roots entry.
                        pending.add(new PendingGroup(group, group_i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } // try
                } // for

                if (root != null)
                    root.setSubgroupUserCount(totalUserCount);

            } // else
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Drains the queue even after a caught exception, so groups queued before a failure still
        // get their subgroups.
        if (!pending.isEmpty())
            while (!pending.isEmpty()) {
                PendingGroup pendingGroup = (PendingGroup) pending.poll();
                addSubGroups(pendingGroup.contact, pendingGroup.object);
            }

        // Only lists of two or more entries are sorted, and roots is not sorted at all. Each list
        // is locked during its sort.
        for (Object a_childrenByGroup : childrenByGroup.values()) {
            List group = (List) a_childrenByGroup;
            if (group.size() > 1)
                synchronized (group) {
                    Collections.sort(group, new PriorityComparator());
                }
        }
    }
}
