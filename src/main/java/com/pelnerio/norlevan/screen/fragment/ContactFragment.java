/*
 * Shows the user's contacts as an expandable, grouped list on a tab of ScreenHome. It lets the
 * user open a group's members or a contact's details, pick participants with a long press and
 * start a meeting from the floating button. ContactLoader does the loading and searching, and
 * ContactListAdapter holds the shared state: rows, selection, checkable mode, the open root group
 * and a stack of scroll positions. Observers on ContactDirectory trigger full or per-contact
 * refreshes. The code relies on lifecycle order: onAttach(Activity) sets home before onCreateView
 * uses it, and onCreate registers the observers that onDestroy removes.
 */
package com.pelnerio.norlevan.screen.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MeetingStartTask;
import com.pelnerio.norlevan.screen.BaseScreen;
import com.pelnerio.norlevan.screen.ScreenDetailContact;
import com.pelnerio.norlevan.screen.ScreenHome;
import com.pelnerio.norlevan.screen.ScreenPersonalContactManager;
import com.pelnerio.norlevan.screen.ScreenPhoneContacts;
import com.pelnerio.norlevan.screen.ui.ContactListAdapter;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;

import service.ContactDirectory;
import app.notification.AppContext;
import app.notification.ConnectivityUtil;
import app.notification.NotificationEngine;
import org.norlevan.ngn.services.impl.ConfigurationStore;
import app.settings.ContactLoader;
import app.settings.UserAccount;
import app.util.AppLogger;
import app.util.AsyncTaskHelper;
import app.util.UiHelper;
import org.norlevan.ngn.model.NgnContact;

public class ContactFragment extends SearchableFragment implements Observer {
    /**
     * Static, so one value serves every instance of the fragment. handleContact records it,
     * onCreate resets it to 0 and onCreateView scrolls to it.
     */
    private static int scrollPosition;
    /**
     * Prefixes every message so this fragment's lines can be picked out of ScreenHome's debug log.
     */
    private static void logDebug(String message) {
        ScreenHome.logDebug("--- " + "CONTACT: " + message);
    }

    /**
     * Taken from NotificationEngine in the constructor. Its two observables feed update(), and its
     * phone contact list drives the local contacts footer row.
     */
    private final ContactDirectory contactRepository;
    private ContactLoader contactSearcher;
    private ContactListAdapter contactListAdapter;
    private View newContactButton;
    private FloatingActionButton fab;
    private ScreenHome home;
    private ExpandableListView contactList;
    private TextView listFooterText;
    /**
     * The last query applied after an empty query has been turned into null. filter() compares the
     * next query with it to decide whether the search can be incremental.
     */
    private String filterText = null;

    private RelativeLayout localContactsLayout;
    private NgnContact selectedContact;
    private TextView localContactText;
    private Button syncLocalContactButton;
    /**
     * Kept in a field only so onDestroyView can dismiss the task's progress dialog.
     */
    private PhoneContactSyncTask phoneContactSyncTask;

    /**
     * Each click creates a new task, because an AsyncTask instance can be executed only once.
     */
    private View.OnClickListener syncButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Synchronise contacts
            phoneContactSyncTask = new PhoneContactSyncTask();
            // The empty argument array is not read, because doInBackground ignores its params.
            AsyncTaskHelper.executeParallel(phoneContactSyncTask, new String[0]);
        }
    };

    /**
     * Acts only once the sync button is hidden, which happens after an import. Before that, the
     * row does nothing and the sync button is the way in.
     */
    private View.OnClickListener localContactsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (syncLocalContactButton.getVisibility() == View.GONE) {
                ConfigurationStore.getInstance().putBoolean("PHONE_CONTACT_IMPORT", true, true);
                Intent intent = new Intent(getActivity(), ScreenPhoneContacts.class);
                startActivity(intent);
                // Refreshes the count label straight away, for example "(12)" when the directory
                // holds 12 phone contacts.
                localContactText.setText(getString(R.string.local_contact) + " (" + contactRepository.getPhoneContacts().size() + ")");
                syncLocalContactButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Two modes. In selection mode, groups open, the user's own number opens its details and any
     * other contact toggles its checkbox. Outside selection mode, a group opens its members and
     * any other contact opens its details. The listener always returns true, so the list does no
     * default handling.
     */
    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            NgnContact contact = contactListAdapter.getChild(groupPosition, childPosition);
            if (contactListAdapter.isCheckable()) {
                if (contact.isGroup()) {
                    handleContact(contact, false);
                } else if (NotificationEngine.getInstance().isSameNumber(contact.getUserId())) {
                    handleContact(contact, true);
                } else {
                    CheckBox selectCheckbox = (CheckBox) v.findViewById(R.id.contact_item_checkbox);
                    // Checking one more contact is refused when the selection already equals
                    // getMaxParticipants(). For example, with a maximum of 5, a sixth check is
                    // blocked and the toast is formatted with 6. Unchecking is always allowed.
                    if (!selectCheckbox.isChecked() && contactListAdapter.getSelectedCount() == AppContext.getMaxParticipants()) {
                        Toast.makeText(getActivity(), String.format(getActivity().getString(R.string.mcu_meeting_limit_participant), AppContext.getMaxParticipants() + 1), Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    // The checkbox is toggled first and its new state is then copied into the
                    // adapter, so the adapter's selection matches what is drawn.
                    selectCheckbox.toggle();
                    contactListAdapter.setContactSelected(contact, selectCheckbox.isChecked());

                    if (!selectCheckbox.isChecked()) {
                        // Unchecking a contact also updates the state of the groups above it in
                        // the adapter.
                        contactListAdapter.updateParents(contact, false);
                    } else {
                        contactSearcher.findGroup(contact.getGroupId());
                    }

                    // When the last checked contact is cleared, the fragment leaves selection mode
                    // and switches the tab back. Otherwise the meeting button is made visible.
                    if (contactListAdapter.getSelectedCount() == 0) {
                        resetSelection();
                        home.setTabMode(ScreenHome.TAB_CONTACTS, false);
                    } else if (!fab.isShown()) {
                        fab.show();
                    }

                }
            } else {
                AppLogger.logContactError("ContactFragment", contact, contactListAdapter, groupPosition, childPosition);
                handleContact(contact, !contact.isGroup());
            }
            return true;
        }

        // With openDetails false, the list is replaced by the group's members. The current first
        // visible position is pushed so it can be popped on reload. The adapter leaves show-all
        // mode, and home is told a group opened. With openDetails true, ScreenDetailContact opens
        // with the contact stored under its class's simple name. Both paths record scrollPosition.
        private void handleContact(NgnContact contact, boolean openDetails) {
            if (!openDetails) {
                contactListAdapter.setRootContact(contact);
                contactListAdapter.pushPosition(contactList.getFirstVisiblePosition());
                contactListAdapter.setShowAll(false);
                contactListAdapter.replaceData(contact, contactSearcher.getContactsFromGroup(contact));
                updateFooterVisibility();
                showContactDetail(contact);
                home.onGroupOpened();
            } else {
                Bundle extras = new Bundle();
                extras.putSerializable(NgnContact.class.getSimpleName(), contact);
                BaseScreen.showScreen(home, ScreenDetailContact.class, extras);
            }
            scrollPosition = contactList.getFirstVisiblePosition();
        }

    };

    /**
     * Enters selection mode from normal browsing. Group headers, an active search and an existing
     * selection mode are all ignored, and returning false lets other long-click handling run.
     */
    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The id is a packed position, so only child rows pass this check, not group headers.
            if (ExpandableListView.getPackedPositionType(id) != ExpandableListView.PACKED_POSITION_TYPE_CHILD
                    || home.isSearchActive()) {
                return false;
            }

            if (contactListAdapter.isCheckable()) {
                return false;
            }

            int selChildPosition = ExpandableListView.getPackedPositionChild(id);
            int selGroupPosition = ExpandableListView.getPackedPositionGroup(id);

            // Rejects a negative group position before the child is looked up.
            if (selGroupPosition < 0 || selGroupPosition > contactListAdapter.getGroupCount()) {
                return false;
            }
            selectedContact = contactListAdapter.getChild(selGroupPosition, selChildPosition);
            // isCheckable() was false to get here, so this toggle switches selection mode on.
            contactListAdapter.toggleCheckable();
            if (selectedContact.isGroup()) {
                CheckBox selectCheckbox = (CheckBox) view.findViewById(R.id.contact_item_checkbox);
                // selectGroup reports whether the group ended up checked. While the adapter is
                // still loading, a wait message is shown. Otherwise, a false result shows the
                // participant limit (maximum + 1) and the checkbox is toggled.
                boolean isChecked = contactListAdapter.selectGroup(selectedContact, true);
                if (contactListAdapter.loadingFlag.get()) {
                    Toast.makeText(getActivity(), R.string.string_contact_list_loading_please_wait, Toast.LENGTH_SHORT).show();
                } else if (!isChecked) {
                    Toast.makeText(getActivity(), String.format(getActivity().getString(R.string.mcu_meeting_limit_participant), AppContext.getMaxParticipants() + 1), Toast.LENGTH_SHORT).show();
                    selectCheckbox.toggle();
                }
            } else {
                // A single contact is always selected here. The checkbox is toggled only when a
                // row view was supplied.
                contactListAdapter.setContactSelected(selectedContact, true);
                if (view != null) {
                    CheckBox selectCheckbox = (CheckBox) view.findViewById(R.id.contact_item_checkbox);
                    selectCheckbox.toggle();
                }
            }
            // Redraws every row so checkboxes appear, then tells home the contacts tab is in
            // selection mode.
            contactListAdapter.notifyDataSetChanged();
            home.setTabMode(ScreenHome.TAB_CONTACTS, true);

            // For a group selection, the new count is pushed to home here, since one group can add
            // several contacts at once.
            if (selectedContact.isGroup()) {
                final int selectedCount = contactListAdapter.getSelectedCount();
                home.updateSelectedCount(ScreenHome.TAB_CONTACTS, selectedCount);
            }
            if (!fab.isShown()) {
                fab.show();
            }

            // Hidden while selecting. resetSelection and showNewContactButton bring it back.
            newContactButton.setVisibility(View.GONE);
            return true;
        }
    };

    /**
     * Only gathers singletons and builds the adapter. The adapter gets its screen later in
     * onAttach(Activity).
     */
    public ContactFragment() {
        contactRepository = NotificationEngine.getInstance().getContactDirectory();
        contactSearcher = ContactLoader.getInstance();
        contactListAdapter = new ContactListAdapter();
        logDebug("Created new ContactFragment and adapter");
    }

    /**
     * Builds "id,role" pairs joined by commas. For the ids {"a","b"} and the Normal role id R, the
     * loop gives ",a,R,b,R" and substring(1) gives "a,R,b,R". An empty set would make substring(1)
     * throw, and the floating button calls this only after a non-zero selected count.
     */
    private void startMeetingWith(Set<String> selectedContacts) {
        String participantSequenceString = "";
        for (String participantId : selectedContacts) {
            participantSequenceString += "," + participantId + ","
                    + MCUMeetingParticipant.Role.Normal.getRoleId();
        }
        participantSequenceString = participantSequenceString.substring(1);

        MCUMeeting newMeeting = MCUMeeting.createStartNowMeeting();
        newMeeting.setPartiesSequence(participantSequenceString);
        MeetingStartTask meetingStartTask = new MeetingStartTask(this.home);
        // The meeting task is told not to close the screen when it finishes, so the user stays on
        // the contact list.
        meetingStartTask.setCloseWhenDone(false);

        // start meeting
        meetingStartTask.startWithMeeting(newMeeting);
    }

    /**
     * Expands every group, so all children show. The group click handler keeps them that way. If
     * no footer text view exists yet, one is inflated for it, and the footer is refreshed only
     * when there is at least one group.
     */
    private void expandAllGroups() {
        int groupCount = contactListAdapter.getGroupCount();
        if (contactList != null) {
            for (int i = 0; i < groupCount; i++) {
                contactList.expandGroup(i);
            }
        }
        if (groupCount > 0) {
            if (listFooterText == null) {
                View footerView = home.getLayoutInflater().inflate(R.layout.view_contact_list_footer, null);
                footerView.setClickable(false);
                footerView.setLongClickable(false);
                footerView.setEnabled(false);
                listFooterText = (TextView) footerView.findViewById(R.id.contact_list_footer_displaying);
            }
            updateFooterVisibility();
        }
    }

    /**
     * Synchronized on the fragment, as reloadContacts is, so starting a search and a reload do not
     * interleave. When offline, the open root group is passed to the loader. Online, null is
     * passed.
     */
    final private synchronized void applySearch(final String query, boolean incrementalRefresh) {
        NgnContact currentContact = null;
        if (!ConnectivityUtil.isConnected()) {
            currentContact = contactListAdapter.getRootContact();
        }

        contactSearcher.loadContactsAsync(query, incrementalRefresh, new ContactLoader.LoadCallback() {
            public void onFinished() {
                // Unlike reloadContacts, the query is passed to the adapter with the data.
                contactListAdapter.applyData(contactSearcher.getGroups(), contactSearcher.getContactGroups(), query);
                expandAllGroups();
                // If a group was open and the query is empty, that group is looked up again by the
                // root's user id and its members are restored. This keeps the user inside the
                // group after the data changes.
                if (contactListAdapter.getRootContact() != null && TextUtils.isEmpty(query)) {
                    NgnContact matchedContact = contactSearcher.findGroup(contactListAdapter.getRootContact().getUserId());
                    if (matchedContact != null) {
                        contactListAdapter.setShowAll(false);
                        contactListAdapter.replaceData(matchedContact, contactSearcher.getContactsFromGroup(matchedContact));
                        showContactDetail(matchedContact);
                    }
                }
            }
        }, currentContact);
    }

    /**
     * Shows the plural "displaying" text with the selected count. For example, a count of 3 passes
     * 3 both as the quantity and as the format argument. At 0 the text is hidden. The local
     * contacts row is hidden during a search or inside a group. On the full list it is shown only
     * if the feature is enabled, and otherwise its visibility is left as it was.
     */
    private void updateFooterVisibility() {
        int selectedCount = contactListAdapter.getSelectedCount();
        if (selectedCount > 0) {
            String footerText = home.getResources().getQuantityString(R.plurals.numberOfDisplayingContacts, selectedCount, selectedCount);
            listFooterText.setVisibility(View.VISIBLE);
            listFooterText.setText(footerText);
        } else {
            listFooterText.setVisibility(View.GONE);
        }

        if (contactListAdapter.isShowAll() && !contactListAdapter.isSearchMode()) {
            if (AppContext.isLocalContactsEnabled()) {
                localContactsLayout.setVisibility(View.VISIBLE);
            }
        } else {
            localContactsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onCreateView before setAdapter. On older platform versions, addFooterView had to
     * come before setAdapter. It wires both footer controls and sets listFooterText, which
     * expandAllGroups would otherwise inflate on its own.
     */
    private void initFooter(LayoutInflater inflater) {
        // init footer view
        View footerView = inflater.inflate(R.layout.view_contact_list_footer, null);
        footerView.setClickable(false);
        footerView.setLongClickable(false);
        footerView.setEnabled(false);
        listFooterText = (TextView) footerView.findViewById(R.id.contact_list_footer_displaying);
        localContactText = (TextView) footerView.findViewById(R.id.tvLocalContact);
        syncLocalContactButton = (Button) footerView.findViewById(R.id.btSyncLocalContact);
        // After an earlier import with phone contacts present, the sync button is hidden and the
        // count is shown instead. This also enables the row's click listener.
        if (ConfigurationStore.getInstance().getBoolean("PHONE_CONTACT_IMPORT", false)
                && contactRepository.getPhoneContacts() != null) {
            syncLocalContactButton.setVisibility(View.GONE);
            localContactText.setText(getString(R.string.local_contact) + " (" + contactRepository.getPhoneContacts().size() + ")");
        }
        localContactsLayout = (RelativeLayout) footerView.findViewById(R.id.rlLocalContacts);

        // Disabled feature: row hidden. Enabled with an import done: row shown. Enabled without an
        // import: the layout's own visibility stands.
        if (!AppContext.isLocalContactsEnabled()) {
            localContactsLayout.setVisibility(View.GONE);
        } else {
            if (ConfigurationStore.getInstance().getBoolean("PHONE_CONTACT_IMPORT", false)) {
                localContactsLayout.setVisibility(View.VISIBLE);
            }
        }
        localContactsLayout.setOnClickListener(localContactsClickListener);
        syncLocalContactButton.setOnClickListener(syncButtonListener);
        contactList.addFooterView(footerView);

        // footer animation is built here but never applied
        AnimationSet anime = new AnimationSet(true);
        Animation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(50);
        anime.addAnimation(alphaAnimation);
        Animation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, -1,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        translateAnimation.setDuration(100);
        anime.addAnimation(translateAnimation);
    }

    /**
     * Clears the selection and flips checkable mode, which callers reach while it is on, so it
     * turns off. The new-contact button is shown only after the floating button has finished
     * hiding, or at once if that button was already hidden.
     */
    public void resetSelection() {
        contactListAdapter.clearSelection();
        contactListAdapter.toggleCheckable();
        contactListAdapter.notifyDataSetChanged();
        if (fab.isShown()) {
            fab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    super.onHidden(fab);
                    newContactButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onShown(FloatingActionButton fab) {
                    super.onShown(fab);
                }
            });
        } else {
            newContactButton.setVisibility(View.VISIBLE);
        }

    }

    public int getSelectedCount() {
        return contactListAdapter.getSelectedCount();
    }

    /**
     * Returns the first entry of the adapter's groups as a contact, or null when there is no
     * adapter or no groups.
     */
    public NgnContact getFirstContact() {
        if (contactListAdapter != null) {
            if (contactListAdapter.groups != null && contactListAdapter.groups.size() > 0) {
                return (NgnContact) contactListAdapter.groups.get(0);
            }
        }
        return null;
    }

    public boolean isContactsLoaded() {
        // With no adapter the list counts as loaded. isEmpty treats the same case as empty.
        return contactListAdapter == null ? true : contactListAdapter.isShowAll();
    }

    /**
     * With no adapter, the fragment counts as not in selection mode.
     */
    public boolean isSelectionMode() {
        return contactListAdapter != null ? contactListAdapter.isCheckable() : false;
    }

    /**
     * Loads with the given query and then fills the adapter through setData. The callback does
     * nothing once the fragment is detached or the host activity is finishing. An open group is
     * restored by the same lookup applySearch uses.
     */
    synchronized void reloadContacts(final String query, boolean incrementalRefresh) {
        contactSearcher.loadContactsAsync(query, incrementalRefresh, new ContactLoader.LoadCallback() {
            public void onFinished() {
                if (isAdded()) {
                    if (NotificationEngine.isActivityFinished(home)) {
                        return;
                    }
                    contactListAdapter.setData(contactSearcher.getGroups(), contactSearcher.getContactGroups());
                    if (contactListAdapter.getRootContact() != null && TextUtils.isEmpty(query)) {
                        NgnContact matchedContact = contactSearcher.findGroup(contactListAdapter.getRootContact().getUserId());
                        if (matchedContact != null) {
                            contactListAdapter.setShowAll(false);
                            contactListAdapter.replaceData(matchedContact, contactSearcher.getContactsFromGroup(matchedContact));
                            updateFooterVisibility();
                            showContactDetail(matchedContact);
                        }
                    }
                    // The list-view work is posted with runOnUiThread, which runs it at once if
                    // the caller is already on the UI thread.
                    home.runOnUiThread(new Runnable() {
                        public void run() {
                            UiHelper.setEmptyView(home, contactList, getString(R.string.label_contacts_empty), R.drawable.empty_contacts);
                            expandAllGroups();
                            // Pops the position pushed when a group was opened, so the list
                            // returns to where it was.
                            contactList.setSelection(contactListAdapter.popPosition());
                        }
                    });
                }
            }
        }, null);
    }

    /**
     * Outside selection mode, this makes sure checkboxes are off and shows the new-contact button.
     * It leaves an active selection alone.
     */
    public void showNewContactButton() {
        if (!isSelectionMode()) {
            contactListAdapter.setCheckable(false);
            contactListAdapter.notifyDataSetChanged();
            newContactButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pass null to tell home no contact or group is open, as refreshSelectedContact does when
     * going back to the full list.
     */
    public void showContactDetail(NgnContact contact) {
        home.onContactSelected(contact);
    }

    @Override
    public boolean isEmpty() {
        logDebug("on list empty");
        return contactListAdapter == null ? true : contactListAdapter.getGroupCount() == 0;
    }

    @Override
    public void onTabHidden() {
        showNewContactButton();
    }

    @Override
    public void filter(String query) {
        logDebug("on filter text > " + query);
        if (contactListAdapter != null) {
            if (!isSelectionMode()) {
                // The button hides for any non-null query,
                // including an empty string, because this runs before the empty query is turned
                // into null.
                newContactButton.setVisibility((query == null ? View.VISIBLE : View.GONE));
            }
            // An empty query is turned into null, so "" and null both mean "no search" from here
            // on.
            if (TextUtils.isEmpty(query)) {
                query = null;
            }

            if (query == null) {
                contactListAdapter.setSearchMode(false);
            } else {
                contactListAdapter.setSearchMode(true);
            }

            // A query that extends the previous one is searched incrementally. For example, "jo"
            // followed by "joh" is incremental, while "jo" followed by "ja", or any first query,
            // reloads fully.
            if (query != null && filterText != null
                    && query.startsWith(filterText)) {
                applySearch(query, true);
            } else {
                applySearch(query, false);
            }

            filterText = query;
        }
    }

    @Override
    public void refresh() {
        if (this.contactListAdapter != null) {
            this.contactListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logDebug("on activity created");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        logDebug("on attach");
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        logDebug("on attach fragment");
    }

    /**
     * Registers on both directory observables. Resetting scrollPosition means a value recorded
     * earlier survives view recreation but not the creation of a new fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logDebug("on create");
        contactRepository.getContactsObservable().addObserver(this);
        contactRepository.getContactGroupsObservable().addObserver(this);
        scrollPosition = 0;
    }

    /**
     * Needs home, set in onAttach(Activity), which the listeners and the empty view below use. The
     * order matters: the footer is added before setAdapter, and the first load starts right after.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        logDebug("on create view");
        View view = inflater.inflate(R.layout.screen_tab_contacts, null);
        contactList = (ExpandableListView) view.findViewById(android.R.id.list);
        contactList.setDivider(null);
        contactList.setGroupIndicator(null);
        contactList.setOnChildClickListener(childClickListener);
        contactList.setOnItemLongClickListener(longClickListener);
        // Returning true consumes header taps, so a tap never collapses a group that
        // expandAllGroups opened.
        contactList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                if (contactListAdapter != null && !contactListAdapter.isShowAll()) {
                    contactListAdapter.isSearchMode();
                }
                return true;
            }
        });
        // Paging of the home screen is turned off for the length of a touch on the list and turned
        // back on at up or cancel. Returning false lets the list handle the event as usual.
        contactList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        home.setPagingEnabled(false);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        home.setPagingEnabled(true);
                        break;
                }
                return false;
            }
        });

        // Every selection change from the adapter updates the tab's count in home.
        contactListAdapter.setSelectionListener(new ContactListAdapter.SelectionListener() {
            @Override
            public void onChanged(List contacts) {
                home.updateSelectedCount(ScreenHome.TAB_CONTACTS, contacts.size());
            }
        });

        initFooter(inflater);

        contactList.setAdapter(contactListAdapter);
        reloadContacts(null, false);

        // update empty list view
        UiHelper.setEmptyView(home, this.contactList, getString(R.string.label_contacts_empty), R.drawable.empty_contacts);
        contactList.smoothScrollToPosition(scrollPosition);

        // floating action button clicking event handling
        fab = (FloatingActionButton) view.findViewById(R.id.fabbutton);
        // Checks run in order: selection mode on, at least one contact, the meeting permission,
        // then the size limit. For example, with a maximum of 4, five selected contacts show the
        // limit message with 5 and no meeting starts. After a successful start, the selection and
        // tab mode are cleared.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!contactListAdapter.isCheckable()) {
                    Toast.makeText(home, R.string.quick_start_meeting_hint, Toast.LENGTH_SHORT).show();
                } else if (contactListAdapter.getSelectedCount() == 0) {
                    Toast.makeText(home, R.string.no_contact_selected, Toast.LENGTH_SHORT).show();
                } else {
                    if (!UserAccount.getInstance().isMcuEnabled()) {
                        UiHelper.showToast(home, R.string.notify_user_permission_create_meeting, 1);
                    } else {

                        if (contactListAdapter.getSelectedCount() > AppContext.getMaxParticipants()) {
                            UiHelper.showToast(AppContext.getAppContext(), AppContext.getAppContext().getString(R.string.mcu_meeting_limit_participant, AppContext.getMaxParticipants() + 1), 0);
                        } else {
                            List<NgnContact> selectedContacts = contactListAdapter.getSelectedContacts();

                            // A TreeSet drops repeated user ids and sorts them, so the participant
                            // string is ordered by id.
                            Set<String> participantIds = new TreeSet<String>();
                            for (Object obj : selectedContacts) {
                                NgnContact contact = (NgnContact) obj;
                                participantIds.add(contact.getUserId());
                            }
                            startMeetingWith(participantIds);
                            resetSelection();
                            home.setTabMode(ScreenHome.TAB_CONTACTS, false);
                        }
                    }
                }
            }
        });

        // Only in selection mode: scrolling down, where the first visible index grows, hides the
        // floating button, and scrolling up shows it again. mLastFirstVisibleItem starts at 0 and
        // changes only while selecting.
        contactList.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (!isSelectionMode()) {
                    return;
                }

                if (mLastFirstVisibleItem < firstVisibleItem) {
                    if (fab.isShown())
                        fab.hide();
                }
                if (mLastFirstVisibleItem > firstVisibleItem) {
                    if (!fab.isShown())
                        fab.show();
                }
                mLastFirstVisibleItem = firstVisibleItem;

            }
        });
        newContactButton = view.findViewById(R.id.fabNewContact);
        newContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseScreen.showScreen(getActivity(), ScreenPersonalContactManager.class);
            }
        });
        return view;
    }

    /**
     * Removes the observers added in onCreate, so the directory stops calling update() on this
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        logDebug("on desstroy");

        contactRepository.getContactsObservable().deleteObserver(this);
        contactRepository.getContactGroupsObservable().deleteObserver(this);
    }

    /**
     * Dismisses a still-showing import dialog so it is not left on screen after the view is
     * destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logDebug("on desstroy view");
        if (phoneContactSyncTask != null && phoneContactSyncTask.progressDialog != null
                && phoneContactSyncTask.progressDialog.isShowing()) {
            phoneContactSyncTask.progressDialog.dismiss();
        }
    }

    /**
     * Refreshes the local contact count when the row is visible, for example after returning from
     * ScreenPhoneContacts.
     */
    @Override
    public void onResume() {
        super.onResume();
        logDebug("on resume");
        if (localContactsLayout.getVisibility() == View.VISIBLE && contactRepository.getPhoneContacts() != null) {
            localContactText.setText(getString(R.string.local_contact) + " (" + contactRepository.getPhoneContacts().size() + ")");
        }
    }

    /**
     * A Boolean argument asks for a full refresh when it is true. An NgnContact argument refreshes
     * just that contact. Anything else, including null or false, changes nothing. A full refresh
     * reloads everything and, during a search, runs the search again with home's search text in
     * lower case.
     */
    @Override
    public void update(Observable o, Object obj) {
        boolean fullRefresh = false;
        boolean paritalRefresh = false;
        if (obj != null && obj instanceof Boolean) {
            fullRefresh = (Boolean) obj;
        } else if (obj != null && obj instanceof NgnContact) {
            paritalRefresh = true;
        }
        if (fullRefresh) {
            // Full refresh
            home.runOnUiThread(new Runnable() {
                public void run() {
                    reloadContacts(null, false);
                    if (contactListAdapter.isSearchMode()) {
                        applySearch(home.getSearchText().toLowerCase(), false);
                    }
                }
            });
        } else if (paritalRefresh) {
            // Partial refresh
            if (contactListAdapter != null && contactListAdapter.isLoaded()) {
                home.runOnUiThread(new Runnable() {
                    public void run() {
                        contactListAdapter.refresh((NgnContact) obj);
                    }
                });
            }
        }
    }

    /**
     * Uses the first entry of the adapter's groups and looks it up again by its group id. If a
     * contact comes back and it is not a group root, that group's members are shown and the saved
     * scroll position is restored. Otherwise the adapter returns to the full list with no root,
     * reloads and clears the open detail.
     */
    public void refreshSelectedContact() {
        if (contactListAdapter == null) {
            return;
        }

        NgnContact rootContact = null;
        if (contactListAdapter.groups.size() > 0) {
            rootContact = (NgnContact) contactListAdapter.groups.get(0);
            rootContact = contactSearcher.findGroup(rootContact.getGroupId());
        }

        if (rootContact != null && !rootContact.isGroupRoot()) {
            contactListAdapter.replaceData(rootContact, contactSearcher.getContactsFromGroup(rootContact));
            contactListAdapter.setRootContact(rootContact);
            updateFooterVisibility();
            contactList.setSelection(contactListAdapter.popPosition());
            showContactDetail(rootContact);
        } else {
            contactListAdapter.setShowAll(true);
            contactListAdapter.setRootContact(null);
            reloadContacts(null, false);
            showContactDetail(null);
        }
    }

    /**
     * The host must be a ScreenHome, since the cast throws otherwise. The adapter is attached to
     * the same screen here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        logDebug("on attach attivity");
        if (activity != null) {
            this.home = (ScreenHome)activity;
            this.contactListAdapter.attach(home);
        }
    }

    /**
     * onPreExecute shows a progress dialog on the UI thread. doInBackground runs the import and
     * maps its success to 1 or 0, and onPostExecute finishes the UI work.
     */
    class PhoneContactSyncTask extends AsyncTask<String, Void, Integer> {

        ProgressDialog progressDialog;

        @Override
        protected Integer doInBackground(String... params) {
            if (contactRepository.importPhoneContacts()) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The import flag is stored whatever the result. The screen and label updates are
            // skipped if the fragment is no longer attached, because getActivity() and getString()
            // need a host.
            ConfigurationStore.getInstance().putBoolean("PHONE_CONTACT_IMPORT", true, true);
            if (!isAdded()) {
                return;
            }
            Intent intent = new Intent(getActivity(), ScreenPhoneContacts.class);
            startActivity(intent);
            localContactText.setText(getString(R.string.local_contact) + " (" + contactRepository.getPhoneContacts().size() + ")");
            syncLocalContactButton.setVisibility(View.GONE);
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = UiHelper.createProgressDialog(getActivity(), R.string.string_matching_contact);
            progressDialog.show();
            super.onPreExecute();
        }

    }

}
