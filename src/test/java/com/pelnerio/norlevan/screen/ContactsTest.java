package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.pelnerio.facepro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.model.NgnContact;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;

import app.contacts.ContactApi;
import app.engine.SessionManager;
import app.notification.NotificationEngine;
import replacement.appserver.AppServer;
import service.ContactDirectory;

/** Contacts and history (jobs 11-16) against the app server's replacement, signed in as alice. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private AppServer server;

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
        ExpandableListView list = home.findViewById(android.R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder texts = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            texts.append(SignedIn.texts(adapter.getGroupView(g, true, null, list)));
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                texts.append(SignedIn.texts(adapter.getChildView(g, c, c == adapter.getChildrenCount(g) - 1, null, list)));
            }
        }
        for (String shown : new String[]{"Northwind Services", "Engineering", "Support", "Bob Keller", "Carol Diaz", "Dave Olsen"}) {
            assertTrue(shown + " not in\n" + texts, texts.toString().contains(shown));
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
}
