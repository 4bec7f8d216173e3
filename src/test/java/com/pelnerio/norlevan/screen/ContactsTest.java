package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnerio.facepro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.fakes.RoboMenu;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.contacts.ContactApi;
import app.engine.SessionManager;
import app.notification.NotificationEngine;
import replacement.appserver.AppServer;
import service.ContactDirectory;

/** Contacts and history (jobs 11-16) against the app server's replacement, signed in as alice. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private AppServer server;

    @org.junit.BeforeClass
    public static void trustChatServer() {
        CallsTest.trustChatServer();
    }

    @Before
    public void signIn() throws Exception {
        server = new AppServer(0);
        SignedIn.as(server, "alice", "alice-pass");
    }

    @After
    public void stop() {
        SignedIn.signOut();
        server.close();
    }

    private static ContactDirectory directory() {
        return NotificationEngine.getInstance().getContactDirectory();
    }

    /** The ids (a leading 0 before the server's user id) of the personal contacts the server now holds for the signed-in user. */
    private static List<String> remoteContactIds() {
        List<String> ids = new ArrayList<>();
        for (Object c : new ContactApi().getRemoteContacts()) ids.add(((NgnContact) c).getUserId());
        return ids;
    }

    /** Job 11: the contact tab lists the company directory's groups and the personal contacts by group. */
    @Test
    public void contactTabListsDirectoryAndPersonalContacts() throws Exception {
        Activity home = Robolectric.buildActivity(ScreenHome.class).setup().get();
        SignedIn.waitFor(() -> false);
        String texts = listed(home);
        for (String shown : new String[]{"Northwind Services", "Engineering", "Support", "Bob Keller", "Carol Diaz", "Dave Olsen"}) {
            assertTrue(shown + " not in\n" + texts, texts.contains(shown));
        }
    }

    /** Job 16: a call kept in the history with an empty party leaves the history loading the others. */
    @Test
    public void historyLoadsPastACallWithoutParty() throws Exception {
        org.norlevan.ngn.services.impl.HistoryServiceImpl history = SessionManager.getInstance().getHistoryService();
        history.addEventAndSave(new NgnHistoryEvent(NgnMediaType.AudioVideo, "01002"));
        history.addEventAndSave(new NgnHistoryEvent(NgnMediaType.AudioVideo, ""));
        assertTrue(history.load());
        List<String> parties = new ArrayList<>();
        for (Object day : history.getCallEventsMap().getValues()) for (Object e : (List) day) parties.add(((NgnHistoryEvent) e).getRemoteParty());
        assertTrue(parties.toString(), parties.contains("01002"));
    }

    /** The texts of the contact tab's groups and their contacts. */
    private static String listed(Activity home) {
        ExpandableListView list = home.findViewById(android.R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder texts = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            texts.append(SignedIn.texts(adapter.getGroupView(g, true, null, list)));
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                texts.append(SignedIn.texts(adapter.getChildView(g, c, c == adapter.getChildrenCount(g) - 1, null, list)));
            }
        }
        return texts.toString();
    }

    /** Jobs 1, 11: on one device, bob signs in after alice has logged out, and carol after bob: each sees the company directory. */
    @Test
    public void nextAccountSeesTheDirectory() throws Exception {
        Activity home = Robolectric.buildActivity(ScreenHome.class).setup().get();
        for (String user : new String[]{"bob", "carol"}) {
            home.findViewById(R.id.logout).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(ScreenSignIn.class.getName(), AccountTest.nextScreen(home).getComponent().getClassName());
            Activity next = home = SignedIn.as(server, user, user + "-pass");
            SignedIn.waitFor(() -> listed(next).contains("Northwind Services"));
            assertTrue(user + ":\n" + listed(next), listed(next).contains("Northwind Services"));
        }
    }

    /**
     * The directory is downloaded whole only when it changed: the hash kept from the last sync is the server's,
     * so a sync with it answers up to date and keeps the groups, and a sync with another hash brings the tree.
     */
    @Test
    public void directorySyncSendsTheKeptHash() throws Exception {
        String hash = (String) SessionManager.getInstance().getAccountRepository().getInfoProperties().get("hash3500");
        assertNotNull(hash);
        assertTrue(new ContactApi().fetchSyncResponse(hash).upToDate);
        assertFalse(new ContactApi().fetchSyncResponse("stale").upToDate);
        directory().load(true);
        SignedIn.waitFor(() -> false);
        assertTrue(directory().getCugGroups().keySet().containsAll(List.of("10", "11", "12")));
        assertEquals(hash, SessionManager.getInstance().getAccountRepository().getInfoProperties().get("hash3500"));
    }

    /** Job 12: deleting a contact from its details removes it from the server's personal list. */
    @Test
    public void deleteContactFromDetails() throws Exception {
        NgnContact bob = directory().getContactByUserId("01002");
        assertNotNull(bob);
        Intent intent = new Intent().putExtra(NgnContact.class.getSimpleName(), bob);
        ScreenDetailContact screen = Robolectric.buildActivity(ScreenDetailContact.class, intent).setup().get();
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.menu_add_delete_contact));
        SignedIn.clickPositive();
        SignedIn.waitFor(screen::isFinishing);
        assertTrue(screen.isFinishing());
        assertEquals(List.of("01003", "01004"), remoteContactIds());
    }

    /** Job 12: a contact's details show the server's profile of the contact, and its e-mail and phone copy. */
    @Test
    public void detailsShowAndCopyTheProfile() throws Exception {
        Intent intent = new Intent().putExtra(NgnContact.class.getSimpleName(), directory().getContactByUserId("01002"));
        ScreenDetailContact screen = Robolectric.buildActivity(ScreenDetailContact.class, intent).setup().get();
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.menu_view_detail_info));
        TextView email = screen.findViewById(R.id.contact_email);
        SignedIn.waitFor(() -> "bob@example.com".contentEquals(email.getText()));
        String profile = SignedIn.texts(screen.findViewById(R.id.profile_detail_area));
        for (String shown : new String[]{"bob@example.com", "2025550102", screen.getResources().getStringArray(R.array.gender)[0], "United States, Portland"}) {
            assertTrue(shown + " not in\n" + profile, profile.contains(shown));
        }
        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) screen.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        screen.findViewById(R.id.copy1).performClick();
        assertEquals("bob@example.com", clipboard.getText().toString());
        screen.findViewById(R.id.copy2).performClick();
        assertEquals("2025550102", clipboard.getText().toString());
    }

    /** Job 11: a search on the contact tab, also after the directory comes back from the database, shows only what matches. */
    @Test
    public void searchShowsOnlyMatches() throws Exception {
        directory().load(true);
        Activity home = Robolectric.buildActivity(ScreenHome.class).setup().get();
        ExpandableListView list = home.findViewById(android.R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        SignedIn.waitFor(() -> adapter.getGroupCount() > 0);
        EditText search = home.findViewById(R.id.home_search);
        for (String nothing : new String[]{"zzz", "northwind"}) { // the root is the top, in no group
            search.setText(nothing);
            SignedIn.waitFor(() -> adapter.getGroupCount() == 0);
            assertEquals(nothing, 0, adapter.getGroupCount());
        }
        search.setText("carol");
        SignedIn.waitFor(() -> adapter.getGroupCount() == 2);
        assertEquals(2, adapter.getGroupCount()); // her directory group and her personal group
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            assertEquals(1, adapter.getChildrenCount(g));
            assertTrue(SignedIn.texts(adapter.getChildView(g, 0, true, null, list)).contains("Carol Diaz"));
        }
    }

    /** Job 13: a user found by searching the server is added to the personal contacts. */
    @Test
    public void addContactFoundOnServer() throws Exception {
        ScreenAddContact screen = Robolectric.buildActivity(ScreenAddContact.class).setup().get();
        ((android.widget.EditText) screen.findViewById(R.id.search_edt)).setText("erin");
        screen.findViewById(R.id.search_start).performClick();
        ListView list = screen.findViewById(android.R.id.list);
        SignedIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertTrue(SignedIn.texts(row).contains("Erin Walsh"));
        row.findViewById(R.id.contact_item_ibAddContact).performClick();
        SignedIn.waitFor(() -> remoteContactIds().contains("01005"));
        assertTrue(remoteContactIds().contains("01005"));
    }

    /**
     * The phone's address book: a work number only, then two mobiles, one of them (Bob's number) a user of the server;
     * a contact added goes first, as the newest.
     */
    public static class PhoneBook extends ContentProvider {
        private final List<Object[]> rows = new ArrayList<>(List.of(
                new Object[]{10, "Ada Office", "202-555-0188", Phone.TYPE_WORK, null, null},
                new Object[]{11, "Bob Keller", "202-555-0102", Phone.TYPE_MOBILE, null, null},
                new Object[]{12, "Pizza place", "202-555-0199", Phone.TYPE_MOBILE, null, null}));

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor rows = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER,
                    Phone.TYPE, Phone.LABEL, Phone.PHOTO_THUMBNAIL_URI});
            for (Object[] row : this.rows) rows.addRow(row);
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(0, new Object[]{10 + rows.size(), values.get(Phone.DISPLAY_NAME), values.get(Phone.NUMBER), Phone.TYPE_MOBILE, null, null});
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Job 15: the contact tab's sync button imports the phone's contacts and finds which are users (3400), past a
     * contact with no mobile number; the user, a friend, shows as one (his details offer to delete him, not to add
     * him), the other's call button invites by SMS.
     */
    @Test
    public void importPhoneContactsFindsUsers() throws Exception {
        Intent next = importPhoneBook();
        Map<String, String> users = new TreeMap<>();
        for (Object c : directory().getPhoneContacts().getList()) users.put(((NgnContact) c).getDisplayName(), ((NgnContact) c).getUserId());
        assertEquals(Map.of("Ada Office", "", "Bob Keller", "01002", "Pizza place", ""), users);
        for (Object c : directory().getPhoneContacts().getList()) assertEquals(null, ((NgnContact) c).getRegisterEmail()); // a phone row holds no e-mail

        Activity phoneBook = Robolectric.buildActivity(ScreenPhoneContacts.class, next).setup().get();
        ExpandableListView list = phoneBook.findViewById(R.id.list);
        open(list, "Bob Keller");
        assertFriend(phoneBook);

        open(list, "Pizza place");
        ScreenDetailContact pizza = Robolectric.buildActivity(ScreenDetailContact.class, Shadows.shadowOf(phoneBook).getNextStartedActivity()).setup().get();
        SignedIn.waitFor(() -> com.pelnerio.norlevan.im.IMService.getInstance().isLoggedIn());
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(com.pelnerio.norlevan.mcu.ConferenceConfiguration.primaryLabels);
        pizza.findViewById(R.id.call_video).performClick();
        assertEquals(pizza.getString(R.string.warning_local_contact), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Jobs 11, 15: after a log-out and a new sign-in, a contact added to the phone book after the import, a user and a friend (Carol), shows as one. */
    @Test
    public void phoneContactAddedLaterShowsAsFriend() throws Exception {
        Activity home = Robolectric.buildActivity(ScreenHome.class).setup().get();
        home.findViewById(R.id.logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ScreenSignIn.class.getName(), AccountTest.nextScreen(home).getComponent().getClassName());
        SignedIn.as(server, "alice", "alice-pass");
        Intent next = importPhoneBook();
        ContentValues carol = new ContentValues();
        carol.put(Phone.DISPLAY_NAME, "Carol Diaz");
        carol.put(Phone.NUMBER, "202-555-0103");
        org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, carol);
        SignedIn.waitFor(() -> directory().getPhoneContacts().size() == 4);
        Activity phoneBook = Robolectric.buildActivity(ScreenPhoneContacts.class, next).setup().get();
        open(phoneBook.findViewById(R.id.list), "Carol Diaz");
        assertFriend(phoneBook);
    }

    /** Job 15: the user leaves the home screen while the phone book import runs; back on it, the import shows. */
    @Test
    public void leavingDuringPhoneContactImport() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(PhoneBook.class).create(info);
        org.robolectric.android.controller.ActivityController<ScreenHome> left = Robolectric.buildActivity(ScreenHome.class).setup();
        SignedIn.idle();
        left.get().findViewById(R.id.btSyncLocalContact).performClick();
        left.pause().stop().destroy();
        SignedIn.waitFor(() -> directory().getPhoneContacts().size() == 3
                && "01002".equals(directory().getPhoneContactMap().get("B").get(0).getUserId()));
        Activity home = Robolectric.buildActivity(ScreenHome.class).setup().get();
        assertEquals(home.getString(R.string.local_contact) + " (3)", ((TextView) home.findViewById(R.id.tvLocalContact)).getText().toString());
    }

    /** The contact tab's sync button imports the phone book and opens it once its users are found. */
    private static Intent importPhoneBook() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(PhoneBook.class).create(info);
        Activity home = Robolectric.buildActivity(ScreenHome.class).setup().get();
        SignedIn.idle();
        home.findViewById(R.id.btSyncLocalContact).performClick();
        SignedIn.waitFor(() -> directory().getPhoneContacts().size() == 3
                && "01002".equals(directory().getPhoneContactMap().get("B").get(0).getUserId()));
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(ScreenPhoneContacts.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The details that the phone book screen opened offer to delete the contact, a friend, not to add him. */
    private static void assertFriend(Activity phoneBook) {
        ScreenDetailContact details = Robolectric.buildActivity(ScreenDetailContact.class, Shadows.shadowOf(phoneBook).getNextStartedActivity()).setup().get();
        RoboMenu menu = new RoboMenu(details);
        details.onCreateOptionsMenu(menu);
        assertEquals(details.getString(R.string.delete_contact), menu.findItem(R.id.menu_add_delete_contact).getTitle().toString());
    }

    /** Taps the contact of that name in the expanded list. */
    private static void open(ExpandableListView list, String name) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (name.equals(((NgnContact) adapter.getChild(g, c)).getDisplayName())) {
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                }
            }
        }
    }

    /** Each personal contact's id with its group, as the server now holds them. */
    private static Map<String, String> remoteGroups() {
        Map<String, String> groups = new TreeMap<>();
        for (Object c : new ContactApi().getRemoteContacts()) groups.put(((NgnContact) c).getUserId(), ((NgnContact) c).getGroupName());
        return groups;
    }

    /** Long-presses the contact's row and picks the action, answering its group name dialog if it asks one. */
    private static void manage(RecyclerView list, String contact, int action, String groupName) throws Exception {
        for (int c = 0; c < list.getChildCount(); c++) {
            if (SignedIn.texts(list.getChildAt(c)).contains(contact)) list.getChildAt(c).performLongClick();
        }
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        SignedIn.idle();
        if (groupName != null) {
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) ask.findViewById(R.id.value)).setText(groupName);
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    /**
     * Job 14: from the contact tab's new-contact button, the personal contact manager moves a contact into a new
     * group, renames that group, and deletes it with its member.
     */
    @Test
    public void manageContactGroups() throws Exception {
        Activity home = Robolectric.buildActivity(ScreenHome.class).setup().get();
        home.findViewById(R.id.fabNewContact).performClick();
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(ScreenPersonalContactManager.class, next).setup().get();
        RecyclerView list = screen.findViewById(R.id.rvContactList);
        ((EditText) screen.findViewById(R.id.search_edt)).setText("dave");
        SignedIn.idle();

        manage(list, "Dave Olsen", 0, "Field team");
        SignedIn.waitFor(() -> "Field team".equals(remoteGroups().get("01004")));
        assertEquals(Map.of("01002", "Friends", "01003", "Friends", "01004", "Field team"), remoteGroups());

        manage(list, "Dave Olsen", 1, "Site crew");
        SignedIn.waitFor(() -> "Site crew".equals(remoteGroups().get("01004")));
        assertEquals("Site crew", remoteGroups().get("01004"));
        for (Object c : directory().getPersonalContacts().getList()) {
            if ("01004".equals(((NgnContact) c).getUserId())) assertEquals("Site crew", ((NgnContact) c).getGroupName());
        }

        manage(list, "Dave Olsen", 2, null);
        SignedIn.waitFor(() -> !remoteGroups().containsKey("01004"));
        assertEquals(Map.of("01002", "Friends", "01003", "Friends"), remoteGroups());
    }

    /** Job 16: the dialer, opened from the history tab, finds a contact by the digits of its number. */
    @Test
    public void dialerFindsContactByDigits() throws Exception {
        Activity home = Robolectric.buildActivity(ScreenHome.class).setup().get();
        home.findViewById(R.id.fabbuttonV2).performClick();
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        Activity dial = Robolectric.buildActivity(ScreenDial.class, next).setup().get();
        ViewGroup keys = (ViewGroup) ((ViewGroup) dial.findViewById(R.id.dv)).getChildAt(1);
        for (char digit : "1004".toCharArray()) {
            for (int k = 0; k < keys.getChildCount(); k++) {
                if (((TextView) keys.getChildAt(k)).getText().toString().equals(String.valueOf(digit))) keys.getChildAt(k).performClick();
            }
        }
        ExpandableListView results = dial.findViewById(R.id.expLv);
        SignedIn.waitFor(() -> results.getExpandableListAdapter().getGroupCount() > 0);
        ExpandableListAdapter adapter = results.getExpandableListAdapter();
        assertEquals(1, adapter.getChildrenCount(0));
        assertTrue(SignedIn.texts(adapter.getChildView(0, 0, true, null, results)).contains("Dave Olsen"));
    }
}
