/*
 * Turns a JSON group directory into a tree of NgnContact groups and users, which callers read from
 * the public fields after parse(). parse builds a JSONObject and hands it to parseGroups.
 * parseGroups stops early when the server marks the data up to date; otherwise it records hash and
 * my_group, creates the top-level groups and walks each one depth first through addSubGroups,
 * which calls addUsers for the users at each level. Every group gets an entry in contactsById and
 * an empty list in childrenByGroup before its children are read, and those lists receive both
 * subgroups and users. Finally each list with two or more entries is sorted with
 * ContactComparator.
 */
package app.contacts;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.StringUtil;

import app.engine.SessionManager;

public class ContactTreeLoader {

    /**
     * Group id to the list of that group's direct children, subgroups and users alike, in
     * insertion order; holds key "0" only when a synthetic root was made.
     */
    public Map childrenByGroup;

    /**
     * Group contacts by id, including the synthetic root; users are never put here, only into
     * child lists.
     */
    public Map contactsById;

    /**
     * Users whose id occurs as a substring of localPhone, collected across all groups while they
     * are parsed.
     */
    public List usersInMyGroup;

    /**
     * Set from the response's my_group value; stays "" when the key is absent.
     */
    public String myGroupId;

    /**
     * True until a response carrying a group array is parsed; it then reflects whether that
     * response's uptodate field equals 1, with an absent field counting as 0.
     */
    public boolean upToDate;

    /**
     * Null until a response not marked up to date arrives; "" when that response has no hash.
     */
    public String hash;

    /**
     * The session phone number forced to start with "0", e.g. "123" becomes "0123", so it can be
     * matched against user ids.
     */
    private String localPhone;

    private String baseHost;

    /**
     * Orders siblings by descending priority, then entries whose isGroup() is true ahead of the
     * rest, then by display name ignoring case.
     */
    private class ContactComparator
            implements Comparator {
        /**
         * Returns -1 when only the first argument is false and 1 when only the second is;
         * compareContacts passes (second contact, first contact), so group entries sort first.
         */
        private int compareBooleans(boolean flag, boolean flag1) {
            return flag != flag1 ? (!flag ? -1 : 1) : 0;
        }

        private int compareInts(int i, int j) {
            if (i < j)
                return -1;
            return i != j ? 1 : 0;
        }

        public int compareContacts(NgnContact contact1, NgnContact contact2) {
            int i;
            int j;
            // Arguments are swapped to get descending order: priority 5 sorts before priority 2.
            i = compareInts(contact2.getPriority(), contact1.getPriority());
            if (i != 0)
                return i;
            j = compareBooleans(contact2.isGroup(), contact1.isGroup());
            if (j != 0)
                return j;
            String s1 = contact1.getDisplayName();
            String s2 = contact2.getDisplayName();
            // Names for which startsWithChinese is true are compared by their toPinyinPlain form,
            // so they sort among Latin names rather than by raw character codes.
            if (StringUtil.startsWithChinese(s1))
                s1 = StringUtil.toPinyinPlain(s1);
            if (StringUtil.startsWithChinese(s2))
                s2 = StringUtil.toPinyinPlain(s2);
            return s1.compareToIgnoreCase(s2);
        }

        @Override
        public int compare(Object arg1, Object arg2) {
            return compareContacts((NgnContact) arg1, (NgnContact) arg2);
        }

        private ContactComparator() {
            super();
        }
    }

    public ContactTreeLoader() {
        childrenByGroup = new LinkedHashMap<>();
        contactsById = new LinkedHashMap<>();
        usersInMyGroup = new ArrayList<>();
        myGroupId = "";
        upToDate = true;
        localPhone = "";
        // The "0" prefix is added only when missing; an empty number becomes "0".
        localPhone = SessionManager.getInstance().getPhoneNumber();
        if (!localPhone.startsWith("0"))
            localPhone = (new StringBuilder("0")).append(localPhone).toString();
        // Passed to each parsed user so contact parsing has the server for the avatar paths.
        baseHost = SessionManager.getServerUrl();
    }

    /**
     * Reads group_users.users under one group, parses each entry into a user contact appended to
     * list (the group's child list), and tags it with the group's id and path; entries that parse
     * to null are skipped. One try wraps the whole loop, so an exception stops the remaining users
     * of this group while those already added stay.
     */
    private void addUsers(JSONObject jsonobj, NgnContact group, List list) {

        if (!jsonobj.has("group_users"))
            return;
        try {
            JSONArray jsonarray = jsonobj.getJSONObject("group_users").getJSONArray("users");
            int size = jsonarray.length();
            for (int i = 0; i < size; i++) {
                NgnContact user = ContactApi.parseContactWithBase(jsonarray.getJSONObject(i), baseHost);
                if (user == null)
                    continue;
                user.setType(NgnContact.Type.Cug);
                // Path is the parent's own path plus its display name: a group with path "Company"
                // and name "Sales" yields "Company > Sales"; with an empty path, just "Sales".
                user.setGroupName((TextUtils.isEmpty(group.getGroupName()) ? "" : (new StringBuilder()).append(group.getGroupName()).append(" > ").toString()) + group.getDisplayName());
                user.setGroupId(group.getUserId());
                list.add(user);
                // A substring test, not equality: user id "123" matches localPhone "0123".
                if (localPhone.contains(user.getUserId()))
                    usersInMyGroup.add(user);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth first: each sub_group entry becomes a group contact registered under parentGroup and
     * is recursed into before the next sibling, and the parent's own users are added after all its
     * subgroups. Without sub_group only the users are read. The parent must already have a list in
     * childrenByGroup.
     */
    private void addSubGroups(JSONObject jsonobj, NgnContact parentGroup) {
        if (!jsonobj.has("sub_group")) {
            addUsers(jsonobj, parentGroup, (List) childrenByGroup.get(parentGroup.getUserId()));
            return;

        }
        try {

            JSONArray jsonarray = jsonobj.getJSONArray("sub_group");
            int size = jsonarray.length();
            for (int i = 0; i < size; i++) {
                JSONObject group;
                String groupName;
                String groupId;
                int priority;
                int groupUserCount;
                int subgroupUserCount;
                NgnContact subContact;
                // The try is per subgroup, and every field read comes before any registration, so
                // a subgroup missing group_name, group_id or priority is skipped whole while its
                // siblings still load.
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
                    subContact.setGroupId(parentGroup.getUserId());
                    subContact.setGroupName((TextUtils.isEmpty(parentGroup.getGroupName()) ? "" : (new StringBuilder()).append(parentGroup.getGroupName()).append(" > ").toString()) + parentGroup.getDisplayName());
                    ((List) childrenByGroup.get(parentGroup.getUserId())).add(subContact);
                    contactsById.put(subContact.getUserId(), subContact);
                    // Must precede the recursive call, which looks this list up to add children; a
                    // group id seen twice gets a fresh empty list here, replacing the earlier one.
                    childrenByGroup.put(subContact.getUserId(), new ArrayList());
                    addSubGroups(group, subContact);
                } catch (JSONException e) {
                    e.printStackTrace();
                } // try
            } // for

            addUsers(jsonobj, parentGroup, (List) childrenByGroup.get(parentGroup.getUserId()));

        } catch (JSONException e) {
            // Reached when sub_group isn't an array; the parent's users are then not read either.
            e.printStackTrace();
        }

    }

    private void parseGroups(JSONObject jsonobj) {

        if (!jsonobj.has("group"))
            return;

        try {
            // An absent uptodate counts as 0, meaning not up to date.
            boolean _upToDate = (jsonobj.has("uptodate") ? jsonobj.getInt("uptodate") : 0) == 1;

            upToDate = _upToDate;

            // This return leaves the method before the sort loop, so the maps keep whatever
            // earlier parses put in them.
            if (_upToDate) {
                AppLog.log("3500 DONE due to up-to-date = TRUE");
                return;
            }
            hash = jsonobj.has("hash") ? jsonobj.getString("hash") : "";
            AppLog.log((new StringBuilder()).append("3500 CONTINUE with new hash = ").append(hash).toString());
            if (jsonobj.has("my_group"))
                myGroupId = jsonobj.getString("my_group");
            JSONArray jsonarray = jsonobj.getJSONArray("group");
            int size = jsonarray.length();
            NgnContact root;
            // A synthetic root with id "0", named from ContactApi.getCompanyName(), is made only
            // for two or more top-level groups. With a single group, that group is itself the top
            // (tree element 2), and its group id "0" has no entry in either map.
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
                JSONObject group;
                String groupName;
                String groupId;
                int priority;
                int groupUserCount;
                int subgroupUserCount;
                NgnContact subContact;
                try {
                    group = jsonarray.getJSONObject(i);
                    groupName = group.getString("group_name");
                    groupId = group.getString("group_id");
                    priority = group.getInt("priority");
                    groupUserCount = group.has("group_user_count") ? group.getInt("group_user_count") : 0;
                    subgroupUserCount = group.has("subgroup_user_count") ? group.getInt("subgroup_user_count") : 0;
                    // Sums both counts of the top-level groups only: groups with 5+10 and 3+0 give
                    // the root a total of 18.
                    totalUserCount += groupUserCount + subgroupUserCount;
                    subContact = new NgnContact(groupId, groupId, groupName);
                    subContact.setType(NgnContact.Type.Cug);
                    subContact.setPriority(priority);
                    subContact.setGroupUserCount(groupUserCount);
                    subContact.setSubgroupUserCount(subgroupUserCount);
                    if (root != null) {
                        subContact.setTreeElement(1);
                        subContact.setGroupId(root.getUserId());
                        subContact.setGroupName(root.getDisplayName());
                        ((List) childrenByGroup.get(root.getUserId())).add(subContact);
                    } else {
                        subContact.setTreeElement(2);
                        subContact.setGroupId("0");
                    }
                    contactsById.put(subContact.getUserId(), subContact);
                    childrenByGroup.put(subContact.getUserId(), new ArrayList());
                    addSubGroups(group, subContact);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (root != null) {
                root.setSubgroupUserCount(totalUserCount);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even after a caught exception, sorting whatever was built. Lists with fewer than
        // two entries are left as they are. Each list is locked while sorted, so code
        // synchronizing on the same list never sees it half sorted.
        for (Object a_childrenByGroup : childrenByGroup.values()) {
            List group = (List) a_childrenByGroup;
            if (group.size() > 1)
                synchronized (group) {
                    Collections.sort(group, new ContactComparator());
                }
        }

    }

    /**
     * Returns false when content isn't a valid JSON object or an exception escapes parseGroups.
     * Malformed group data is logged inside parseGroups and still yields true, as does an
     * up-to-date response.
     */
    public boolean parse(String content) {
        try {
            parseGroups(new JSONObject(content));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
