/*
 * Holds the app's contact collections and keeps them in step with the device, the local
 * ChatDatabase and the server. Device phone rows go into a flat list and into one bucket per sort
 * letter, and background tasks look up a user id for each number, 50 numbers per server call. load
 * fills the personal, H323 and Cug group collections from stored rows. When SIP is registered it
 * then starts a download thread that replaces them with server data and writes them back. start
 * registers a phone-change observer on its own looper thread, and stop undoes it and clears most
 * state. Lookups by id go through the contactsByKey index and fall back to a new, unstored
 * contact.
 */
package org.norlevan.ngn.services.impl;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnPhoneNumber;
import org.norlevan.ngn.model.UserProfile;
import org.norlevan.ngn.sip.NgnPresenceStatus;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.ContactListener;
import org.norlevan.ngn.utils.HttpUtil;
import org.norlevan.ngn.utils.NameFormatter;
import org.norlevan.ngn.utils.ObservableContactList;
import org.norlevan.ngn.utils.StringUtil;
import org.norlevan.ngn.utils.NgnStringUtils;

import app.contacts.ContactApi;
import app.contacts.ContactTreeLoader;
import app.contacts.ContactTreeParser;
import core.FeatureFlags;
import app.engine.SessionManager;
import app.db.ChatDatabase;
import w6.AccountRepository;
import service.ContactDirectory;
import w6.ContactServiceApi;

/**
 * Serves two interfaces at once, so many public members near the end only forward to another
 * member under a second name.
 */
public class ContactService implements ContactServiceApi, ContactDirectory {
    /**
     * Raw list of the current user's own Cug contacts. load sets it from stored rows, and the
     * download thread replaces it with roots or usersInMyGroup. It stays null until load runs for
     * a real account.
     */
    private List myContacts;

    /**
     * Handles one changed device contact: it gets a user id for it when it is new or its number
     * changed, then files it into phoneContacts and its bucket.
     */
    private class ContactUserIdTask extends AsyncTask<String, Void, Integer> {
        private NgnContact contact;
        /**
         * True when the device now has more phone rows than are held, as reloadPhoneContacts
         * passes newSize > localSize. It skips both the match check and the removal of an older
         * entry.
         */
        private boolean forceAdd;

        public ContactUserIdTask(NgnContact contact, boolean forceAdd) {
            this.contact = contact;
            this.forceAdd = forceAdd;
        }

        protected Integer doInBackground(String... params) {
            // isNewContact is true when forceAdd is set or matchPhoneContact finds no bucket entry
            // with the same phone id and number. On a match, matchPhoneContact has already copied
            // the held user id into contact, so no server call is made.
            boolean isNewContact = !forceAdd && matchPhoneContact(contact) ? false : true;
            JSONArray users = null;
            if(isNewContact)
                users = fetchUserIdsByPhone(contact.getPrimaryNumber());
            // users stays null when no lookup ran or the request failed, and the contact keeps
            // whatever user id it already had.
            if (users != null) {
                try {
                    // Only one number was sent, so only the first entry is read. An empty array
                    // makes getJSONObject throw, and the task then returns 0 without filing the
                    // contact.
                    JSONObject userObj = users.getJSONObject(0);
                    // A missing or zero "uid" means the number has no account, so the user id is
                    // set to an empty string rather than left at its old value. Otherwise it is the
                    // chat id, with the leading 0, as PhoneUserIdTask stores it.
                    String userId = userObj.has("uid") && userObj.getInt("uid") != 0 ? "0" + userObj.getInt("uid") : "";
                    contact.setUserId(userId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return 0;
                }
            }

            // Without forceAdd the contact is filed only if removePhoneContact dropped an entry
            // with the same phone id, so an edit replaces the old object. An id that is not held
            // adds nothing.
            if(forceAdd || removePhoneContact(contact.getPhoneId())) {
                phoneContacts.add(contact);
                // The contact joins a bucket only when its sort index is one of the buckets made in
                // rebuildPhoneContactMap.
                List<NgnContact> bucket = phoneContactMap.get(contact.getSortIndex());
                if (bucket != null)
                    bucket.add(contact);
            }
            // The result is not used: onPostExecute only calls super.
            return 1;
        }


        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Resolves user ids for every phone contact page by page, from the given page onward, on the
     * AsyncTask background thread.
     */
    private class PhoneUserIdTask extends AsyncTask<String, Void, Integer> {
        private int page;

        public PhoneUserIdTask(int page) {
            this.page = page;
        }

        protected Integer doInBackground(String... params) {
            // The last page is included. For example, 120 contacts give 120 / 50 = 2, so pages 0,
            // 1 and 2 are fetched.
            int lastPage = phoneContacts.size() / PAGE_SIZE;
            do {
                JSONArray users = fetchUserIdsByPhone(buildPhoneNumberPage(page));
                // A failed request ends the whole task. Ids set on earlier pages stay, and later
                // pages are not fetched.
                if(users == null)
                    return 0;
                int userIndx = 0;
                // fetch counts every contact on the page, those without a number too, so one page
                // spans exactly 50 contacts, as in buildPhoneNumberPage.
                int fetch = PAGE_SIZE;
                // Both this loop and buildPhoneNumberPage walk phoneContactMap in the same order.
                // The contact at position offset + n therefore matches entry n of the server's
                // "phone" array, less the contacts before it that had no primary number to send.
                int offset = page * PAGE_SIZE;
                int unsent = 0;
                for (Map.Entry<String, List<NgnContact>> entry : phoneContactMap.entrySet()) {
                    for (NgnContact c : entry.getValue()) {
                        if (userIndx < offset) {
                            userIndx++;
                            continue;
                        }
                        // This break leaves only the current bucket. Each later bucket then breaks
                        // on its first contact that is past the offset.
                        if (fetch <= 0)
                            break;
                        if (c.getPrimaryNumber() == null) {
                            unsent++;
                            userIndx++;
                            fetch--;
                            continue;
                        }
                        try {
                            // Position in the response is the contact's index minus the page
                            // offset and the unsent ones. Page 1 starts at contact 50, which
                            // reads array entry 0.
                            int at = userIndx - offset - unsent;
                            // The uid is the server's number; the contact's id is the chat id, with
                            // the leading 0, as the personal contacts hold it.
                            if(users.getJSONObject(at).has("uid") && users.getJSONObject(at).getInt("uid") != 0)
                                c.setUserId("0" + users.getJSONObject(at).getInt("uid"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return 0;
                        }
                        userIndx++;
                        fetch--;
                    }
                }
            } while(++page <= lastPage);
            return 1;
        }


        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Set to true when load starts and again by the download thread, and set back to false when
     * that thread ends or returns early.
     */
    protected boolean loading;
    /**
     * Looper of the observer thread that start creates. While it or phoneObserver is non-null,
     * start returns at once. stop quits it.
     */
    protected Looper looper;
    protected ContentObserver phoneObserver;
    /**
     * Posts always use this one Runnable instance, which is what lets removeCallbacks in onChange
     * cancel a pending reload.
     */
    private Runnable phoneChangeTask = new Runnable() {
        public void run() {
            reloadPhoneContacts();
        }
    };
    /**
     * Created on the first onChange, which runs on the observer thread, so the Handler is bound to
     * that looper and reloads run there.
     */
    private Handler handler;
    private ChatDatabase contactDb;
    private final int PAGE_SIZE = 50;
    /**
     * The thread made by the last load call. stop interrupts it when it is still alive.
     */
    private Thread downloadThread;
    private static final String TAG = "org.norlevan.ngn.services.impl.b";
    /**
     * Device phone contacts in cursor order, most recently updated first. The buckets in
     * phoneContactMap hold these same objects.
     */
    protected ObservableContactList phoneContacts;
    /**
     * Personal contacts: stored Norlevan rows, or the remote list on non-default builds.
     */
    protected ObservableContactList personalContacts;
    /**
     * Contacts resolved while merging, contacts added through addPendingContact, and personal
     * contacts moved here on delete.
     */
    protected ObservableContactList pendingContacts;
    private ObservableContactList h323Contacts;
    /**
     * Group user id to member list. cugContactMap maps group id to the group's own contact. Both
     * are replaced together under the cugGroupMap lock.
     */
    private ConcurrentHashMap<String, List<NgnContact>> cugGroupMap;
    private ConcurrentHashMap<String, NgnContact> cugContactMap;
    /**
     * One bucket per letter of sortLetters, keyed by a one-character string. ConcurrentHashMap
     * keeps no order, so iteration is not alphabetical.
     */
    private Map<String, List<NgnContact>> phoneContactMap;

    /**
     * Read-only views for the getters. Collections.unmodifiableMap wraps rather than copies, so
     * the views show later changes to the backing maps.
     */
    private Map<String, List<NgnContact>> cugGroupsView;
    private Map<String, NgnContact> cugContactsView;
    private Map<String, List<NgnContact>> phoneContactsView;

    /**
     * Index by contact key used by every id lookup. It is fed from the personal, pending, H323 and
     * Cug collections. Misses create contacts that are not added here.
     */
    private Map<String, NgnContact> contactsByKey;
    /**
     * Checked by the download threads before they apply server results. stop sets it, and start
     * and load clear it.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * The 27 bucket keys. A contact whose sort index is not one of them sits only in phoneContacts
     * and belongs to no bucket.
     */
    private String sortLetters = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public ContactService() {
        phoneContacts = new ObservableContactList(false);
        personalContacts = new ObservableContactList(true);
        pendingContacts = new ObservableContactList(false);
        h323Contacts = new ObservableContactList(true);
        cugGroupMap = new ConcurrentHashMap<String, List<NgnContact>>();
        cugContactMap = new ConcurrentHashMap<String, NgnContact>();
        phoneContactMap = new ConcurrentHashMap<String, List<NgnContact>>();

        cugGroupsView = Collections.unmodifiableMap(cugGroupMap);
        cugContactsView = Collections.unmodifiableMap(cugContactMap);
        phoneContactsView = Collections.unmodifiableMap(phoneContactMap);

        contactsByKey = new ConcurrentHashMap<String, NgnContact>();
    }

    /**
     * Posts the signed-in user's id and stored secret with one number or a comma-separated list.
     * It returns the reply's phone array only when code is 1. An empty body, any other code or any
     * exception gives null.
     */
    private JSONArray fetchUserIdsByPhone(String phone) {
        SessionManager instance = SessionManager.getInstance();
        String userId = instance.getUserId();
        String userSecret = instance.getPreferences().getString("IDENTITY_PASSWORD", "");
        // The stored secret goes through StringUtil.decode unless StringUtil.isDecoded accepts it
        // as it is.
        if (!StringUtil.isDecoded(userSecret))
            userSecret = StringUtil.decode(userSecret);

        HttpUtil.PostBuilder builder = new HttpUtil.PostBuilder();
        builder.put("x", "3400").put("user_id", userId).put("user_secret", userSecret).put("phone", phone);
        try {
            String response = HttpUtil.execute(builder);
            if (!TextUtils.isEmpty(response)) {
                JSONObject json = new JSONObject(response);
                if (json.has("code") && json.getInt("code") == 1
                        && json.has("phone")) {
                    return json.getJSONArray("phone");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This removes the first phone contact with the given id from the flat list and from its sort
     * bucket. It returns true when the bucket removal happens or the contact has no bucket, and
     * false when the id is not present.
     */
    private boolean removePhoneContact(long contactId) {
        List<NgnContact> contacts = phoneContacts.getList();
        for(int i = 0; i < contacts.size(); i++) {
            if(contacts.get(i).getPhoneId() == contactId) {
                // The contact is removed by index from the observable list, and its own sort index
                // picks the bucket to clean.
                NgnContact c = (NgnContact) phoneContacts.removeAt(i);
                if(c != null) {
                    List<NgnContact> list = phoneContactMap.get(c.getSortIndex());
                    if (list == null)
                        return true;
                    for(int j = 0; j < list.size(); j++) {
                        if(list.get(j).getPhoneId() == c.getPhoneId())
                            return list.remove(j) != null;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compares the given contacts with the Norlevan rows already stored. Each key not yet stored
     * is resolved and queued in pendingContacts, and the pending list is then written to the
     * database.
     */
    private void mergeContactsToDb(List<NgnContact> mentionedContacts) {
        if(contactDb == null)
            contactDb = ChatDatabase.getInstance();
        // needToDelete starts as every stored row, and each row matched by a key below is taken
        // out of it.
        Cursor contactCursor = contactDb.queryNorlevanContacts();
        List<NgnContact> needToDelete = new ArrayList<NgnContact>();
        if(contactCursor != null) {
            while (contactCursor.moveToNext()) {
                needToDelete.add(contactDb.cursorToContact(contactCursor));
            }
            contactCursor.close();
        }

        // Keyed by contact key, so duplicates collapse and the last one given wins.
        Map<String, NgnContact> mentionedContactMap = new HashMap<String, NgnContact>();
        for(NgnContact c : mentionedContacts)
            mentionedContactMap.put(c.getKey(), c);

        for(String key : mentionedContactMap.keySet()) {
            // Empty keys are skipped here, so getContact's empty-id check cannot throw further
            // down.
            if (TextUtils.isEmpty(key))
                continue;
            boolean found = false;
            for (NgnContact c : needToDelete) {
                if (key.equals(c.getKey())) {
                    // The list is changed during iteration, but the break right after means the
                    // iterator never advances again, so no ConcurrentModificationException is
                    // raised.
                    needToDelete.remove(c);
                    found = true;
                    break;
                }
            }
            if (found)
                continue;

            // not stored yet: resolve it locally or from the server
            pendingContacts.setAutoNotify(false);
            NgnContact contact = getContact(key);
            if (contact == null)
                contact = fetchContactFromServer(key);
            if (contact != null) {
                pendingContacts.add(contact);
                contactsByKey.put(contact.getKey(), contact);
            }
        }

        // Writes all of pendingContacts, not only the contacts queued in this pass.
        if(pendingContacts.size() > 0) {
            contactDb.insertContacts(pendingContacts.getList());
        }
    }

    /**
     * Swaps the list contents under its lock with notification off, so observers see one change.
     * Keys of the new contacts are indexed, and keys of the old ones are not removed.
     */
    private void replacePersonalContacts(List<NgnContact> mentionedContacts, boolean changed) {
        synchronized (personalContacts.getList()) {
            personalContacts.setAutoNotify(false);
            personalContacts.clear();
            personalContacts.addAll(mentionedContacts);
            for(NgnContact c : mentionedContacts) {
                contactsByKey.put(c.getKey(), c);
            }
        }
        // When changed is false, auto-notify is left off after the method returns.
        if (changed) {
            personalContacts.setAutoNotify(true);
            personalContacts.setChangedAndNotifyObservers(Boolean.TRUE);
        }
    }

    /**
     * Replaces the flat list, recreates all 27 empty buckets, then files each contact by sort
     * index. Between the clear and the refill, readers of the map see it empty.
     */
    private void rebuildPhoneContactMap(List<NgnContact> contactList) {
        phoneContacts.clear();
        phoneContacts.addAll(contactList);
        phoneContactMap.clear();

        for (int i = 0; i < sortLetters.length(); i++) {
            phoneContactMap.put("" + sortLetters.charAt(i), new ArrayList<NgnContact>());
        }
        synchronized (phoneContacts) {
            for (NgnContact contact : (List<NgnContact>) phoneContacts.getList()) {
                if (phoneContactMap.containsKey(contact.getSortIndex())) {
                    List<NgnContact> list = phoneContactMap.get(contact.getSortIndex());
                    list.add(contact);
                }
            }
        }
    }

    /**
     * Runs on the observer thread 500 ms after the last phone change and compares the device row
     * count with the held count. Fewer rows triggers a full reload and an id lookup from page 0.
     * Otherwise, once buckets exist, only the first row, the most recently updated under the DESC
     * sort, is treated as the change. Example: held 10 and device 11 gives forceAdd true and an
     * add. Held 10 and device 10 gives an edit that replaces the old entry.
     */
    private boolean reloadPhoneContacts() {
        Cursor cc = queryPhoneCursor();
        int newSize = cc != null ? cc.getCount() : 0;
        int localSize = phoneContacts.size();
        if(newSize < localSize) {
            List<NgnContact> contactList = readContacts(cc);
            rebuildPhoneContactMap(contactList);
            new PhoneUserIdTask(0).execute();

        }
        else if(!phoneContactMap.isEmpty()){
            if(cc.moveToFirst()) {
                NgnContact contact = contactFromCursor(cc);

                new ContactUserIdTask(contact, newSize > localSize).execute();
            }
        }

        if(cc != null)
            cc.close();
        // The result is always false, and phoneChangeTask ignores it.
        return false;
    }

    /**
     * Adds to the personal list, indexes the contact and stores it. It returns true only when the
     * list accepted the contact and the insert returned a positive row id.
     */
    private boolean addPersonalContact(NgnContact contact) {
        if(contactDb == null)
            contactDb = ChatDatabase.getInstance();
        synchronized (personalContacts.getList()) {
            if (personalContacts.add(contact)) {
                contactsByKey.put(contact.getKey(), contact);
                return contactDb.insertContact(contact) > 0;
            }
        }
        return false;
    }

    /**
     * Looks in pendingContacts, not the personal list. It drops the first contact with that key
     * from the pending list, the stored Norlevan rows and the index. It always returns true.
     */
    private boolean removePersonalContact(String userId) {
        if(contactDb == null)
            contactDb = ChatDatabase.getInstance();
        List<NgnContact> contacts = pendingContacts.getList();
        if(contacts.size() > 0) {
            synchronized (contacts) {
                for (NgnContact c : contacts) {
                    if (c.getKey().equals(userId)) {
                        pendingContacts.remove(c);
                        contactDb.deleteNorlevanContacts(new String[]{c.getKey()});
                        contactsByKey.remove(c.getKey());
                        break;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A miss builds NgnContact(id, id) without storing it, so two misses for the same id give two
     * different objects.
     */
    private NgnContact getContactOrNew(String id) {
        NgnContact contact = contactsByKey.get(id);
        if (contact == null)
            contact = new NgnContact(id, id);
        return contact;
    }

    // comma-separated primary numbers of one page of phone contacts
    private String buildPhoneNumberPage(int page) {
        // Page 1 skips the first 50 contacts in bucket iteration order. A contact without a number
        // still uses one of the 50 slots, so a page with 3 such contacts sends 47 numbers.
        int skip = PAGE_SIZE * page;
        int fetch = PAGE_SIZE;
        int userIndx = 0;
        String condition = "";
        for (Map.Entry<String, List<NgnContact>> entry : phoneContactMap.entrySet()) {
            for (NgnContact contact : entry.getValue()) {
                if (userIndx < skip) {
                    userIndx++;
                    continue;
                }

                if (fetch > 0) {
                    if(contact.getPrimaryNumber() != null)
                        condition += "," + contact.getPrimaryNumber();
                    fetch--;
                }
            }
        }
        // Drops the leading comma. A page with no numbers returns the empty string.
        if(!condition.isEmpty())
            condition = condition.substring(1);
        return condition;
    }

    /**
     * Looks up the members first with the root's user id as the group key. If that fails, it scans
     * the group contacts for one with the same user id and uses that group's key. Each found list
     * is stored under the root's user id, and member groups are walked depth first, in the
     * LinkedHashMap's insertion order.
     */
    private void collectGroupMembers(NgnContact root, LinkedHashMap<String, List<NgnContact>> result) {
        List<NgnContact> members = cugGroupMap.get(root.getUserId());
        if(members == null) {
            Set<String> keys = cugGroupMap.keySet();
            synchronized (keys) {
                for(String grId : keys) {
                    NgnContact cc = cugContactMap.get(grId);
                    if(cc.getUserId().equals(root.getUserId())) {
                        members = cugGroupMap.get(grId);
                        break;
                    }
                }
            }
        }
        if(members != null) {
            result.put(root.getUserId(), members);
            for(NgnContact sub : members) {
                if(sub.isGroup())
                    collectGroupMembers(sub, result);
            }
        }
    }

    /**
     * Asks the server for one user and parses the reply with ContactApi.parseContact. An
     * IOException returns null at once, and a parse failure is logged and also gives null.
     */
    private NgnContact fetchContactFromServer(String userId) {
        ContentValues cv = new ContentValues();
        cv.put("x", "3070");
        cv.put("user_id", userId);
        String response = null;
        try {
            response = HttpUtil.request(cv);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        NgnContact contact = null;
        try {
            JSONObject response_obj = new JSONObject(response);
            contact = ContactApi.parseContact(response_obj);
        } catch (Exception e) {
            e.printStackTrace();
        }


        return contact;
    }

    /**
     * Builds one phone contact from the cursor's current row. A blank display name falls back to
     * the number.
     */
    private NgnContact contactFromCursor(Cursor cc) {
        // id
        int phoneId = cc.getInt(cc.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
        // name
        String name = cc.getString(cc.getColumnIndex(android.provider.ContactsContract.Contacts.DISPLAY_NAME));
        // phone
        String number = cc.getString(cc.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER));
        // email: a phone row holds none (its data2 is the phone type)
        String email = null;
        // photo
        String photo = cc.getString(cc.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
        // phone type
        int type = cc.getInt(cc.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Email.DATA2));
        // phone label
        String label = cc.getString(cc.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Email.DATA3));

        NgnContact contact = NgnContact.newPhoneContact(phoneId, TextUtils.isEmpty(name) ? number : name.trim(), photo);
        // The number is normalized first and then trimmed when it is added.
        number = NgnStringUtils.normalizeNumber(number);

        contact.addPhoneNumber(NgnPhoneNumber.fromAndroid2LocalType(type), number.trim(), label);
        contact.setRegisterEmail(email);
        contact.setPhoneId(phoneId);
        return contact;
    }

    /**
     * Reads every remaining row and closes the cursor. A null cursor gives an empty list.
     */
    private List<NgnContact> readContacts(Cursor cc) {
        List<NgnContact> contactList = new ArrayList<NgnContact>();
        if (cc != null) {
            while (cc.moveToNext()) {
                NgnContact contact = contactFromCursor(cc);

                contactList.add(contact);
            }
            cc.close();
        }
        return contactList;
    }

    /**
     * Finds the held contact with the same phone id in the bucket for this contact's sort index.
     * If the numbers match it copies the held user id, and otherwise it clears it. A missing
     * bucket or id returns false and leaves the contact untouched.
     */
    private boolean matchPhoneContact(NgnContact contact) {
        List<NgnContact> bucket = phoneContactMap.get(contact.getSortIndex());
        if (bucket == null)
            return false;
        for (NgnContact c : bucket) {
            if (c.getPhoneId() == contact.getPhoneId()) {
                boolean sameNumber = c.getPrimaryNumber().equals(contact.getPrimaryNumber());
                contact.setUserId(sameNumber ? c.getUserId() : "");
                return sameNumber;
            }
        }
        return false;
    }

    /**
     * False for the two ids "@" and "DEFAULT_PROFILE". load then skips all stored and remote
     * loading.
     */
    private boolean isRealAccount(String accountId) {
        return !accountId.equals("@") && !accountId.equals("DEFAULT_PROFILE");
    }

    @Override
    public boolean start() {
        // Returns early when an observer or looper already exists or phone sync is off, though
        // stopped is cleared either way.
        stopped.set(false);
        if(phoneObserver != null || looper != null)
            return true;
        if (!FeatureFlags.isPhoneContactSyncEnabled())
            return true;

        new Thread() {
            @Override
            public void run() {
                setName("Personal Contact Download Thread");

                // Looper.prepare must come before the Handler is made, because the Handler binds
                // to this thread's looper.
                Looper.prepare();
                looper = Looper.myLooper();

                Handler h = new Handler();
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        // The observer is built in a task posted to this thread, so its onChange
                        // callbacks arrive on this thread through h.
                        phoneObserver = new ContentObserver(h) {
                            @Override
                            public void onChange(boolean selfChange) {
                                super.onChange(selfChange);
                                AppLog.info("ON PHONE CHANGED > " + selfChange);
                                if (handler == null) {
                                    handler = new Handler();
                                } else {
                                    handler.removeCallbacks(phoneChangeTask);
                                }
                                // Each change cancels the pending reload and schedules a new one,
                                // so a burst of changes gives one reload 500 ms after the last.
                                handler.postDelayed(phoneChangeTask, 500); // delay to wait for multiple changes coming together
                            }
                        };

                        NgnApplication.getContext().getContentResolver().
                                registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, phoneObserver);
                    }
                });
                // Blocks until stop calls looper.quit.
                Looper.loop();
            }
        }.start();

        return true;
    }

    /**
     * Unregisters the observer, quits the looper, sets stopped so the download threads skip their
     * results, interrupts the download thread and saves account info, releases the database, then
     * clears state. The phone, pending and H323 lists and cugContactMap are not cleared here.
     */
    @Override
    public boolean stop() {
        try {
            if (phoneObserver != null) {
                NgnApplication.getContext().getContentResolver().unregisterContentObserver(phoneObserver);
                phoneObserver = null;
            }
            if (looper != null) {
                looper.quit();
                looper = null;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }

        stopped.set(true);
        if (downloadThread != null && downloadThread.isAlive()) {
            try {
                downloadThread.interrupt();
                SessionManager.getInstance().getAccountRepository().saveInfoFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (contactDb != null)
            contactDb.release();

        synchronized (personalContacts.getList()) {
            personalContacts.deleteObservers();
            phoneContacts.deleteObservers();
            personalContacts.clear();
        }
        synchronized (cugGroupMap) {
            cugGroupMap.clear();
        }
        synchronized (contactsByKey) {
            contactsByKey.clear();
        }

        return true;
    }

    /**
     * This sorts stored rows by type into the given collections. Norlevan rows become personals and
     * H323 rows become h323s. Cug rows go into the group maps. It returns the Cug rows whose user
     * id matches the signed-in user, ignoring case.
     */
    private List loadContactsFromDb(List<NgnContact> personals, List<NgnContact> h323s, Map<String, List<NgnContact>> cugGroups, Map<String, NgnContact> cugContacts) {
        // Each Cug row whose user id equals this id, ignoring case, goes into the returned list.
        String currentContactId = SessionManager.getInstance().getUserId();
        List<NgnContact> currentContacts = new ArrayList<NgnContact>();
        if (contactDb == null)
            contactDb = ChatDatabase.getInstance();
        Cursor cc = contactDb.queryAllContacts();
        if (cc != null && cc.moveToFirst()) {
            do {
                NgnContact personalContact = contactDb.cursorToContact(cc);
                if (personalContact.getType() == NgnContact.Type.Norlevan) {
                    personals.add(personalContact);
                } else if (personalContact.getType() == NgnContact.Type.Cug) {
                    // A group row keeps any member list already made for its id, because a child
                    // row may have come first.
                    if (personalContact.isGroup()) {// <- add group contact
                        cugContacts.put(personalContact.getUserId(), personalContact);
                        if (!cugGroups.containsKey(personalContact.getUserId()))
                            cugGroups.put(personalContact.getUserId(), new ArrayList<NgnContact>());
                    }
                    // the tree's root is the top level: it has no group above it to join
                    if(!TextUtils.isEmpty(personalContact.getGroupId()) && !personalContact.isGroupRoot()) {
                        // When a child comes before its group, the child's own contact is filed
                        // under the group id with an empty list. A later group row replaces that
                        // cugContacts entry but keeps the list and the members already in it.
                        if (!cugGroups.containsKey(personalContact.getGroupId())) {// create a root group in case this group has no top level
                            cugContacts.put(personalContact.getGroupId(), personalContact);
                            cugGroups.put(personalContact.getGroupId(), new ArrayList<NgnContact>());
                        }
                    }

                    // A row joins its group only when that group's list exists. No list is made
                    // for a root row, so it joins only if an earlier row made one.
                    if(!TextUtils.isEmpty(personalContact.getGroupId())) {
                        List<NgnContact> group = cugGroups.get(personalContact.getGroupId());
                        if (group != null)
                            group.add(personalContact);
                    }
                    if (currentContactId.equalsIgnoreCase(personalContact.getUserId())) {
                        currentContacts.add(personalContact);
                    }
                }
                else if(personalContact.getType() == NgnContact.Type.H323) {
                    h323s.add(personalContact);
                }
            } while (cc.moveToNext());
            cc.close();
        }
        else if(cc != null) {
            cc.close();
        }
        return currentContacts;
    }


    /**
     * Every phone data row with all columns, most recently updated first. reloadPhoneContacts
     * relies on this order to treat the first row as the change.
     */
    private Cursor queryPhoneCursor() {
        Cursor cc = NgnApplication.getContext().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP + " DESC ");
        return cc;
    }

    private ContactListener resetContactsLoader() {
        return null;
    }

    @Override
    public ObservableContactList getObservablePersonalAndH323Contacts() {
        ObservableContactList all = new ObservableContactList(false);
        all.addAll(personalContacts.getList());
        all.addAll(h323Contacts.getList());
        AppLog.info("CONTACT_SERVICE @getObservablePersonalAndH323Contacts mPersonalContacts size = " + personalContacts.size() + ", mH323Contacts size = " + h323Contacts.size() + ", list size = " + all.size());
        return all;
    }

    @Override
    public ObservableContactList getPersonalContacts() {
        return personalContacts;
    }

    @Override
    public List getMyContacts() {
        return myContacts;
    }

    @Override
    public ObservableContactList getH323Contacts() {
        return h323Contacts;
    }

    @Override
    public ObservableContactList getPhoneContacts() {
        // The lock covers only the return of the reference, so callers iterate without holding it.
        synchronized (phoneContacts) {
            return phoneContacts;
        }
    }

    @Override
    public Map<String, List<NgnContact>> getCugGroups() {
        return cugGroupsView;
    }

    @Override
    public Map<String, NgnContact> getCugContacts() {
        return cugContactsView;
    }

    @Override
    public Map<String, List<NgnContact>> getPhoneContactMap() {
        return phoneContactsView;
    }

    /**
     * Builds a new LinkedHashMap on each call, filled depth first from the root.
     */
    @Override
    public Map<String, List<NgnContact>> getCugTree(NgnContact rootCug) {
        LinkedHashMap<String, List<NgnContact>> map = new LinkedHashMap<String, List<NgnContact>>();
        collectGroupMembers(rootCug, map);
        return map;
    }

    @Override
    public List<NgnContact> getContactsByIdList(List contactIds) {
        // Null or empty input gives a new, empty, mutable list.
        if (contactIds == null || contactIds.size() == 0)
            return new ArrayList<NgnContact>();

        return resolveContacts(contactIds);
    }

    @Override
    public List<NgnContact> getContactsByIds(String[] contactIds) {
        if (contactIds == null || contactIds.length == 0)
            return new ArrayList<NgnContact>();

        return resolveContacts(Arrays.asList(contactIds));
    }

    /**
     * Renames the first personal contact with the key and saves it. The in-memory name stays
     * changed even when no row is updated, but observers are notified only on success.
     */
    @Override
    public boolean updateDisplayName(String contactId, String name) {
        if (contactDb == null)
            contactDb = ChatDatabase.getInstance();

        boolean performed = false;
        List<NgnContact> contacts = personalContacts.getList();
        synchronized (contacts) {
            for (NgnContact oc : contacts) {
                if (oc.getKey().equals(contactId)) {
                    oc.setDisplayName(name);
                    performed = contactDb.updateContact(oc) > 0;
                    break;
                }
            }
        }

        if (performed) {
            personalContacts.setAutoNotify(true);
            personalContacts.setChangedAndNotifyObservers(Boolean.TRUE);
        }
        return performed;
    }

    /**
     * Reads the device contacts on the caller's thread, then looks up user ids in the background.
     * It always returns true.
     */
    @Override
    public boolean importPhoneContacts() {
        Cursor cc = queryPhoneCursor();
        List<NgnContact> contactList = readContacts(cc);
        rebuildPhoneContactMap(contactList);
        new PhoneUserIdTask(0).execute();

        return true;
    }

    @Override
    public boolean deleteH323Contact(String contactId) {
        if (contactDb == null)
            contactDb = ChatDatabase.getInstance();
        boolean performed = false;
        // Removing and then breaking at once keeps the iteration from failing.
        for (NgnContact oc : (List<NgnContact>) h323Contacts.getList()) {
            if (oc.getKey().equals(contactId)) {
                h323Contacts.remove(oc);
                performed = contactDb.deleteContact(oc) > 0;
                contactsByKey.remove(oc.getKey());
                break;
            }
        }

        // Observers are notified even when no contact matched.
        h323Contacts.setAutoNotify(true);
        h323Contacts.setChangedAndNotifyObservers(Boolean.TRUE);
        AppLog.info("LOADER @deleteH323Contact " + "result ? " + performed + " id = " + contactId);
        return performed;
    }

    /**
     * Trims each id and skips empty ones, keeping the input order. Unknown ids give new unstored
     * contacts, and a non-String element throws ClassCastException.
     */
    public List resolveContacts(List contactIds) {
        List<NgnContact> list = new ArrayList<NgnContact>();
        for (String id : (List<String>) contactIds) {
            if (TextUtils.isEmpty(id) == false)
                list.add(getContactOrNew(id.trim()));
        }
        return list;
    }

    @Override
    public boolean addH323Contact(NgnContact c) {
        if (contactDb == null)
            contactDb = ChatDatabase.getInstance();
        boolean performed = false;
        boolean found = false;
        // A key already present is neither added nor stored, so the result is false, but observers
        // are still notified below with c.
        for (NgnContact oc : (List<NgnContact>) h323Contacts.getList()) {
            if (oc.getKey().equals(c.getKey())) {
                found = true;
                break;
            }
        }
        if (!found) {
            h323Contacts.add(c);
            if (!contactsByKey.containsKey(c.getKey()))
                contactsByKey.put(c.getKey(), c);
            performed = contactDb.insertContact(c) > 0;
        }

        h323Contacts.setAutoNotify(true);
        h323Contacts.setChangedAndNotifyObservers(c);
        AppLog.info("LOADER @addH323Contact " + "result ? " + performed + c.getGeneralInfo());
        return performed;
    }

    @Override
    public List<String> getGroupNames() {
        if (contactDb == null)
            contactDb = ChatDatabase.getInstance();
        List<String> groups = new ArrayList<String>();
        Cursor cc = contactDb.queryContactGroups();
        // Takes the first column of each row and skips empty names. Duplicates are kept as the
        // query returns them.
        if (cc != null && cc.moveToFirst()) {
            do {
                String group = cc.getString(0);
                if (!TextUtils.isEmpty(group))
                    groups.add(group);
            } while (cc.moveToNext());
            cc.close();
        }
        return groups;
    }

    @Override
    public boolean updateContactGroupName(String groupId, String nameToUpdate) {
        if (contactDb == null)
            contactDb = ChatDatabase.getInstance();

        boolean found = false;
        if (NgnStringUtils.isNullOrEmpty(groupId)) {
            return false;
        }

        // The group id is matched against the contacts' keys. The stored rows are updated by that
        // same id only when one matched.
        List<NgnContact> contacts = personalContacts.getList();

        synchronized (contacts) {
            for (NgnContact oc : contacts) {
                if (oc.getKey().equals(groupId)) {
                    oc.setGroupName(nameToUpdate);
                    found = true;
                    break;
                }
            }
        }

        if (found) {
            personalContacts.setAutoNotify(true);
            personalContacts.setChangedAndNotifyObservers(Boolean.TRUE);
            return contactDb.updateContactGroup(groupId, nameToUpdate) > 0;
        } else {
            return false;
        }
    }

    /** Moves the personal contact into the group (the server has already done so), here and in the database. */
    @Override
    public boolean addUserToGroup(String id, String group) {
        if (contactDb == null)
            contactDb = ChatDatabase.getInstance();
        // Observers are notified before the database update, and the result comes from the update
        // alone.
        List<NgnContact> contacts = personalContacts.getList();
        synchronized (contacts) {
            for (NgnContact contact : contacts) {
                if (contact.getKey().equals(id)) {
                    contact.setGroupName(group);
                    personalContacts.setAutoNotify(true);
                    personalContacts.setChangedAndNotifyObservers(Boolean.TRUE);
                    return contactDb.updateContactGroup(id, group) > 0;
                }
            }
        }
        return false;
    }

    @Override
    public boolean renameGroup(String oldName, String newName) {
        if (contactDb == null)
            contactDb = ChatDatabase.getInstance();

        boolean found = false;
        List<NgnContact> contacts = personalContacts.getList();
        // Every personal contact in the old group is renamed, not only the first. The stored rows
        // are renamed only when at least one matched in memory.
        synchronized (contacts) {
            for (NgnContact contact : contacts) {
                if (contact.getGroupName().equals(oldName)) {
                    contact.setGroupName(newName);
                    found = true;
                }
            }
        }

        if (found) {
            personalContacts.setAutoNotify(true);
            personalContacts.setChangedAndNotifyObservers(Boolean.TRUE);
            return contactDb.renameContactGroup(oldName, newName) > 0;
        } else {
            return false;
        }
    }

    @Override
    public NgnContact getContact(String cid) {
        if (TextUtils.isEmpty(cid))
            throw new IllegalArgumentException("Contact ID could not be empty!");
        // Never null for a non-empty id, since getContactOrNew builds a new contact on a miss.
        NgnContact contact = getContactOrNew(cid);

        return contact;
    }

    @Override
    public boolean load(boolean download) {
        loading = true;
        stopped.set(false);
        contactDb = ChatDatabase.getInstance();
        // The phone import also needs the PHONE_CONTACT_IMPORT preference and download set to
        // true.
        if (FeatureFlags.isPhoneContactSyncEnabled()) {
            if (SessionManager
                    .getGlobalPreferences().getBoolean("PHONE_CONTACT_IMPORT", false) && download) {
                importPhoneContacts();
            }
        }

        if (isRealAccount(contactDb.getUserId())) {
            Map<String, List<NgnContact>> tmpCugm = new LinkedHashMap<String, List<NgnContact>>();
            Map<String, NgnContact> tmpCugr = new LinkedHashMap<String, NgnContact>();
            List<NgnContact> tmpContacts = new ArrayList<NgnContact>();
            List<NgnContact> tmpH323Contacts = new ArrayList<NgnContact>();
            // Stored rows go into temporary collections first, so the live ones are swapped in
            // only after reading ends.
            List loadedContacts = loadContactsFromDb(tmpContacts, tmpH323Contacts, tmpCugm, tmpCugr);
            if (loadedContacts != null)
                myContacts = loadedContacts;
            // The index is rebuilt from stored data: Cug members first, where the first key wins,
            // then H323 contacts not yet indexed, then personal contacts, which overwrite.
            contactsByKey.clear();
            // With no stored Cug rows, the live Cug maps keep their earlier contents.
            if (tmpCugm.isEmpty() == false) {
                synchronized (cugGroupMap) {
                    cugGroupMap.clear();
                    cugContactMap.clear();

                    cugContactMap.putAll(tmpCugr);
                    cugGroupMap.putAll(tmpCugm);

                    for (List<NgnContact> contactsInThisGroup : cugGroupMap.values()) {
                        for (NgnContact c : contactsInThisGroup) {
                            if (!contactsByKey.containsKey(c.getKey()))
                                contactsByKey.put(c.getKey(), c);
                        }
                    }
                }
            }

            h323Contacts.clear();
            h323Contacts.addAll(tmpH323Contacts);
            AppLog.info("CONTACT_SERVICE @load h323 size = " + tmpH323Contacts.size());

            for (NgnContact c : (List<NgnContact>) h323Contacts.getList()) {
                if (!contactsByKey.containsKey(c.getKey()))
                    contactsByKey.put(c.getKey(), c);
            }

            replacePersonalContacts(tmpContacts, true);

            // Without SIP registration only stored data is used, and no download thread starts.
            if (!SessionManager.getInstance().getSipService().isRegistered()) {
                loading = false;
                AppLog.info("CONTACT_SERVICE: SIP IS NOT REGISTERED....  localGroup = " + tmpCugr.size() + " localCug = " + tmpCugm.size());
                return true;
            }

            // Non-default builds fetch the remote personal list. The default build fetches the
            // group tree in a separate thread, only while the Cug map is empty. If Cug is
            // supported, it then syncs groups with hash3500, stores them and merges the personal
            // contacts.
            downloadThread = new Thread() {
                @Override
                public void run() {
                    setName("Contact Download Thread");

                    loading = true;

                    AccountRepository account = SessionManager.getInstance().getAccountRepository();
                    // The saved hashes go to the server calls. An up-to-date answer leaves the
                    // maps and stored data as they are.
                    String hash3100 = (String) account.getInfoProperties().get("hash3100");
                    String hash3500 = (String) account.getInfoProperties().get("hash3500");
                    ContactTreeLoader finalResult = null;
                    if (!NgnProject.isDefaultBuild()) {
                        AppLog.info("CONTACT_SERVICE: LOADING PERSONAL CONTACT....");
                        List<NgnContact> personals = new ContactApi().getRemoteContacts();
                        if(personals != null && !stopped.get()) {
                            replacePersonalContacts(personals, true);
                            // Stored H323 rows are deleted before the new personal list is
                            // written.
                            contactDb.deleteH323Contacts();
                            synchronized (personalContacts.getList()) {
                                contactDb.insertContacts(personalContacts.getList());
                            }
                        }
                    }
                    else {
                        if(cugGroupMap.isEmpty()) {
                            // This thread runs alongside the rest of the download thread, so the
                            // 3500 sync below may replace the maps before or after it. Both write
                            // under the cugGroupMap lock.
                            new Thread() {
                                @Override
                                public void run() {
                                    final ContactTreeParser result3100 = new ContactApi().fetchHashStatus(hash3100);
                                    AppLog.info("CONTACT SERVICE: 3100 done uptodate ? " + result3100.isUpToDate() + ", hash = " + result3100.hash);
                                    boolean loadedUser = false;
                                    if (!result3100.isUpToDate() && !stopped.get()) {
                                        account.getInfoProperties().put("my_group", result3100.myGroupId);
                                        if (!TextUtils.isEmpty(result3100.hash))
                                            account.getInfoProperties().put("hash3100", result3100.hash);
                                        account.saveInfoFile();

                                        myContacts = result3100.roots;
                                        String userId = AccountManagerImpl.getAccountKey();
                                        UserProfile userInfo = account.getAccount(userId);
                                        // A known profile takes its position from the first root's
                                        // group name. An unknown account gets a new profile whose
                                        // number and name are both the account key.
                                        if (userInfo != null) {
                                            if (!myContacts.isEmpty()) {
                                                userInfo.setPosition(((NgnContact) myContacts.get(0)).getGroupName());
                                                account.addAccount(userInfo, true);
                                            }
                                        } else {
                                            userInfo = new UserProfile();
                                            userInfo.setPhoneNumber(userId);
                                            userInfo.setName(userId);
                                            account.addAccount(userInfo);
                                        }
                                        synchronized (cugGroupMap) {
                                            cugGroupMap.clear();
                                            cugContactMap.clear();
                                            if (!result3100.childrenByGroup.isEmpty()) {
                                                loadedUser = true;
                                                cugContactMap.putAll(result3100.contactsById);
                                                cugGroupMap.putAll(result3100.childrenByGroup);
                                                for (List<NgnContact> contactsInThisGroup : cugGroupMap.values()) {
                                                    for (NgnContact c : contactsInThisGroup) {
                                                        if (!contactsByKey.containsKey(c.getKey()))
                                                            contactsByKey.put(c.getKey(), c);
                                                    }
                                                }
                                            } else
                                                AppLog.info("CONTACT_SERVICE: 3100 cugMap EMPTY");
                                        }
                                        if (loadedUser) {
                                            personalContacts.setAutoNotify(true);
                                            personalContacts.setChangedAndNotifyObservers(Boolean.TRUE);
                                        }
                                    }
                                }
                            }.start();
                        }
                        else {
                            AppLog.info("CONTACT_SERVICE: 3100 NO NEED TO RUN NOW");
                        }
                    }
                    // Without Cug support the thread ends here, so the group storage and merge
                    // below do not run.
                    if(!FeatureFlags.isCugSupported()) {
                        AppLog.info("CONTACT_SERVICE: NOT SUPPORT LOADING CUG FOR THIS PROJECT: " + NgnProject.brand);
                        loading = false;
                        resetContactsLoader();
                        return;
                    }

                    finalResult = new ContactApi().fetchSyncResponse(hash3500);
                    // A null result, an up-to-date answer or a stop leaves the maps and the saved
                    // hash unchanged.
                    if (finalResult != null && !finalResult.upToDate && !stopped.get()) {
                        account.getInfoProperties().put("my_group", finalResult.myGroupId);
                        if (!TextUtils.isEmpty(finalResult.hash))
                            account.getInfoProperties().put("hash3500", finalResult.hash);
                        account.saveInfoFile();

                        myContacts = finalResult.usersInMyGroup;

                        synchronized (cugGroupMap) {
                            cugGroupMap.clear();
                            cugContactMap.clear();
                            cugContactMap.putAll(finalResult.contactsById);
                            cugGroupMap.putAll(finalResult.childrenByGroup);
                            for (List<NgnContact> contactsInThisGroup : cugGroupMap.values()) {
                                for (NgnContact c : contactsInThisGroup) {
                                    // Unlike the other fills, this one overwrites, so each key
                                    // points to the newest group object.
                                    contactsByKey.put(c.getKey(), c);
                                }
                            }
                        }
                    }

                    // Observers are notified whether or not anything changed.
                    personalContacts.setAutoNotify(true);
                    personalContacts.setChangedAndNotifyObservers(Boolean.TRUE);
                    if (stopped.get()) {
                        loading = false;
                        return;
                    }
                    // On the default build the stored H323 rows are deleted before groups are
                    // written.
                    if(NgnProject.isDefaultBuild())
                        contactDb.deleteH323Contacts();

                    ConcurrentHashMap<String, List<NgnContact>> groups;
                    synchronized (cugGroupMap) {
                        // A copy of the map taken under the lock, so the writes below walk a fixed
                        // key set even if the maps are replaced meanwhile. The member lists
                        // themselves are shared, not copied.
                        groups = new ConcurrentHashMap<String, List<NgnContact>>(cugGroupMap);
                    }

                    Set<String> keys = groups.keySet();
                    synchronized (keys) {
                        // Stores only the first group root found in iteration order, then stops.
                        for (String key : keys) {
                            NgnContact root = cugContactMap.get(key);
                            if (root != null && root.isGroupRoot()) {
                                contactDb.insertContact(root);
                                break;
                            }
                        }
                    }
                    Collection<List<NgnContact>> values = groups.values();
                    synchronized (values) {
                        // Each group's members are stored list by list.
                        for (List<NgnContact> contacts : values) {
                            contactDb.insertContacts(contacts);
                        }
                    }

                    resetContactsLoader();

                    // tmpContacts holds the personal contacts read from the database when load
                    // began, not the downloaded ones.
                    mergeContactsToDb(tmpContacts);

                    loading = false;
                }
            };

            AppLog.info("CHECK TO LOAD, sync = " + download + ", cugContacts = " + cugGroupMap.size() + ", cugGroups = " + cugContactMap.size());

            if (!downloadThread.isAlive())
                downloadThread.start();
        }
        else {
            AppLog.info("CONTACT_SERVICE: isInvalidAccount ");
        }
        return true;
    }

    /**
     * Turns notification off before adding. On success it is turned back on and observers get c.
     * On failure auto-notify stays off.
     */
    @Override
    public boolean addPendingContact(NgnContact c) {
        if (contactDb == null)
            contactDb = ChatDatabase.getInstance();
        boolean performed = false;
        pendingContacts.setAutoNotify(false);

        synchronized (pendingContacts.getList()) {
            if (pendingContacts.add(c)) {
                if (!contactsByKey.containsKey(c.getKey()))
                    contactsByKey.put(c.getKey(), c);
                performed = contactDb.insertContact(c) > 0;
            }
        }

        if (performed) {
            pendingContacts.setAutoNotify(true);
            pendingContacts.setChangedAndNotifyObservers(c);
        }
        return performed;
    }

    /**
     * Compares SIP ids ignoring case, not keys. A null or empty id throws
     * InvalidParameterException.
     */
    @Override
    public boolean isInPersonalList(String cid) {
        if (NgnStringUtils.isNullOrEmpty(cid))
            throw new InvalidParameterException("Empty contact ID when checking contact is added into personal list or not.");
        boolean found = false;

        List<NgnContact> contacts = personalContacts.getList();
        synchronized (contacts) {
            for (NgnContact contact : contacts) {
                if (contact.getSipId().equalsIgnoreCase(cid)) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    @Override
    public NgnContact getContactByUri(String uri) {
        // The user name is taken from the URI, normalized and then looked up. An empty URI throws.
        if (TextUtils.isEmpty(uri))
            throw new IllegalArgumentException("Contact URI could not be empty!");

        return getContact(NameFormatter
                .normalizeUserName(NameFormatter.extractUserName(uri)));
    }

    @Override
    public boolean deletePersonalContacts(String[] ids) {
        if (ids == null || ids.length == 0)
            return false;

        List<String> del = new LinkedList<String>();
        for (String id : ids) {
            del.add(id);
        }
        AppLog.info("Trying to delete: " + del.toString());

        List<NgnContact> contacts = personalContacts.getList();
        synchronized (contacts) {
            for (int i = 0; i < ids.length; i++) {
                String id = ids[i];
                for (NgnContact oc : contacts) {
                    if (oc.getKey().equals(id)) {
                        personalContacts.setAutoNotify(false);
                        personalContacts.remove(oc);
                        contactsByKey.remove(id);
                        pendingContacts.add(oc);
                        AppLog.info("...deleted > " + id);
                        break;
                    }
                }
            }
        }
        int performed = contactDb.deleteNorlevanContacts(ids);
        AppLog.info("Delete in db: " + performed);

        personalContacts.setAutoNotify(true);
        personalContacts.setChangedAndNotifyObservers(Boolean.TRUE);
        return performed > 0;
    }

    @Override
    public boolean movePendingToPersonal(NgnContact c) {
        // removePersonalContact always returns true, so the result is addPersonalContact's.
        return removePersonalContact(c.getKey()) && addPersonalContact(c);
    }

    @Override
    public boolean updatePresence(String cid, NgnPresenceStatus status, String note) {
        // Presence is set with auto-notify off so the status and note changes go out as one
        // notification, sent after the locks are released.
        NgnContact personalMatch = null, cugMatch = null;

        synchronized (personalContacts.getList()) {
            for (NgnContact oc : (List<NgnContact>) personalContacts.getList()) {
                if (oc.getKey().equals(cid)) {
                    oc.setAutoNotify(false);
                    oc.setPresence(status);
                    if (note != null)
                        oc.setStatusMessage(note);
                    oc.setAutoNotify(true);
                    AppLog.warn("CONTACT SERVICE receive presence of " + cid + " in PRIVATE list, observers count = " + oc.countObservers());
                    personalMatch = oc;
                    break;
                }

            }
        }
        if (personalMatch != null)
            personalMatch.setChangedAndNotifyObservers(personalMatch);

        synchronized (cugGroupMap) {
            for (List<NgnContact> contacts : cugGroupMap.values()) {
                for (NgnContact contact : contacts) {
                    if (contact.getKey().equals(cid)) {
                        contact.setAutoNotify(false);
                        contact.setPresence(status);
                        if (note != null)
                            contact.setStatusMessage(note);
                        contact.setAutoNotify(true);
                        AppLog.warn("CONTACT SERVICE receive presence of " + cid + " in CUG list, observers count = " + contact.countObservers());
                        cugMatch = contact;
                        // This break leaves only the current group, so a contact found in several
                        // groups is updated in each. cugMatch keeps the last one, and only it is
                        // notified.
                        break;
                    }
                }
            }
        }
        if (cugMatch != null)
            cugMatch.setChangedAndNotifyObservers(cugMatch);
        return personalMatch != null || cugMatch != null;
    }
    // ---- The names the contacts' other users call for the members above.

    /** A contact by id or SIP address; unknown ones are made on the fly. */
    @Override
    public NgnContact findContact(String idOrUri) {
        return getContactByUri(idOrUri);
    }

    /**
     * findContactById, getContactById and getContactByUserId all resolve plain ids through
     * getContact, while findContact and getContactByJid go through the URI path.
     */
    @Override
    public NgnContact findContactById(String id) {
        return getContact(id);
    }

    @Override
    public NgnContact getContactById(String id) {
        return getContact(id);
    }

    @Override
    public NgnContact getContactByUserId(String id) {
        return getContact(id);
    }

    @Override
    public NgnContact getContactByJid(String jid) {
        return getContactByUri(jid);
    }

    /** Whether the contact is one the user knows: in the personal list or the directory. */
    @Override
    public boolean hasContact(String id) {
        // The id is normalized like a URI first, then checked against the index and then the
        // personal list.
        String key = NameFormatter.normalizeUserName(NameFormatter.extractUserName(id));
        return contactsByKey.containsKey(key) || isInPersonalList(key);
    }

    @Override
    public boolean containsContact(String id) {
        return hasContact(id);
    }

    /**
     * An empty id returns false before isInPersonalList, which would throw on it.
     */
    @Override
    public boolean isFriend(String id) {
        // a phone contact that is no user (no id) is nobody's friend
        return !TextUtils.isEmpty(id) && isInPersonalList(id);
    }

    @Override
    public boolean isRestricted(String id) {
        // findContact returns an object for any non-empty id, so the result rests on that
        // contact's type. An empty id throws.
        NgnContact contact = findContact(id);
        return contact != null && contact.getType() == NgnContact.Type.H323;
    }

    @Override
    public ObservableContactList getContactGroupsObservable() {
        // Returns the H323 list, not a group collection.
        return h323Contacts;
    }

    @Override
    public ObservableContactList getContactsObservable() {
        return getPersonalContacts();
    }

    @Override
    public ObservableContactList getContactList() {
        return getPersonalContacts();
    }

    @Override
    public List<NgnContact> getContactsByUserIds(List contactIds) {
        return getContactsByIdList(contactIds);
    }

    @Override
    public List<NgnContact> getContactsForUserIds(List contactIds) {
        return getContactsByIdList(contactIds);
    }

    @Override
    public Map<String, List<NgnContact>> getGroupedContactsOf(NgnContact group) {
        return getCugTree(group);
    }

    @Override
    public Map<String, List<NgnContact>> getAllGroupedContacts() {
        return getCugGroups();
    }

    @Override
    public Map<String, NgnContact> getGroupsById() {
        return getCugContacts();
    }

    @Override
    public boolean reload(boolean download) {
        // Runs the same full load.
        return load(download);
    }
    /**
     * The remaining members forward to the Cug tree, lookup, rename, delete and root-contact
     * members above.
     */
    public Map<String, List<NgnContact>> getGroupChildren(NgnContact group) {
        return getCugTree(group);
    }

    public boolean contains(String id) {
        return hasContact(id);
    }

    public boolean updateAlias(String contactId, String alias) {
        return updateDisplayName(contactId, alias);
    }

    public boolean removeContact(String contactId) {
        return deletePersonalContacts(new String[]{contactId});
    }

    public List getRootContacts() {
        return getMyContacts();
    }
}
