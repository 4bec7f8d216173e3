package com.pelnerio.norlevan.screen;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.ChatEngine;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.screen.fragment.ContactFragment;
import com.pelnerio.norlevan.screen.fragment.HistoryFragment;
import com.pelnerio.norlevan.screen.fragment.MeetingListFragment;
import com.pelnerio.norlevan.screen.fragment.MoreFragment;
import com.pelnerio.norlevan.screen.fragment.SearchableFragment;
import com.pelnerio.norlevan.screen.fragment.SearchableListFragment;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.utils.AppLog;

import app.ar.ChatUtils;
import app.databinding.shared.LoginManager;
import app.util.AsyncTaskHelper;
import storage.PrefStore;

import java.util.ArrayList;
import java.util.Set;

/**
 * The home screen: the contacts, history, meetings and more tabs in a pager, a search field that
 * filters the tab shown, and the action bar's title and back button, which the tabs set while they
 * select items, open a contact group or show the meeting history. A sign-in opens it with "login",
 * which loads the account's data. What another app shared (Main keeps it) goes to the chat the user
 * picks. It also signs the account out.
 */
public class ScreenHome extends BaseScreen {
    public static final int TAB_CONTACTS = 0;
    public static final int TAB_HISTORY = 1;
    public static final int meetingTabIndex = 2;
    public static final int TAB_MORE = 3;
    private static final int PICK_SHARE_CHAT = 1;
    private static final int[] TAB_TITLES = {R.string.string_contact, R.string.string_history,
            R.string.label_mcu_meeting, R.string.tab_more};

    private final Fragment[] tabs = new Fragment[4];
    private ViewPager pager;
    private EditText searchField;
    private int selectingTab = -1;
    private int shownTab = TAB_CONTACTS;
    private boolean historyMode;
    private NgnContact openedGroup;
    private Object sharedContent;

    public static void logDebug(String message) {
        AppLog.debug("HOME " + message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_home);
        pager = findViewById(R.id.home_pager);
        searchField = findViewById(R.id.home_search);
        pager.setOffscreenPageLimit(tabs.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return position == TAB_CONTACTS ? new ContactFragment()
                        : position == TAB_HISTORY ? new HistoryFragment()
                        : position == meetingTabIndex ? new MeetingListFragment() : new MoreFragment();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull android.view.ViewGroup container, int position) {
                Object tab = super.instantiateItem(container, position);
                tabs[position] = (Fragment) tab;
                return tab;
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < tabs.length; i++) {
                    if (i != position && tabs[i] instanceof SearchableFragment) ((SearchableFragment) tabs[i]).onTabHidden();
                }
                if (searchField.length() > 0) searchField.setText("");
                shownTab = position;
                updateTitle();
            }
        });
        ((TabLayout) findViewById(R.id.home_tabs)).setupWithViewPager(pager);
        searchField.addTextChangedListener(new TextWatcher() {
            private boolean searching;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Fragment tab = tabs[shownTab];
                String query = s.toString();
                if (tab instanceof SearchableFragment) {
                    ((SearchableFragment) tab).filter(query);
                } else if (tab instanceof SearchableListFragment && ((SearchableListFragment) tab).isSearchEnabled()) {
                    SearchableListFragment list = (SearchableListFragment) tab;
                    if (query.isEmpty()) {
                        list.onSearchCancelled();
                    } else {
                        if (!searching) list.onSearchStarted();
                        list.onSearch(query);
                    }
                }
                searching = !query.isEmpty();
            }
        });
        updateTitle();

        if (getIntent().getBooleanExtra("login", false)) {
            getEngine().onLoggedIn(true);
        }
        sharedContent = takeSharedContent();
        if (sharedContent != null) {
            startActivityForResult(ScreenContactPicker.createIntent(this, false), PICK_SHARE_CHAT);
        }
    }

    /**
     * What Main kept of another app's share, in the form ScreenChat.openChatWithShare takes: the text, the
     * images' URIs, or the file's URI (null: nothing shared). It is taken once.
     */
    private Object takeSharedContent() {
        PrefStore text = new PrefStore(this, "norlevan.webshare");
        PrefStore files = new PrefStore(this, "norlevan.fileshare");
        Object content = text.getString("content", null);
        Set<String> uris = files.getStringSet("file_uris", null);
        if (content == null && uris != null) {
            ArrayList<Uri> list = new ArrayList<>();
            for (String uri : uris) list.add(Uri.parse(uri));
            content = list;
        } else if (content == null) {
            String uri = files.getString("media_uri", files.getString("uri", null));
            content = uri == null ? null : Uri.parse(uri);
        }
        text.edit().clear().commit();
        files.edit().clear().commit();
        return content;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_SHARE_CHAT && resultCode == RESULT_OK && sharedContent != null) {
            String userId = data.getStringArrayListExtra(ScreenContactPicker.RESULT_SELECTED).get(0);
            ScreenChat.openChatWithShare(this, ChatUtils.withDefaultSuffix(userId), sharedContent);
        }
    }

    private void updateTitle() {
        int tab = pager.getCurrentItem();
        if (tab == TAB_CONTACTS && openedGroup != null) {
            setTitle(openedGroup.getDisplayName());
        } else {
            setTitle(TAB_TITLES[tab]);
        }
        setBackButtonVisible(tab == TAB_CONTACTS ? openedGroup != null : tab == meetingTabIndex && historyMode);
    }

    public void setBackButtonVisible(boolean visible) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
        }
    }

    /** Off while a list is touched, so the drag stays the list's. */
    public void setPagingEnabled(boolean enabled) {
        pager.requestDisallowInterceptTouchEvent(!enabled);
    }

    public void setTabMode(int tab, boolean selecting) {
        selectingTab = selecting ? tab : (selectingTab == tab ? -1 : selectingTab);
        if (!selecting) updateTitle();
    }

    public void updateSelectedCount(int tab, int count) {
        if (tab == selectingTab) {
            setTitle(getResources().getQuantityString(R.plurals.selected_count, count, count));
        }
    }

    public String getSearchText() {
        return searchField.getText().toString();
    }

    public boolean isSearchActive() {
        return searchField.length() > 0;
    }

    public boolean isInBackground() {
        return paused;
    }

    /** A contact group opened in the contacts tab (null: back at the top). */
    public void onContactSelected(NgnContact contact) {
        openedGroup = contact != null && contact.isGroup() && !contact.isGroupRoot() ? contact : null;
        updateTitle();
    }

    public void onGroupOpened() {
        setBackButtonVisible(true);
    }

    public void setHistoryMode(boolean historyMode) {
        this.historyMode = historyMode;
        updateTitle();
    }

    public void updateHistoryState(boolean empty, boolean selecting) {
        if (!selecting && selectingTab == meetingTabIndex) setTabMode(meetingTabIndex, false);
        refreshMenuItems();
    }

    public void refreshMenuItems() {
        invalidateOptionsMenu();
    }

    @Override
    public void doJoinMeeting(MCUMeeting meeting, boolean showConferenceScreen) {
        super.doJoinMeeting(meeting, showConferenceScreen);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        int tab = pager.getCurrentItem();
        ContactFragment contacts = (ContactFragment) tabs[TAB_CONTACTS];
        MeetingListFragment meetings = (MeetingListFragment) tabs[meetingTabIndex];
        if (isSearchActive()) {
            searchField.setText("");
        } else if (tab == TAB_CONTACTS && contacts != null && contacts.isSelectionMode()) {
            contacts.resetSelection();
            setTabMode(TAB_CONTACTS, false);
        } else if (tab == TAB_CONTACTS && contacts != null && openedGroup != null) {
            contacts.refreshSelectedContact();
        } else if (tab == meetingTabIndex && meetings != null && meetings.exitSelectionMode()) {
            setHistoryMode(false);
        } else {
            moveTaskToBack(true);
        }
    }

    /** The recorded video picked in the More tab (request 100) plays in the app's video player. */
    @Override
    protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            Intent player = new Intent(this, ScreenVideoPlayer.class);
            player.putStringArrayListExtra("VP-playlist", data.getStringArrayListExtra("camera_results"));
            startActivity(player);
            return true;
        }
        return super.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void handleLoginReplaced(int operationCode) {
        logout(operationCode, false);
    }

    /**
     * Signs the account out: with confirm, after the user agrees. The login server hears of it
     * unless the server itself ended the session (logoutCode 0 or more, as in LOGOUT_CODE); the
     * SIP registration and chat stop, and the sign-in screen opens.
     */
    public void logout(final int logoutCode, boolean confirm) {
        if (confirm) {
            openDialog(R.string.confirm, getString(R.string.confirm_sign_out), R.string.string_yes_dialog,
                    (dialog, which) -> logout(logoutCode, false), R.string.string_cancel, null);
            return;
        }
        final LoginManager loginManager = new LoginManager(this);
        AsyncTaskHelper.executeParallel(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return logoutCode >= 0 || loginManager.logout();
            }

            @Override
            protected void onPostExecute(Boolean signedOut) {
                logDebug("signed out with the server ? " + signedOut);
                getEngine().getRegistrationManager().unregister(ScreenHome.this);
                ChatEngine.getInstance().stop();
                getEngine().prepareLogout();
                getEngine().resetLogin();
                Intent intent = new Intent(ScreenHome.this, ScreenSignIn.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }
}
