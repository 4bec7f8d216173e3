/*
 * Shows the meeting tab: one ExpandableListView that switches between a room adapter and a history
 * adapter. The room adapter lists upcoming and ongoing meetings, a history-records entry, then
 * NgnDorvoRia groups. The history adapter lists past and cancelled meetings grouped by date, with
 * checkbox deletion. LoadMeetingsTask pulls meetings from the meeting manager in the background
 * and hands them to the adapters on the UI thread, and update() reacts to meeting-manager and
 * group-chat notifications. The fragment flag selectionMode means the history adapter is on
 * screen, while the history adapter's own flag means its checkboxes are showing.
 */
package com.pelnerio.norlevan.screen.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.ListScrollListener;
import com.pelnerio.norlevan.customview.SwipeRefreshLayout;
import com.pelnerio.norlevan.im.ImHistoryManager;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MeetingUtils;
import com.pelnerio.norlevan.screen.BaseScreen;
import com.pelnerio.norlevan.screen.ScreenGroupInfo;
import com.pelnerio.norlevan.screen.ScreenHome;
import com.pelnerio.norlevan.screen.ScreenInspectionForCSI;
import com.pelnerio.norlevan.screen.ScreenJoinMeetingById;
import com.pelnerio.norlevan.screen.ScreenMCUCreateNewMeeting_ChinaMobile;
import com.pelnerio.norlevan.service.CoreDataLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnDorvoRia;
import org.norlevan.ngn.utils.DateTimeUtils;
import org.norlevan.ngn.utils.StringUtil;

import app.util.AsyncTaskHelper;
import app.util.DateFormatter;
import app.util.NetworkUtils;
import app.util.UiHelper;

import app.ar.ChatUtils;
import app.meeting.api.MeetingApi;
import app.dorvoria.GroupAction;
import app.dorvoria.DorvoRiaManager;
import app.dorvoria.MeetingGroups;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import app.settings.UserAccount;

/**
 * Registered as an Observer of the meeting manager and the group-chat observable in onCreateView,
 * so update() can rebuild the lists when either one notifies.
 */
public class MeetingListFragment extends SearchableListFragment implements Observer
{
    /**
     * Created once in the constructor and never reassigned, so its grouped meetings and checkbox
     * selection belong to the fragment instance rather than to a particular view.
     */
    private HistoryMeetingAdapter historyAdapter;
    /**
     * Created once in the constructor like the history adapter; it holds the scheduled meetings
     * and NgnDorvoRia groups shown in the room view.
     */
    private MeetingRoomAdapter roomAdapter;
    /**
     * Shared by both adapters. Whichever adapter setAdapter installed last decides what is drawn
     * and which adapter a group or child position refers to, which is why click handlers first
     * check selectionMode.
     */
    private ExpandableListView meetingList;
    /**
     * Package-visible so the anonymous listeners and the task can stop or enable pull-to-refresh;
     * it is disabled while checkboxes are showing and whenever the list is not scrolled to its
     * top.
     */
    SwipeRefreshLayout refreshLayout;
    
    /**
     * Holds the create, join and inspection buttons; hidden while the history view is showing and
     * made visible again by exitSelectionMode.
     */
    private View menuLayout;
    /**
     * Holds the select-all and delete buttons; it is visible only while the history adapter is in
     * checkbox mode.
     */
    private View deleteBar;
    /**
     * The select-all button's current text doubles as its state: its click handler compares that
     * text with the select_all string to choose between selecting all and clearing.
     */
    Button selectAllButton, deleteButton;
    
    /**
     * Set in onAttach and again in onActivityCreated by casting the host activity, so this
     * fragment can only be hosted by a ScreenHome.
     */
    private ScreenHome home;
    
    /**
     * Written by history-only loads with the loader's total record count; onPostExecute marks
     * paging finished once the history adapter holds that many meetings.
     */
    private int loadedCount;
    /**
     * Created in onCreateView, so loadMeetings and the LoadMeetingsTask constructor, which both
     * call it, need the view to have been created first.
     */
    private ListScrollListener scrollListener;
    /**
     * True from the end of onCreateView until onDestroyView; setUserVisibleHint checks it so
     * applyPendingAdapter never runs against a list that does not exist yet.
     */
    private boolean viewCreated;
    /**
     * Set when a load finishes while the fragment is not added; applyPendingAdapter consumes it on
     * resume or when the tab becomes visible.
     */
    private boolean adapterPending;
    /**
     * True while the history adapter is on the list, entered by tapping the history-records entry;
     * unrelated to the history adapter's own selectionMode, which controls checkboxes.
     */
    private boolean selectionMode = false;
    /**
     * True from onPreExecute to onPostExecute of a LoadMeetingsTask; only loadMeetings checks it
     * before starting a load, the paging and observer paths do not.
     */
    private boolean loading;
    /**
     * Holds 1000, the same priority value that pinGroup writes for a pinned group and that
     * updateGroups and getGroupMenuItems compare against as a literal.
     */
    private final int pinnedPriority;
    
    /**
     * The adapters are built here without an inflater; onAttach supplies one through attach before
     * any row can be drawn.
     */
    public MeetingListFragment()
    {
        pinnedPriority = 1000;
        historyAdapter = new HistoryMeetingAdapter();
        roomAdapter = new MeetingRoomAdapter();
    }
    
    /**
     * Installs the room adapter after a load finished while the fragment was not added, and
     * returns the list to the room view.
     */
    private void applyPendingAdapter()
    {
        if (!adapterPending)
        {
            return;
        }

        // The flag is cleared before the null checks, so a missing list or adapter drops the
        // pending switch instead of keeping it for the next resume.
        adapterPending = false;
        if (meetingList == null || roomAdapter == null)
        {
            return;
        }
        meetingList.setAdapter(roomAdapter);
        // The room adapter is now on screen, so the fragment flag must no longer claim the history
        // view.
        selectionMode = false;
        expandAllGroups();
        roomAdapter.notifyDataSetChanged();
    }

    /**
     * Expands every group of whichever adapter the list currently holds; since onGroupClick
     * consumes group clicks, groups stay open after this.
     */
    private void expandAllGroups()
    {
        ExpandableListAdapter expAdapter = meetingList.getExpandableListAdapter();
        if (expAdapter == null)
        {
            return;
        }

        // Locks the adapter itself, the same monitor taken by the synchronized room-adapter
        // updateGroups and by onPostExecute, so the count does not change while groups are
        // expanded.
        synchronized (expAdapter)
        {
            for (int i = 0; i < expAdapter.getGroupCount(); i++)
            {
                meetingList.expandGroup(i);
            }
        }
    }

    /**
     * Looks for the chairman among the meeting's participants first, matching user ids without
     * regard to case, and only then asks the contact manager; returns null when the meeting has no
     * chairman id.
     */
    private static NgnContact findChairmanContact(MCUMeeting meeting)
    {
        String chairmanId = meeting.getChairmanId();
        if (TextUtils.isEmpty(chairmanId))
        {
            return null;
        }

        // Each participant's contact and user id are dereferenced here, so every participant is
        // expected to carry a contact with a non-null id.
        for (MCUMeetingParticipant participant : meeting.getParticipants().getData())
        {
            if (participant.getContact().getUserId().equalsIgnoreCase(chairmanId))
            {
                return participant.getContact();
            }
        }

        // The contact manager's answer is returned as is, so the caller still has to handle a null
        // result, as both getChildView methods do.
        return NotificationEngine.getInstance().getContactManager().findContactById(chairmanId);
    }

    /**
     * Joins the members' display names with a comma and a space: members A, B and C give "A, B,
     * C", a single member gives just its name, and no members give an empty string.
     */
    public static String buildMemberNames(NgnDorvoRia group)
    {
        List<NgnContact> members = group.getListMembers();
        if (members.isEmpty())
        {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        builder.append(members.get(0).getDisplayName());
        int size = members.size();
        for (int i = 1; i < size; i++)
        {
            NgnContact member = members.get(i);
            builder.append(", ");
            builder.append(member.getDisplayName());
        }
        return builder.toString();
    }

    /**
     * Builds the two long-press options for a group, and the dialog listener later matches the
     * chosen option by its text.
     */
    private String[] getGroupMenuItems(NgnDorvoRia group, int childPosition)
    {
        String[] items = new String[2];
        // Unpin is offered only for the first child with priority 1000, because updateGroups puts
        // such a group first; any other group is offered pin.
        items[0] = getString(childPosition == 0 && group.getPriority() == 1000
            ? R.string.unpin_on_top
            : R.string.pin_on_top);
        // The creator of the group, as decided by ScreenGroupInfo.isCreatorOf, gets delete, and
        // anyone else gets leave.
        items[1] = getString(ScreenGroupInfo.isCreatorOf(group)
            ? R.string.delete_meeting_group
            : R.string.leave_meeting_group);
        return items;
    }

    /**
     * For a history meeting that has a matching group chat, stores created time plus duration as
     * the chat's meeting end time and saves the chat.
     */
    private void updateChatEndTime(MCUMeeting meeting)
    {
        NgnGroupChat chat = NotificationEngine.getInstance().getChatManager().getGroupChat(ChatUtils.withAltSuffix(meeting.getId()));
        if (chat == null || meeting.getStatus() != MCUMeeting.Status.History)
        {
            return;
        }

        // The duration is scaled by 1000 before being added: created time 1,000,000 with duration
        // 60 gives an end time of 1,060,000.
        long endTime = meeting.getCreatedTime() + (meeting.getDuration() * 1000);
        // The end time equals the created time only when the duration is zero, and then the chat
        // is left untouched.
        if (endTime == meeting.getCreatedTime())
        {
            return;
        }

        chat.setEndMeetingTime(endTime);
        NotificationEngine.getInstance().getChatManager().updateGroupChat(chat);
    }

    /**
     * Checks or unchecks one history row. Only history and cancelled meetings can be checked, and
     * the first toggle also switches the adapter into checkbox mode.
     */
    private void toggleMeetingSelection(MCUMeeting meeting, View view)
    {
        if (meeting.getStatus() != MCUMeeting.Status.History && meeting.getStatus() != MCUMeeting.Status.Cancelled)
        {
            return;
        }

        // Captured before toggling, so the comparison below detects the moment checkbox mode turns
        // on and only then switches the tab mode and shows the delete bar.
        boolean isSelecting = historyAdapter.isSelectingItems();
        historyAdapter.toggleSelection(meeting);
        refreshLayout.setEnabled(!historyAdapter.isSelectingItems());

        // Pull-to-refresh has already been disabled above while checkboxes are showing, so a swipe
        // cannot reload the list in the middle of a selection.
        if (isSelecting != historyAdapter.isSelectingItems())
        {
            home.setTabMode(ScreenHome.meetingTabIndex, true);
            deleteBar.setVisibility(View.VISIBLE);
        }

        if (historyAdapter.isSelectingItems())
        {
            updateDeleteButton();
            refreshSelectAllButton();
            // With a row view at hand its checkbox is flipped directly; callers that then notify
            // the adapter redraw it from selectedMeetings anyway.
            if (view != null)
            {
                CheckBox checkBox = (CheckBox)view.findViewById(R.id.meeting_item_checkbox);
                checkBox.toggle();
            }
        }
        else
        {
            home.setTabMode(ScreenHome.meetingTabIndex, false);
            deleteBar.setVisibility(View.GONE);
        }
    }

    /**
     * Three selected meetings give the delete string followed by " (3)"; with none selected the
     * button shows the plain string and is disabled.
     */
    private void updateDeleteButton()
    {
        int size = HistoryMeetingAdapter.getSelectedMeetings(historyAdapter).size();
        if (size > 0)
        {
            deleteButton.setText(getString(R.string.string_delete) + " (" + size + ")");
            deleteButton.setEnabled(true);
        }
        else
        {
            deleteButton.setText(getString(R.string.string_delete));
            deleteButton.setEnabled(false);
        }
    }

    /**
     * Compares the checked meetings with the selectable ones, which are history and cancelled
     * meetings, and labels the button with the action that a tap will perform.
     */
    private void refreshSelectAllButton()
    {
        if (!historyAdapter.isSelectingItems())
        {
            return;
        }

        int selected = HistoryMeetingAdapter.getSelectedMeetings(historyAdapter).size();
        int total = HistoryMeetingAdapter.getAllMeetings(historyAdapter).size();
        // When the counts are equal the button offers deselect all; with nothing selectable, 0
        // equals 0, so it also shows deselect all.
        if (selected == total)
        {
            selectAllButton.setText(home.getString(R.string.deselect_all));
        }
        else
        {
            selectAllButton.setText(home.getString(R.string.select_all));
        }
    }

    /**
     * These static helpers let the nested and anonymous classes reach fragment state; each one
     * only forwards to a field or a private method.
     */
    static ScreenHome getHomeScreen(MeetingListFragment fragment)
    {
        return fragment.home;
    }

    static MeetingRoomAdapter getRoomAdapter(MeetingListFragment fragment)
    {
        return fragment.roomAdapter;
    }

    static HistoryMeetingAdapter getHistoryAdapter(MeetingListFragment fragment)
    {
        return fragment.historyAdapter;
    }

    static ListScrollListener getScrollListener(MeetingListFragment fragment)
    {
        return fragment.scrollListener;
    }

    static ExpandableListView getMeetingList(MeetingListFragment fragment)
    {
        return fragment.meetingList;
    }

    static View getMenuLayout(MeetingListFragment fragment)
    {
        return fragment.menuLayout;
    }

    /**
     * Only sets the flag; the caller also has to swap the adapter and hide the menu, as the
     * history-entry branch of onChildClick does.
     */
    static void setSelectionMode(MeetingListFragment fragment, boolean selectionMode)
    {
        fragment.selectionMode = selectionMode;
    }

    static void refreshExpansion(MeetingListFragment fragment)
    {
        fragment.expandAllGroups();
    }

    static String[] getGroupMenu(MeetingListFragment fragment, NgnDorvoRia group, int childPosition)
    {
        return fragment.getGroupMenuItems(group, childPosition);
    }

    static void handleSelection(MeetingListFragment fragment, MCUMeeting meeting, View view)
    {
        fragment.toggleMeetingSelection(meeting, view);
    }

    static void refreshDeleteButton(MeetingListFragment fragment)
    {
        fragment.updateDeleteButton();
    }

    static void refreshSelectAllState(MeetingListFragment fragment)
    {
        fragment.refreshSelectAllButton();
    }
    
    // APIs for screen
    public boolean exitSelectionMode()
    {
        // Returns false when the history view is not showing, so the caller can tell whether this
        // call changed anything.
        if(!selectionMode)
            return false; 
        // Restores the menu and drops any checkbox selection before putting the room adapter back
        // on the list.
        menuLayout.setVisibility(View.VISIBLE);
        selectionMode = false;
        historyAdapter.clearSelection();
        deleteBar.setVisibility(View.GONE);
        
        meetingList.setAdapter(roomAdapter);
        
        // History paging does not apply to the room view; a LoadMeetingsTask built with
        // historyOnly turns it back on.
        scrollListener.setLoadMoreEnabled(false);
        
        expandAllGroups();
        
        return true;
    }
    
    /**
     * True when the history adapter holds no meetings at all, counting every meeting regardless of
     * status or of how many are checked.
     */
    public boolean isSelectionEmpty()
    {
        return HistoryMeetingAdapter.countMeetings(historyAdapter) <= 0;
    }
    
    /**
     * Leaves checkbox mode but stays in the history view, and lets pull-to-refresh work again.
     */
    public void resetSelection()
    {
        home.setTabMode(ScreenHome.meetingTabIndex, false);
        historyAdapter.clearSelection();
        refreshLayout.setEnabled(true);
        deleteBar.setVisibility(View.GONE);
    }
    
    /**
     * Flips checkbox mode on or off. Turning it off discards the selection in switchSelectionMode,
     * and the following notify redraws the rows without checkboxes.
     */
    public void toggleSelectionMode()
    {
        historyAdapter.switchSelectionMode();
        historyAdapter.notifyDataSetChanged();
        refreshLayout.setEnabled(!historyAdapter.isSelectingItems());
        if (historyAdapter.isSelectingItems())
        {
            home.setTabMode(ScreenHome.meetingTabIndex, true);
            deleteBar.setVisibility(View.VISIBLE);
            updateDeleteButton();
            refreshSelectAllButton();
        }
        else
        {
            home.setTabMode(ScreenHome.meetingTabIndex, false);
            deleteBar.setVisibility(View.GONE);
        }
        // This reads the same flag as isSelectingItems, so the home menu is refreshed only when
        // checkbox mode has just turned on.
        if (HistoryMeetingAdapter.isSelecting(historyAdapter))
        {
            home.refreshMenuItems();
        }
    }
    
    public boolean hasSelectionActive()
    {
        return historyAdapter.isSelectingItems();
    }
    
    public boolean isSelectionModeActive()
    {
        return selectionMode;
    }
    
    public void notifyRoomAdapter()
    {
        if(roomAdapter != null)
            roomAdapter.notifyDataSetChanged();
    }

    /**
     * Also run at the end of onCreateView, so every newly created view starts with a full load.
     */
    public void reloadMeetings()
    {
        loadMeetings(false);
    }
    
    /**
     * Starts a refresh-style load unless one is running, in which case a toast reports the
     * duplicate request.
     */
    public void loadMeetings(boolean forceReload) {
        if (!loading) {
            scrollListener.setReloading(true);
            // The task runs history-only when the history view is showing, starts at page index 0,
            // and shows the refresh spinner because refreshing is true.
            AsyncTaskHelper.executeParallel(new LoadMeetingsTask(true, false, 0, selectionMode), new Void[0]);
        } else {
            // AppContext is used rather than the activity, so the toast does not depend on home
            // having been set.
            Toast.makeText(
                    AppContext.getContext(),
                    AppContext.getContext().getString(R.string.text_duplicate_loading_meetings),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Search is turned off for this tab, so the search callbacks below are left empty.
     */
    @Override
    public boolean isSearchEnabled()
    {
        return false;
    }
    
    @Override
    public void onSearchStarted()
    {
    }
    
    @Override
    public void onSearch(String query)
    {
    }
    
    @Override
    public void onSearchCancelled()
    {
    }
    
    /**
     * Shared by both adapters: room rows fill statusIcon, redDot and joinButton, history rows fill
     * checkBox, and the fields a layout lacks stay null.
     */
    private static class MeetingViewHolder
    {
        ImageView statusIcon;
        ImageView redDot;
        TextView nameText;
        TextView timeText;
        TextView creatorText;
        Button joinButton;
        public View bottomRow;
        CheckBox checkBox;
    }
    
    /**
     * Sets home again from the activity, which is the same instance that onAttach already stored.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        home = (ScreenHome) getActivity();
    }
    
    /**
     * Gives both adapters the activity's inflater; this must happen before the list asks for any
     * row or header view.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (activity != null)
        {
            home = (ScreenHome)activity;
            // A null activity skips this, which would leave the adapters without an inflater.
            historyAdapter.attach(home);
            
            roomAdapter.attach(home);
        }
        
    }
    
    private boolean isInSelectionMode()
    {
        return selectionMode;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Both registrations are undone with deleteObserver in onDestroyView, so update() is tied
        // to the lifetime of the view.
        NotificationEngine.getInstance().getMeetingManager().addObserver(this);
        NotificationEngine.getInstance().getChatManager().getGroupObservable().addObserver(this);
        // Inflated without a parent; the fragment machinery attaches the returned view.
        View view = inflater.inflate(R.layout.screen_tab_meeting_china_mobile, null);
        
        meetingList = (ExpandableListView) view.findViewById(android.R.id.list);
        meetingList.setDivider(null);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        deleteBar = view.findViewById(R.id.layout_delete);
        selectAllButton = (Button) deleteBar.findViewById(R.id.btn_selectall);
        deleteButton = (Button) deleteBar.findViewById(R.id.btn_delete_meeting);
        
        // Each new view starts in the room view, whatever the fragment showed before its view was
        // destroyed.
        meetingList.setAdapter(roomAdapter);
        selectionMode = false;
        
        loadedCount = 0;
        
        // The empty layout is attached to the list here and is expected to contain the
        // start_meeting button used below.
        View emptyView = UiHelper.setEmptyLayout(inflater, meetingList, R.layout.view_meeting_empty);

        View historyStart = emptyView.findViewById(R.id.start_meeting);
        // The empty view's start button opens meeting creation through startActivityForResult with
        // request code 77, while the menu's create button uses plain startActivity.
        historyStart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent createMeetingIntent = new Intent(getHomeScreen(MeetingListFragment.this),
                        ScreenMCUCreateNewMeeting_ChinaMobile.class);
                startActivityForResult(createMeetingIntent,77);
            }
        });
        
        
        // Makes the empty view clickable with no action, so taps on it do nothing.
        emptyView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

            }
        });
        

        menuLayout = view.findViewById(R.id.layout_meeting_menus);	
        // Guests get a disabled create button and no click listener.
        if (UserAccount.getInstance().isGuest() )
        {
            menuLayout.findViewById(R.id.create_meeting).setEnabled(false);
        }
        else
        {
            menuLayout.findViewById(R.id.create_meeting).setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    Intent createMeetingIntent = new Intent(getActivity(), ScreenMCUCreateNewMeeting_ChinaMobile.class);
                    startActivity(createMeetingIntent);
                }
            });
        }
        
        
        menuLayout.findViewById(R.id.join_meeting).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                BaseScreen.showScreen(getActivity(), ScreenJoinMeetingById.class);
            }
        });
        
        // The inspection button is visible only when NgnProject.isCsiBuild() is true, and its
        // listener is attached either way.
        menuLayout.findViewById(R.id.btnInspection).setVisibility(!NgnProject.isCsiBuild() ? View.GONE : View.VISIBLE);
        menuLayout.findViewById(R.id.btnInspection).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // An empty value for the inspection server preference shows a notice dialog
                // instead of opening the inspection screen.
                String link = NotificationEngine.getInstance().getPreferences()
                    .getString("XPERT_INSPECTION_SERVER", "");
                if (link.isEmpty())
                {
                    ((BaseScreen)getActivity()).openDialog(R.string.notice, R.string.string_no_inspection_access, R.string.string_done, null);
                }
                else
                {
                    BaseScreen.showScreen(getActivity(), ScreenInspectionForCSI.class);
                }
                
            }
        });

        // refresh layout
        refreshLayout.setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_red_dark);
        // Pull-to-refresh: without a network the spinner is stopped at once, and it is also
        // stopped rather than starting a second load while the scroll listener is still paging.
        refreshLayout.setOnRefreshListener(new androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                
                // The true argument is passed through as checkNetworkAvailable's notify flag, the
                // same flag onLoadMore passes from shouldNotify.
                if (!NetworkUtils.checkNetworkAvailable(getHomeScreen(MeetingListFragment.this), true))
                {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                // reloadMeetings also refuses when the loading flag is set, so these two checks
                // together guard against overlapping loads.
                if (!getScrollListener(MeetingListFragment.this).isLoading())
                {
                    reloadMeetings();
                }
                else
                {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        
        // Chooses the action from the button's current label, then refreshes both buttons so the
        // label flips between select all and deselect all.
        selectAllButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The label comparison works because refreshSelectAllButton writes exactly one of
                // the two strings from home.
                if(selectAllButton.getText().toString().equals(getHomeScreen(MeetingListFragment.this).getString(R.string.select_all)))
                {
                    getHistoryAdapter(MeetingListFragment.this).selectAll();
                }
                else
                {
                    // A fresh empty list replaces the selection rather than clearing the old one,
                    // so any caller still holding the old list keeps its contents.
                    HistoryMeetingAdapter.setSelectedMeetings(getHistoryAdapter(MeetingListFragment.this), new ArrayList<MCUMeeting>());
                    getHistoryAdapter(MeetingListFragment.this).notifyDataSetChanged();
                }
                
                refreshDeleteButton(MeetingListFragment.this);
                refreshSelectAllState(MeetingListFragment.this);
            }
        });
        
        // Deletes the checked meetings on the server, and DeleteMeetingsTask's onPostExecute
        // removes them locally once the call succeeds.
        deleteButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Unlike onRefresh, this uses isNetworkAvailable, so there is no user notice; the
                // tap simply does nothing.
                if(!NetworkUtils.isNetworkAvailable(getHomeScreen(MeetingListFragment.this)))
                {
                    return;
                }
                if (HistoryMeetingAdapter.getSelectedMeetings(getHistoryAdapter(MeetingListFragment.this)).size() > 0)
                {
                    // The task copies only the ids in its constructor, and the local removal later
                    // walks the adapter's selection as it stands at that time.
                    AsyncTaskHelper.executeParallel(new DeleteMeetingsTask(HistoryMeetingAdapter.getSelectedMeetings(getHistoryAdapter(MeetingListFragment.this))), new Void[0]);
                }
            }
        });
        
        
        
        // Consumes every group click so headers never collapse the groups that expandAllGroups
        // opened.
        meetingList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
            {
                return true;
            }
        });
        
        // Routes a tap by view. In the history view a tap toggles a checkbox while selecting and
        // opens details otherwise; in the room view it enters history, opens a meeting, or opens
        // group info.
        meetingList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
                // selectionMode decides which adapter is installed, so positions are read from
                // that adapter's data.
                if (isInSelectionMode())
                {
                    Object meetingObj = getHistoryAdapter(MeetingListFragment.this).getChild(groupPosition, childPosition);
                    if (meetingObj instanceof MCUMeeting)
                    {
                        MCUMeeting meeting = (MCUMeeting) meetingObj;
                        if (getHistoryAdapter(MeetingListFragment.this).isSelectingItems())
                        {
                            handleSelection(MeetingListFragment.this, meeting, v);
                        }
                        else
                        {
                            BaseScreen.viewMeetingDetails(getHomeScreen(MeetingListFragment.this), meeting.getId(), false, true);
                        }
                    }
                }
                else
                {
                    Object meetingObj = getRoomAdapter(MeetingListFragment.this).getChild(groupPosition, childPosition);
                    if (meetingObj instanceof MCUMeeting)
                    {
                        MCUMeeting meeting = (MCUMeeting) meetingObj;
                        // Id "1" is the history-records entry built in LoadMeetingsTask and in
                        // update(); tapping it hides the menu, installs the history adapter and
                        // marks the history view.
                        if (meeting.getId().equals("1"))
                        {
                            getMenuLayout(MeetingListFragment.this).setVisibility(View.GONE);
                            getMeetingList(MeetingListFragment.this).setAdapter(getHistoryAdapter(MeetingListFragment.this));
                            setSelectionMode(MeetingListFragment.this, true);                                              
                            refreshExpansion(MeetingListFragment.this);
                            getHomeScreen(MeetingListFragment.this).setHistoryMode(true);
                        }
                        else
                        {
                            BaseScreen.viewMeetingDetails(getHomeScreen(MeetingListFragment.this), meeting.getId(), false, true);
                        }
                        
                    }
                    else if (meetingObj instanceof NgnDorvoRia)
                    {
                        NgnDorvoRia group = (NgnDorvoRia) meetingObj;
                        Intent intent = new Intent(getHomeScreen(MeetingListFragment.this), ScreenGroupInfo.class);
                        intent.putExtra("group", group);
                        startActivity(intent);
                    }
                }
                return true;
            }
        });
        
        // Long-press applies only to child rows; it treats id as a packed position and returns
        // false for headers so they get the default handling.
        meetingList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id)
            {
                // The group and child indexes are unpacked from id rather than derived from the
                // flat list position.
                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
                {
                    final int childPosition = ExpandableListView.getPackedPositionChild(id);
                    final int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    
                    // In the history view a long-press starts checkbox mode if needed and toggles
                    // the row, then redraws the list and refreshes the home menu.
                    if (isInSelectionMode())
                    {
                        // The bounds check accepts a group index equal to the count, and the
                        // history getChild then returns null for it, so the instanceof test below
                        // stops there.
                        if(groupPosition < 0 || groupPosition > getHistoryAdapter(MeetingListFragment.this).getGroupCount())
                            return false;
                        Object meetingObj = getHistoryAdapter(MeetingListFragment.this).getChild(groupPosition, childPosition);
                        if (meetingObj instanceof MCUMeeting)
                        {
                            MCUMeeting meeting = (MCUMeeting) meetingObj;
                            handleSelection(MeetingListFragment.this, meeting, view);
                            
                            getHistoryAdapter(MeetingListFragment.this).notifyDataSetChanged();
                            if (HistoryMeetingAdapter.isSelecting(getHistoryAdapter(MeetingListFragment.this)))
                            {
                                getHomeScreen(MeetingListFragment.this).refreshMenuItems();
                            }
                        }
                    }
                    else
                    {
                        // In the room view, a long-press on a NgnDorvoRia row opens the pin and
                        // delete menu.
                        if(groupPosition < 0 || groupPosition > getRoomAdapter(MeetingListFragment.this).getGroupCount())
                            return false;
                        // show dialog
                        Object object = getRoomAdapter(MeetingListFragment.this).getChild(groupPosition, childPosition);
                        // A long-press on a meeting row in the room view is consumed without
                        // showing any menu.
                        if(!(object instanceof NgnDorvoRia))
                        {
                            return true;
                        }
                        final NgnDorvoRia c = (NgnDorvoRia) object;
                        
                        final String[] menuItems = getGroupMenu(MeetingListFragment.this, c, childPosition);

                        // Resources are captured so the dialog listener can match the chosen entry
                        // by its text against the same string resources that built the menu.
                        final Resources r = getResources();
                        getHomeScreen(MeetingListFragment.this).openDialog(
                            R.string.options, menuItems, new DialogInterface.OnClickListener()
                            {

                                @Override
                                public void onClick(DialogInterface dialog,
                                    int which)
                                {
                                    // The chosen entry is identified by comparing text, so the
                                    // options order does not matter, but two options with
                                    // identical text would be ambiguous.
                                    String item = menuItems[which];
                                    if(item.equals(r.getString(R.string.pin_on_top)))
                                    {
                                        getRoomAdapter(MeetingListFragment.this).pinGroup(c, true);
                                    }
                                    else if(item.equals(r.getString(R.string.unpin_on_top)))
                                    {
                                        getRoomAdapter(MeetingListFragment.this).pinGroup(c, false);
                                    }
                                    else if(item.equals(r.getString(R.string.delete_meeting_group)) ||
                                        item.equals(r.getString(R.string.leave_meeting_group)))
                                    {
                                        // Runs GroupAction with code 1 on the group; success needs
                                        // no action here, and failure shows a can_not_delete_group
                                        // toast.
                                        GroupAction groupAction = new GroupAction(1, c);
                                        groupAction.setListener(new GroupAction.GroupActionListener()
                                        {
                                            
                                            @Override
                                            public void onSuccess()
                                            {
                                               
                                            }
                                            
                                            @Override
                                            public void onFailure()
                                            {
                                                UiHelper.showToast(AppContext.getContext(), R.string.can_not_delete_group, Toast.LENGTH_LONG);
                                            }
                                        });
                                        groupAction.execute();
                                    }
                                    
                                }
                            }, "");
                    }
                    return true;
                }
                
                return false;
            }
        });
        
        // Drives pull-to-refresh enabling while scrolling and, in the history view, loads further
        // pages of history meetings.
        scrollListener = new ListScrollListener(getActivity(), meetingList) 
        {
            @Override
            public void onListScrolled(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // topPosition is the top edge of the first visible child; the list counts as at
                // its top only when the first item is 0 and that edge is at least 0.
                int topPosition = 0;
                ExpandableListView meetingListView = getMeetingList(MeetingListFragment.this);
                if (meetingListView != null && meetingListView.getChildCount() != 0)
                {
                    topPosition = getMeetingList(MeetingListFragment.this).getChildAt(0).getTop();
                }

                if (!getHistoryAdapter(MeetingListFragment.this).isSelectingItems())
                {
                    // Scrolled 5 pixels gives a top of -5 and disables refresh, and back at rest
                    // with a top of 0 refresh is enabled again; this is skipped while checkboxes
                    // are showing.
                    if (firstVisibleItem == 0 && topPosition >= 0)
                    {
                        refreshLayout.setEnabled(true);
                    }
                    else
                    {
                        refreshLayout.setEnabled(false);
                    }
                }

            }
            
            // Called by the scroll listener when more items are wanted; only the history view
            // actually pages.
            @Override
            public void onLoadMore(int dragState)
            {
                // Without a network, paging is switched off and the listener is marked
                // disconnected; shouldNotify decides whether checkNetworkAvailable tells the user.
                if (isInSelectionMode())
                {
                    if (!NetworkUtils.checkNetworkAvailable(getHomeScreen(MeetingListFragment.this), getScrollListener(
                        MeetingListFragment.this).shouldNotify()))
                    {
                        getScrollListener(MeetingListFragment.this).setLoadMoreEnabled(false);
                        getScrollListener(MeetingListFragment.this).setConnected(false);
                        return;
                    }
                    else
                    {
                        getScrollListener(MeetingListFragment.this).setConnected(true);
                    }
                    // Marks the scroll listener busy; the task calls onLoadFinished on that
                    // listener when it ends.
                    setLoading(true);
                    // The number of meetings already held is the offset of the next page: 20 held
                    // asks for page index 20, while none held starts again at 0 with refreshing
                    // true.
                    if (HistoryMeetingAdapter.countMeetings(getHistoryAdapter(MeetingListFragment.this)) == 0)
                    {
                        AsyncTaskHelper.executeParallel(new LoadMeetingsTask(true, false, 0, true), new Void[0]);
                    }
                    else
                    {
                        AsyncTaskHelper.executeParallel(
                            new LoadMeetingsTask(false, false, HistoryMeetingAdapter.countMeetings(getHistoryAdapter(MeetingListFragment.this)), true), new Void[0]);
                    }
                }
                else
                {
                    // In the room view nothing is loaded here; refresh is enabled only when the
                    // drag has come to rest.
                    if (dragState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                    {
                        refreshLayout.setEnabled(true);
                    }
                    else
                    {
                        refreshLayout.setEnabled(false);
                    }
                }
            }
        };
        meetingList.setOnScrollListener(scrollListener);
        // Paging on the home screen is switched off while a finger is on the list and switched
        // back on when it lifts; returning false leaves the touch to the list.
        meetingList.setOnTouchListener(new View.OnTouchListener()
        {
            
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    getHomeScreen(MeetingListFragment.this).setPagingEnabled(false);
                    break;
                // ACTION_CANCEL falls through into ACTION_UP so paging is re-enabled whether the
                // gesture ends or is cancelled.
                case MotionEvent.ACTION_CANCEL:
                    
                case MotionEvent.ACTION_UP:
                    getHomeScreen(MeetingListFragment.this).setPagingEnabled(true);
                    break;
                }
                return false;
            }
        });
        // viewCreated is set just before the first load, so setUserVisibleHint can apply a pending
        // adapter from now on.
        viewCreated = true;
        reloadMeetings();
        return view;
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        viewCreated = false;
        // The observers added in onCreateView are removed here, so notifications stop once the
        // view is gone.
        NotificationEngine.getInstance().getMeetingManager().deleteObserver(this);
        NotificationEngine.getInstance().getChatManager().getGroupObservable().deleteObserver(this);
    }
    
    /**
     * Applies any room-adapter switch that was deferred while the fragment was not added.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        applyPendingAdapter();
    }

    /**
     * Applies a deferred room-adapter switch when the tab becomes visible, but only if the view
     * exists.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && viewCreated)
        {
            applyPendingAdapter();
        }
    }
    
    /**
     * May be called from the notifying thread, so the group refresh is posted to the UI thread,
     * and it runs for every notification whatever its source.
     */
    @Override
    public void update(Observable observable, final Object data)
    {
        // refresh meeting groups
        home.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                // Groups are reloaded and re-sorted on each notification; updateGroups keeps a
                // previously pinned group first by its id.
                List<NgnDorvoRia> groups = DorvoRiaManager.getInstance().getGroups();
                getRoomAdapter(MeetingListFragment.this).updateGroups(groups);
                getRoomAdapter(MeetingListFragment.this).notifyDataSetChanged();
                refreshExpansion(MeetingListFragment.this);
            }
        });
        
        // Only meeting-manager notifications carry a Bundle; this branch reads its type and code
        // and ignores codes other than 0 and 2.
        if (observable instanceof CoreDataLoader)
        {

            Bundle b = (Bundle) data;
            int code = 0;
            // Every Bundle from the loader is expected to have a type, because its text is
            // compared directly.
            if (b.getString("type").equals("meeting"))
            {
                CoreDataLoader.log(">> MEETING type = " + b.getString("type") + ", code = " + b.getInt("code"));
            }
            if (b.getString("type").equals("meeting"))
            {
                code = b.getInt("code");
                // Code 0 starts a fresh load from the start, with a spinner, and not history-only.
                if (code == 0)
                {
                    AsyncTaskHelper.executeParallel(new LoadMeetingsTask(true, true, 0, false), new Void[0]);
                }
                else if (code == 2)
                {
                    // Code 2 rebuilds both adapters from the loader's cached maps without a new
                    // query.
                    CoreDataLoader dataLoader = NotificationEngine.getInstance().getMeetingManager();
                    final Map<Integer, List<MCUMeeting> > meetingMap = dataLoader.getActiveMeetingsMap();
                    // The history map is merged into the map returned for active meetings, so that
                    // one map serves both lookups below.
                    meetingMap.putAll(dataLoader.getHistoryMap());
                    // Incoming and ongoing meetings plus the history-records entry form the
                    // schedule; setScheduledMeetings sorts them by date afterwards.
                    final List<MCUMeeting> scheduledMeetings = new ArrayList<>();
                    scheduledMeetings.addAll(meetingMap.get(MCUMeeting.Status.Incoming.getCode()));
                    scheduledMeetings.addAll(meetingMap.get(MCUMeeting.Status.Ongoing.getCode()));
                    Context context = AppContext.getContext();
                    String title = context.getString(R.string.meeting_history_records);
                    String description = context.getString(R.string.meeting_history_records_summary);
                    MCUMeeting historyEntry = new MCUMeeting(title, description);
                    // A date of Long.MAX_VALUE milliseconds sorts after every real meeting in
                    // setScheduledMeetings, keeping this entry last in the schedule.
                    historyEntry.setDate(new Date(Long.MAX_VALUE));
                    historyEntry.setStatus(MCUMeeting.Status.History);
                    historyEntry.setId("1");
                    scheduledMeetings.add(historyEntry);
                    
                    // Adapter changes are posted to the UI thread because update() may run on
                    // another thread.
                    home.runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            HistoryMeetingAdapter.setHistoryMeetings(getHistoryAdapter(MeetingListFragment.this), meetingMap.get(MCUMeeting.Status.History.getCode()));
                            getHistoryAdapter(MeetingListFragment.this).notifyDataSetChanged();
                            // updateHistoryState receives true when the history adapter holds no
                            // meetings, together with whether the history view is showing.
                            getHomeScreen(MeetingListFragment.this).updateHistoryState(HistoryMeetingAdapter.countMeetings(getHistoryAdapter(MeetingListFragment.this)) > 0 ? false : true, isInSelectionMode());
                            getRoomAdapter(MeetingListFragment.this).setScheduledMeetings(scheduledMeetings);
                            // The list switches to the room adapter only when the history view is
                            // not showing, so an open history view is not replaced.
                            if(scheduledMeetings.size() > 0 && !isInSelectionMode())
                            {
                                getMeetingList(MeetingListFragment.this).setAdapter(getRoomAdapter(MeetingListFragment.this));
                            }
                            
                            refreshExpansion(MeetingListFragment.this);
                        }
                    });
                    
                    // When the notification names a meeting, its cached copy is used to record the
                    // end time on the matching group chat.
                    String meetingId = b.getString("meeting_id");
                    if (!TextUtils.isEmpty(meetingId))
                    {
                        MCUMeeting feedback = dataLoader.getMeetingById(meetingId);
                        if (feedback != null)
                        {
                            updateChatEndTime(feedback);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Loads meetings on a background thread and applies them on the UI thread, either as a full
     * load of all statuses or as a history-only page.
     */
    private class LoadMeetingsTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * refreshing drives the spinner, and fromStart and pageIndex are passed straight to the
         * loader.
         */
        boolean refreshing, fromStart;
        List<MCUMeeting> historyMeetings, activeMeetings;
        private int pageIndex;
        private boolean historyOnly;
        
        /**
         * Built on the calling thread, so enabling load-more and logging happen before the task is
         * queued.
         */
        public LoadMeetingsTask(boolean refreshing, boolean fromStart, int pageIndex, boolean historyOnly)
        {
            this.fromStart = fromStart;
            this.pageIndex = pageIndex;
            this.refreshing = refreshing;
          
            // History-only tasks turn load-more on; exitSelectionMode turns it off when leaving
            // the history view.
            if (historyOnly)
            {
                getScrollListener(MeetingListFragment.this).setLoadMoreEnabled(true);
            }
            this.historyOnly = historyOnly;
            CoreDataLoader.log(">> MEETING runner: " + refreshing + ", " + fromStart + ", " + historyOnly + ", index = "
                + pageIndex);
        }
        
        /**
         * Builds the schedule and the history list from the loader's status map; returns false
         * only when the loader returns no map at all.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            Context context = AppContext.getContext();
            historyMeetings = new ArrayList<MCUMeeting>();
            activeMeetings = new ArrayList<MCUMeeting>();
            
            Map<Integer, List<MCUMeeting>> data;
            CoreDataLoader dataLoader = NotificationEngine.getInstance().getMeetingManager();
            // A full load reports the loader's loaded index as the total, while a history-only
            // load reports the total record count and also stores it in loadedCount.
            if (!historyOnly)
            {
                data = NotificationEngine.getInstance().getMeetingManager()
                    .loadMeetings(fromStart, pageIndex);
                getScrollListener(MeetingListFragment.this).setTotalCount(dataLoader.getLoadedIndex());
            }
            else
            {
                data = dataLoader.loadMeetingsByType(fromStart, pageIndex, MCUMeeting.Status.History.getCode());
                loadedCount = dataLoader.getTotalRecords();
                getScrollListener(MeetingListFragment.this).setTotalCount(dataLoader.getTotalRecords());
            }
            
            // A null map reaches onPostExecute as false, which shows the server error toast unless
            // home is in the background.
            if (data == null)
            {
                return false;
            }
            // Ongoing meetings are added before incoming ones, and setScheduledMeetings later
            // re-sorts them by date anyway.
            List<MCUMeeting> scheduledMeetings = new ArrayList<MCUMeeting>();
            if (data.containsKey(MCUMeeting.Status.Ongoing.getCode()))
            {
                scheduledMeetings.addAll(data.get(MCUMeeting.Status.Ongoing.getCode()));
            }
            if (data.containsKey(MCUMeeting.Status.Incoming.getCode()))
            {
                scheduledMeetings.addAll(data.get(MCUMeeting.Status.Incoming.getCode()));
            }
            
            // Add an historical meeting to the list of scheduled meetings.
            if (!UserAccount.getInstance().isGuest())
            {
                String title = context.getString(R.string.meeting_history_records);
                String description = context.getString(R.string.meeting_history_records_summary);
                MCUMeeting historyEntry = new MCUMeeting(title, description);
                // The Long.MAX_VALUE date puts this entry last after sorting; guests never get it.
                historyEntry.setDate(new Date(Long.MAX_VALUE));
                historyEntry.setStatus(MCUMeeting.Status.History);
                historyEntry.setId("1");
                scheduledMeetings.add(historyEntry);
            }
            
            // Meetings with History status go to the history adapter; other statuses in the map
            // are ignored here.
            if (data.containsKey(MCUMeeting.Status.History.getCode()))
            {
                historyMeetings.addAll(data.get(MCUMeeting.Status.History.getCode()));
            }
            // The schedule is copied only when the map has any entry, so an empty map leaves
            // activeMeetings empty and the room adapter untouched.
            synchronized (activeMeetings)
            {
                if (!data.isEmpty())
                {
                    activeMeetings.addAll(scheduledMeetings);
                }
            }
            return true;
        }
        
        /**
         * Runs on the UI thread. In order it clears loading, stops if detached, handles failure,
         * updates history and room data, switches the adapter, resets the spinner and finishes
         * paging.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            // The loading flag is cleared before the isAdded check, so a detached fragment can
            // still start the next load.
            loading = false;
            // Returns before any view work when the fragment is no longer added.
            if(!isAdded())
                return;
            // The failure toast is shown only while home is in the foreground; with home in the
            // background a failed load continues with empty lists.
            if (!result && !home.isInBackground())
            {
                Toast.makeText(home, R.string.string_server_error, Toast.LENGTH_LONG).show();
                refreshLayout.setRefreshing(false);
                getScrollListener(MeetingListFragment.this).onLoadFinished();
                return;
            }
            
            try
            {
                // History data is applied only when this load returned history meetings, under the
                // adapter's lock.
                if (getHistoryAdapter(MeetingListFragment.this) != null
                    && result && (historyMeetings.size() > 0))
                {
                    synchronized (getHistoryAdapter(MeetingListFragment.this))
                    {
                        // A non-zero page index appends: refreshData merges the meetings already
                        // held with the new page, and paging stops once the count reaches
                        // loadedCount, for example 45 held of 45 records.
                        if (pageIndex != 0)
                        {
                            HistoryMeetingAdapter.refreshData(getHistoryAdapter(MeetingListFragment.this), historyMeetings);
                            refreshExpansion(MeetingListFragment.this);
                            // The early return below skips the room update, so history pages never
                            // touch the schedule.
                            if (loadedCount == HistoryMeetingAdapter.countMeetings(getHistoryAdapter(MeetingListFragment.this)))
                            {
                                getScrollListener(MeetingListFragment.this).setAllLoaded();
                            }
                            getScrollListener(MeetingListFragment.this).onLoadFinished();
                            return;
                        }
                        // Page index 0 replaces the history groups entirely.
                        HistoryMeetingAdapter.setHistoryMeetings(getHistoryAdapter(MeetingListFragment.this), historyMeetings);
                        getHistoryAdapter(MeetingListFragment.this).notifyDataSetChanged();
                        refreshExpansion(MeetingListFragment.this);
                    }
                }
                else if (historyMeetings.size() <= 0)
                {
                    // A load that returned no history meetings marks paging finished.
                    getScrollListener(MeetingListFragment.this).setAllLoaded();
                }
                
                // check for upcoming & ongoing
                if (!historyOnly && activeMeetings.size() > 0 && getRoomAdapter(MeetingListFragment.this) != null && result)
                {
                    // The room data is replaced only by full loads that found active meetings,
                    // under the same lock as the synchronized updateGroups.
                    synchronized (getRoomAdapter(MeetingListFragment.this))
                    {
                        List<NgnDorvoRia> groups = DorvoRiaManager.getInstance().getGroups();
                        
                        // An empty group list leaves the current groups in place instead of
                        // clearing them.
                        if (groups.size() > 0)
                            getRoomAdapter(MeetingListFragment.this).updateGroups(groups);
                        getRoomAdapter(MeetingListFragment.this).setScheduledMeetings(activeMeetings);
                        refreshExpansion(MeetingListFragment.this);
                    }
                }

                // When the fragment is still added the room adapter is installed on the UI thread;
                // otherwise the switch is kept for applyPendingAdapter.
                if(isAdded())
                {
                    home.runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            if (getMeetingList(MeetingListFragment.this) != null)
                            {
                                // add meeting room adapter
                                if (!historyOnly && activeMeetings.size() > 0 && !isInSelectionMode())
                                {
                                    getMeetingList(MeetingListFragment.this).setAdapter(getRoomAdapter(MeetingListFragment.this));
                                    refreshExpansion(MeetingListFragment.this);
                                }

                            }
                            
                        }
                    });
                }
                else
                {
                    // Deferred switch consumed by onResume or setUserVisibleHint.
                    adapterPending = true;
                }
                    

            }
            catch (Exception e)
            {
                // Any exception in the data step is printed, and the method continues with the
                // spinner reset and paging finish below.
                e.printStackTrace();
            }
            
            // A refreshing load stops the spinner, redraws both adapters and re-expands the
            // groups.
            if (refreshing)
            {
                home.runOnUiThread(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        if (meetingList != null)
                        {
                            if (refreshLayout != null)
                                refreshLayout.setRefreshing(false);
                            if (getRoomAdapter(MeetingListFragment.this) != null)
                                getRoomAdapter(MeetingListFragment.this).notifyDataSetChanged();
                            if (getHistoryAdapter(MeetingListFragment.this) != null)
                                getHistoryAdapter(MeetingListFragment.this).notifyDataSetChanged();
                            refreshExpansion(MeetingListFragment.this);
                            
                        }
                        
                    }
                });
                // A refresh done while in the history view keeps home in history mode.
                if (isInSelectionMode())
                {
                    getHomeScreen(MeetingListFragment.this).setHistoryMode(true);
                }
            }
            // A full load whose first page returned fewer than 10 history meetings marks paging
            // finished; 7 meetings, for example, mean there is no next page.
            if (!historyOnly && pageIndex == 0 && historyMeetings.size() < 10)
            {
                getScrollListener(MeetingListFragment.this).setAllLoaded();
            }
            
            // Paging ends here unless an earlier return already did it.
            getScrollListener(MeetingListFragment.this).onLoadFinished();
        }
        
        /**
         * Runs on the UI thread when the task is executed, so the loading flag is set before
         * loadMeetings can be called again.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The spinner is posted to the UI thread only for refreshing loads.
            loading = true;
            if(refreshing)
            {
                home.runOnUiThread(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        if(refreshLayout != null)       
                            refreshLayout.setRefreshing(true);
                    }
                });
            }
            
        }
        
    }
    
    /**
     * Shows up to two groups. Position 0 is the schedule when it has meetings, otherwise the
     * NgnDorvoRia groups; the groups header comes second only when the schedule is non-empty.
     */
    private class MeetingRoomAdapter extends BaseExpandableListAdapter
    {
        
        /**
         * Set by attach; rows and headers cannot be inflated until then.
         */
        private LayoutInflater inflater;
        /**
         * Replaced wholesale by setScheduledMeetings, which keeps the list it is given rather than
         * copying it.
         */
        private List<MCUMeeting> scheduledMeetings;
        /**
         * Filled by updateGroups in display order: a pinned group first, then the rest newest
         * first.
         */
        private List<NgnDorvoRia> groups;
        /**
         * Shared by every join button; the button's tag decides the action.
         */
        private View.OnClickListener joinClickListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Object tag = v.getTag();
                if(tag instanceof MCUMeeting)
                {
                    MCUMeeting meeting = (MCUMeeting) v.getTag();
    
                    getHomeScreen(MeetingListFragment.this).doJoinMeeting(meeting, false);
                }
                else
                {
                    // create mcu meeting
                    NgnDorvoRia c = (NgnDorvoRia) tag;
                    // For a group, builds a start-now meeting with every member except the current
                    // user and opens the creation screen titled with the group name.
                    MCUMeeting meeting = MCUMeeting.createStartNowMeeting();
                    List<NgnContact> members = c.getListMembers();
                    // The current user is compared by user id, so a member entry for oneself is
                    // left out of the participants.
                    String myId = NotificationEngine.getInstance().getUserIdentity();
                    for (NgnContact contact : members)
                    {
                        if(!myId.equals(contact.getUserId()))
                        {
                            meeting.getParticipants().addParticipant(
                                new MCUMeetingParticipant(contact));
                        }
                    }
                    
                    // start meeting room
                    Bundle bundle = new Bundle();
                    // The meeting goes in the Bundle as a Serializable, and create_group is false
                    // because the group already exists.
                    bundle.putSerializable("meeting", meeting);
                    bundle.putBoolean("create_group", false);
                    bundle.putString("title", c.getName());
                    BaseScreen.showScreen(getActivity(), ScreenMCUCreateNewMeeting_ChinaMobile.class, bundle);
                }
                
            }
        };
        
        /**
         * Starts with empty lists, so getGroupCount is 0 until data arrives.
         */
        public MeetingRoomAdapter()
        {
            scheduledMeetings = new ArrayList<MCUMeeting>();
            groups = new ArrayList<NgnDorvoRia>();
        }
        
        /**
         * Must be called before the list draws, since both view methods use the inflater.
         */
        public void attach(Activity activity)
        {
            inflater = activity.getLayoutInflater();
           
        }

        /**
         * Header text follows the same positional rule as getChild: with an empty schedule,
         * position 0 already gets the groups title.
         */
        @Override
        public String getGroup(int groupPosition)
        {
            if(groupPosition == 0 && !scheduledMeetings.isEmpty())
            {
                return getString(R.string.meeting_schedule);
            }
            return getString(R.string.my_meeting_groups);
        }
        
        /**
         * Moves a group to the front with priority 1000 when pinning, or to the end with priority
         * 0 when unpinning, then sends and stores the new priorities.
         */
        public void pinGroup(NgnDorvoRia group, boolean pinned)
        {
            // Gathered before the change, so it holds every group that had a positive priority
            // beforehand; they are all reset to 0 after sendPriorityUpdates receives them.
            List<NgnDorvoRia> unpinGroups = new LinkedList<>();
            for (NgnDorvoRia g : groups)
            {
                if(g.getPriority() > 0)
                    unpinGroups.add(g);
            }
            
            // remove then add moves the group: add at index 0 when pinning, append at the end when
            // unpinning.
            if(pinned)
            {
                group.setPriority(1000);
                groups.remove(group);
                groups.add(0, group);
            }
            else
            {
                group.setPriority(0);
                groups.remove(group);
                groups.add(group);
            }
            // Receives the pin state, the group and the previously prioritized groups before their
            // priorities are cleared below.
            MeetingGroups.sendPriorityUpdates(pinned, group, unpinGroups);

            // This also clears the target when unpinning, and any group that was prioritized
            // beforehand, including the target if it was.
            for (NgnDorvoRia g : unpinGroups)
            {
                g.setPriority(0);
            }
            // The adapter's current list is stored with its priorities; no notifyDataSetChanged is
            // called here.
            NotificationEngine.getInstance().getChatManager().updateDorvoRiaPriorities(groups);
            
        }
        
        /**
         * Synchronized on the adapter, the same monitor used by expandAllGroups and onPostExecute.
         * Guests get no groups; otherwise the list is rebuilt with the previously pinned group
         * kept first.
         */
        public synchronized void updateGroups(List<NgnDorvoRia> groups)
        {
            // Returning early for guests leaves groups as they were, empty unless filled earlier.
            if(UserAccount.getInstance().isGuest())
                return;
            int groupSize = this.groups.size();
            String previousSelectedGroup = null;
            // Remembers the id of the group pinned at the front before clearing, so a refresh that
            // loses the priority still keeps it pinned.
            if(groupSize > 0 && this.groups.get(0).getPriority() == 1000)
            {
                previousSelectedGroup = this.groups.get(0).getId();
            }
            this.groups.clear();
            // Lists of zero or one group are copied as they are; only longer lists are sorted.
            if(groups.size() > 1)
            {
                List<NgnDorvoRia> list = new ArrayList<>();
                list.addAll(groups);
                // setPriority writes 1000 onto the incoming group object itself, not onto a copy.
                if(previousSelectedGroup != null)
                {
                    for (int i = 0; i < list.size(); i++)
                    {
                        NgnDorvoRia group = list.get(i);
                        if(group.getId().equals(previousSelectedGroup))
                        {
                            group.setPriority(1000);
                            break;
                        }
                    }
                }
                // Sorts by priority, highest first, so a group with 1000 comes to index 0.
                Collections.sort(list, new Comparator<NgnDorvoRia>()
                {

                    @Override
                    public int compare(NgnDorvoRia lhs, NgnDorvoRia rhs)
                    {
                        return StringUtil.compareLong(rhs.getPriority(), lhs.getPriority());
                    }
                });
                // Only the first group is lifted out, even if several have priority 1000; the rest
                // are sorted with everything else by time.
                if(list.get(0).getPriority() == 1000)
                    this.groups.add(list.remove(0));
                // Remaining groups go newest created first, with ties in reverse name order
                // ignoring case: A(t=5), B(t=9) and C(t=5) give B, C, A.
                Collections.sort(list, new Comparator<NgnDorvoRia>()
                {
                    
                    @Override
                    public int compare(NgnDorvoRia lhs, NgnDorvoRia rhs)
                    {
                        int result = StringUtil.compareLong(rhs.getCreatedTime(), lhs.getCreatedTime());
                        if (result == 0)
                        {
                            if (rhs.getName() != null)
                                result = rhs.getName().compareToIgnoreCase(lhs.getName());
                        }
                        return result;
                    }
                });
                this.groups.addAll(list);
            }
            else
            {
                // With one group or none there is no pinned-first handling and no sorting.
                this.groups.addAll(groups);
            }
            notifyDataSetChanged();
        }
        
        /**
         * Keeps the caller's list and sorts it in place by ascending date, so the Long.MAX_VALUE
         * history entry ends up last.
         */
        public void setScheduledMeetings(List<MCUMeeting> scheduledMeetings)
        {
            this.scheduledMeetings = scheduledMeetings;
            Collections.sort(this.scheduledMeetings, new Comparator<MCUMeeting>()
            {
                
                @Override
                public int compare(MCUMeeting lhs, MCUMeeting rhs)
                {
                    return lhs.getDate().compareTo(rhs.getDate());
                }
            });
            
            notifyDataSetChanged();
        }
        
        /**
         * Position 0 holds scheduled meetings when there are any; otherwise, and at position 1,
         * children come from the groups.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            if(groupPosition == 0 && !scheduledMeetings.isEmpty())
            {
                return scheduledMeetings.get(childPosition);
            }
            return groups.get(childPosition);
        }
        
        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            // Ids are plain positions and hasStableIds is false, so ids carry no meaning once data
            // changes.
            return childPosition;
        }
        
        /**
         * Rows are recycled between meetings, groups and the history entry, so each branch resets
         * the visibility and drawables of the creator, time, join button and red dot.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            View view;
            MeetingViewHolder holder;
            if (convertView == null)
            {
                view = inflater.inflate(R.layout.view_mcu_meeting_room_item, parent, false);
                holder = new MeetingViewHolder();
                holder.statusIcon = (ImageView) view.findViewById(R.id.status);
                holder.redDot = (ImageView) view.findViewById(R.id.meeting_red_dot);
                holder.nameText = (TextView) view.findViewById(R.id.name);
                holder.timeText = (TextView) view.findViewById(R.id.time);
                holder.joinButton = (Button) view.findViewById(R.id.meeting_item_join_btn);
                holder.creatorText = (TextView) view.findViewById(R.id.creator);
                holder.bottomRow = view.findViewById(R.id.bottom_row);

                // The join text turns white while pressed and uses app_main_color otherwise.
                ColorStateList colorStateList = new ColorStateList(
                    new int[][]
                        {
                            new int[]
                                { android.R.attr.state_pressed }, // state_pressed
                            new int[]
                                {}
                        },
                    new int[]
                        {
                            getResources().getColor(android.R.color.white),
                            getResources().getColor(R.color.app_main_color)
                        });
                holder.joinButton.setTextColor(colorStateList);
                view.setTag(holder);
            }
            else
            {
                view = convertView;
                holder = (MeetingViewHolder) convertView.getTag();
                
            }
            // The same positional lookup as getChild, so the row type follows the schedule and
            // group lists.
            Object child = getChild(groupPosition, childPosition);
            if (child instanceof MCUMeeting)
            {
                holder.creatorText.setVisibility(View.VISIBLE);
                MCUMeeting meeting = (MCUMeeting) child;
                // Id "1" marks the history-records entry: it shows the log icon, its description
                // instead of a chairman, no time, and an arrow instead of a join button.
                boolean isHistoryMeeting = meeting.getId().equals("1");
                if (isHistoryMeeting)
                {
                    holder.statusIcon.setImageResource(R.drawable.icon_meetingloglist);
                }
                else
                {
                    holder.statusIcon.setImageResource(R.drawable.icon_meetingroom_small);
                }
                // Passing 0 to CENTER_VERTICAL removes that rule, and the name is aligned to the
                // top of the status icon; group rows do the same.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.nameText.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                params.addRule(RelativeLayout.ALIGN_TOP, holder.statusIcon.getId());
                holder.nameText.setLayoutParams(params);
                holder.nameText.setText(meeting.getTitle());
                if(isHistoryMeeting)
                {
                    holder.creatorText.setText(meeting.getDescription()); 
                    holder.creatorText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);//history meeting: not have chairman icon in statusbar
                    holder.timeText.setVisibility(View.GONE);
                    
                }
                else
                {
                 // chairman text
                    NgnContact chairman = findChairmanContact(meeting);
                    if (chairman != null)
                    {
                        holder.creatorText.setText(chairman.getDisplayName());
                    }
                    else
                    {
                        holder.creatorText.setText(R.string.unknown);
                    }
                    holder.creatorText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chairman_icon, 0, 0, 0);                    
                }
                
                // Only ongoing meetings get an active join button tagged with the meeting; every
                // other status shows the time on the right instead.
                if (meeting.getStatus() == MCUMeeting.Status.Ongoing)
                {
                    holder.joinButton.setVisibility(View.VISIBLE);
                    holder.joinButton.setBackgroundResource(R.drawable.bg_app_button_border);
                    holder.joinButton.setText(R.string.text_join);
                    holder.joinButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    holder.joinButton.setClickable(true);
                    holder.joinButton.setTag(meeting);
                    holder.joinButton.setOnClickListener(joinClickListener);
                    holder.timeText.setVisibility(View.GONE);
                }
                else
                {
                    // These layout params are shared with the recycled view, so the LEFT_OF and
                    // ALIGN_PARENT_RIGHT rules stay once added.
                    final RelativeLayout.LayoutParams firstRowParams = (RelativeLayout.LayoutParams) holder.creatorText
                        .getLayoutParams();
                    firstRowParams.addRule(RelativeLayout.LEFT_OF, R.id.time);
                    holder.creatorText.setLayoutParams(firstRowParams);
                    final RelativeLayout.LayoutParams timeParams = (RelativeLayout.LayoutParams) holder.timeText.getLayoutParams();
                    timeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    holder.timeText.setLayoutParams(timeParams);
                    holder.joinButton.setVisibility(View.GONE);
                    if(isHistoryMeeting)
                    {
                        holder.timeText.setVisibility(View.GONE);
                    }
                    else
                    {
                        holder.timeText.setVisibility(View.VISIBLE);
                        holder.timeText.setText(DateFormatter.formatDayLabel(meeting.getDate()));
                    }
                }
                
                // An incoming meeting 10 minutes away shows the red dot, 20 minutes away does not,
                // and one already due, at 0 or less, does not.
                long dateDiff = DateTimeUtils.minutesUntil(meeting.getDate());
                if (dateDiff > 0 && dateDiff <= 15 && meeting.getStatus() == MCUMeeting.Status.Incoming)
                {
                    holder.redDot.setVisibility(View.VISIBLE);
                }
                else if(isHistoryMeeting)
                {
                    // The history entry reuses the join button as a non-clickable right arrow with
                    // no background or text.
                    holder.redDot.setVisibility(View.GONE);
                    holder.joinButton.setBackgroundResource(0);
                    holder.joinButton.setVisibility(View.VISIBLE);
                    holder.joinButton.setClickable(false);
                    holder.joinButton.setBackgroundDrawable(null);
                    holder.joinButton.setText("");
                    holder.joinButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right, 0);
                }
                else
                {
                    holder.redDot.setVisibility(View.GONE);
                }
            }
            else if(child instanceof NgnDorvoRia)
            {
                NgnDorvoRia g = (NgnDorvoRia) child;
                holder.nameText.setText(g.getName());
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.nameText.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                params.addRule(RelativeLayout.ALIGN_TOP, holder.statusIcon.getId());
                holder.nameText.setLayoutParams(params);

                // group members
                holder.creatorText.setVisibility(View.VISIBLE);
                // The second line lists member names and drops the chairman icon that a recycled
                // meeting row may have carried.
                holder.creatorText.setText(MeetingListFragment.buildMemberNames(g));
                holder.creatorText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.timeText.setVisibility(View.GONE);
                // icon
                holder.statusIcon.setImageResource(R.drawable.icon_group_new2);
                holder.joinButton.setVisibility(View.VISIBLE);
                holder.joinButton.setText(R.string.group_quick_start_meeting);
                holder.joinButton.setBackgroundResource(R.drawable.bg_app_button_border);
                holder.joinButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.joinButton.setClickable(true);
                holder.joinButton.setTag(g);
                holder.joinButton.setOnClickListener(joinClickListener);
                // The dot shows when the group's status equals "created_nok"; the status is
                // expected to be non-null.
                holder.redDot.setVisibility(g.getStatus().equals("created_nok") ? View.VISIBLE : View.GONE);
            }
            // The divider row is hidden under the last child of each group.
            holder.bottomRow.setVisibility(childPosition == getChildrenCount(groupPosition) - 1 ? View.INVISIBLE : View.VISIBLE);
            return view;
        }
        
        @Override
        public int getChildrenCount(int groupPosition)
        {
            if(groupPosition == 0 && !scheduledMeetings.isEmpty())
            {
                return scheduledMeetings.size();
            }
            return groups.size();
        }
        
        @Override
        public int getGroupCount()
        {
            
            // 0, 1 or 2 groups, counting the schedule and the groups only when each is non-empty.
            return (scheduledMeetings.isEmpty() ? 0 : 1) + (groups.isEmpty() ? 0 : 1);
        }
        
        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }
        
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            // A header is inflated without a parent only when there is no view to reuse; a missing
            // title view is tolerated.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.view_list_header_selector, null);
            String header = getGroup(groupPosition);
            TextView hdrText = (TextView) convertView.findViewById(R.id.view_list_header_title);
            if (hdrText != null)
                hdrText.setText(header);
            return convertView;
        }
        
        @Override
        public boolean hasStableIds()
        {
            return false;
        }
        
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }
    }
    
    /**
     * Holds history meetings as parallel lists, where title i heads meeting group i, both filled
     * by MeetingUtils.groupMeetingsByDate, plus the checkbox selection.
     */
    private class HistoryMeetingAdapter extends BaseExpandableListAdapter
    {
        /**
         * Checkbox mode, separate from the fragment's selectionMode, which only says that this
         * adapter is on screen.
         */
        private boolean selectionMode = false;
        /**
         * Replaced wholesale by setGroups and edited in place by updateGroups and removeMeeting,
         * which must keep it aligned with groupTitles.
         */
        private List<List<MCUMeeting>> groupedMeetings = new ArrayList<List<MCUMeeting>>();
        private List<String> groupTitles = new ArrayList<String>();
        /**
         * Matched with contains, so selection depends on MCUMeeting equality; it is cleared by
         * replacing the list.
         */
        private List<MCUMeeting> selectedMeetings;
        
        private LayoutInflater inflater;
        
        public HistoryMeetingAdapter()
        {
            selectionMode = false;
            selectedMeetings = new ArrayList<MCUMeeting>();
        }

        /**
         * These static helpers forward to the adapter's fields and private methods for use from
         * the fragment.
         */
        static boolean isSelecting(HistoryMeetingAdapter adapter)
        {
            return adapter.selectionMode;
        }

        static List<MCUMeeting> getSelectedMeetings(HistoryMeetingAdapter adapter)
        {
            return adapter.selectedMeetings;
        }

        static void setSelectedMeetings(HistoryMeetingAdapter adapter, List<MCUMeeting> meetings)
        {
            adapter.selectedMeetings = meetings;
        }

        /**
         * refreshData appends a page: the meetings already held are merged in front of the new
         * ones before regrouping.
         */
        static void refreshData(HistoryMeetingAdapter adapter, List<MCUMeeting> meetings)
        {
            adapter.updateGroups(meetings);
        }

        static List<MCUMeeting> getAllMeetings(HistoryMeetingAdapter adapter)
        {
            return adapter.collectHistoryMeetings();
        }

        static int countMeetings(HistoryMeetingAdapter adapter)
        {
            return adapter.countAll();
        }

        static void setHistoryMeetings(HistoryMeetingAdapter adapter, List<MCUMeeting> meetings)
        {
            adapter.setGroups(meetings);
        }

        /**
         * Prepends the current history and cancelled meetings to the incoming list, then regroups
         * them all by date.
         */
        private void updateGroups(List<MCUMeeting> meetings)
        {
            // addAll changes the caller's list, so after this call the task's history list also
            // holds the earlier meetings.
            meetings.addAll(0, collectHistoryMeetings());
            groupedMeetings.clear();
            groupTitles.clear();
            // Grouping runs while holding the incoming list's lock.
            synchronized (meetings)
            {
                MeetingUtils.groupMeetingsByDate(meetings, groupedMeetings, groupTitles);
            }
            // The adapter is notified only in the history view; other callers notify or expand it
            // themselves.
            if(isInSelectionMode())
                notifyDataSetChanged();
        }

        /**
         * Flattens the groups in display order and keeps only history and cancelled meetings, the
         * ones that can be checked or deleted.
         */
        private List<MCUMeeting> collectHistoryMeetings()
        {
            List<MCUMeeting> meetings = new ArrayList<MCUMeeting>();
            for (List<MCUMeeting> group : groupedMeetings)
            {
                for (MCUMeeting meeting : group)
                {
                    if(meeting.getStatus() == MCUMeeting.Status.History || meeting.getStatus() == MCUMeeting.Status.Cancelled)
                    {
                        meetings.add(meeting);
                    }
                }
            }
            return meetings;
        }

        /**
         * Counts every held meeting whatever its status; callers use it as the paging offset and
         * to decide whether history is empty.
         */
        private int countAll()
        {
            int count = 0;
            for (List<MCUMeeting> meetings : groupedMeetings)
            {
                count += meetings.size();
            }
            return count;
        }

        /**
         * Groups into new lists and then swaps both references, so the old lists are never cleared
         * while the list might read them; callers notify afterwards.
         */
        private void setGroups(List<MCUMeeting> meetings)
        {
            List<List<MCUMeeting>> groups = new ArrayList<List<MCUMeeting>>();
            List<String> titles = new ArrayList<String>();
            synchronized (meetings)
            {
                MeetingUtils.groupMeetingsByDate(meetings, groups, titles);
            }
            // Both fields are reassigned together, so titles and groups always come from the same
            // grouping.
            groupedMeetings = groups;
            groupTitles = titles;
        }
        
        public void attach(Activity activity)
        {
            inflater = activity.getLayoutInflater();
        }
        
        /**
         * Leaves checkbox mode, drops the selection and redraws.
         */
        public void clearSelection()
        {
            selectionMode = false;
            selectedMeetings = new ArrayList<MCUMeeting>();
            notifyDataSetChanged();
        }
        
        public boolean isSelectingItems()
        {
            return selectionMode;
        }
        
        /**
         * Removes the first meeting with a matching id; an emptied group loses its title at the
         * same index, and the method returns true once something was removed.
         */
        public boolean removeMeeting(final MCUMeeting meeting)
        {
            synchronized (groupedMeetings)
            {
                for(List<MCUMeeting> group : groupedMeetings)
                {
                    for(MCUMeeting m : group)
                    {
                        if(m.getId().equals(meeting.getId()))
                        {
                            // The method returns right after this removal, so neither loop
                            // continues over the list it just changed.
                            group.remove(m);
                            if(group.size() == 0)
                            {
                                // The title index is read while the group is still present, which
                                // is why the title is removed before the group.
                                groupTitles.remove(groupedMeetings.indexOf(group));
                                groupedMeetings.remove(group);
                            }
                            notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            
            return false;
        }
        
        /**
         * Selects exactly the history and cancelled meetings, replacing whatever was selected
         * before.
         */
        public void selectAll()
        {
            selectedMeetings.clear();
            selectedMeetings.addAll(collectHistoryMeetings());
            notifyDataSetChanged();
        }
        
        /**
         * Turns checkbox mode on if needed, then flips this meeting's membership; it never turns
         * the mode off.
         */
        public void toggleSelection(MCUMeeting meeting)
        {
            if(!isSelectingItems())
                switchSelectionMode();
            if (selectedMeetings.contains(meeting))
            {
                selectedMeetings.remove(meeting);
            }
            else
            {
                selectedMeetings.add(meeting);
            }
        }
        
        /**
         * Turning the mode off discards the selection; turning it on keeps the existing list.
         */
        public void switchSelectionMode()
        {
            selectionMode = !selectionMode;
            if (!selectionMode)
            {
                selectedMeetings = new ArrayList<MCUMeeting>();
            }
        }
        
        /**
         * Out-of-range positions return null instead of throwing, and callers test for that.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            try
            {
                return groupedMeetings.get(groupPosition).get(childPosition);
            }
            catch (Exception ex)
            {
                return null;
            }
        }
        
        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return childPosition;
        }
        
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            View view;
            MeetingViewHolder holder;
            if (convertView == null)
            {
                view = inflater.inflate(R.layout.view_mcu_meeting_history_room_item, parent, false);
                holder = new MeetingViewHolder();
                holder.nameText = (TextView) view.findViewById(R.id.name);
                holder.timeText = (TextView) view.findViewById(R.id.time);
                holder.creatorText = (TextView) view.findViewById(R.id.creator);
                holder.checkBox = (CheckBox) view.findViewById(R.id.meeting_item_checkbox);
                holder.bottomRow = view.findViewById(R.id.bottom_row);
                view.setTag(holder);
            }
            else
            {
                view = convertView;
                holder = (MeetingViewHolder) convertView.getTag();
            }
            
            // A null child leaves the recycled row unchanged.
            Object child = getChild(groupPosition, childPosition);
            if (child == null)
                return view;
            
            MCUMeeting meeting = (MCUMeeting) child;

            // meeting title
            holder.nameText.setText(meeting.getTitle());
            // chairman name
            NgnContact chairman = findChairmanContact(meeting);
            if (chairman != null)
            {
                holder.creatorText.setText(chairman.getDisplayName());
            }
            else
            {
                holder.creatorText.setText(R.string.unknown);
            }
            String dateString = DateTimeUtils.formatDateTime(meeting.getDate(), true);
            holder.timeText.setText(dateString);
            
            // Checkboxes appear only in checkbox mode and only for history and cancelled meetings,
            // checked according to selectedMeetings.
            if (isSelectingItems())
            {
                if (meeting.getStatus() == MCUMeeting.Status.History
                    || meeting.getStatus() == MCUMeeting.Status.Cancelled)
                {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setChecked(selectedMeetings.contains(meeting));
                }
                else
                {
                    holder.checkBox.setVisibility(View.GONE);
                }
                
            }
            else
            {
                holder.checkBox.setVisibility(View.GONE);
            }
            
            holder.bottomRow.setVisibility(childPosition == getChildrenCount(groupPosition) - 1 ? View.INVISIBLE : View.VISIBLE);
            return view;
        }
        
        @Override
        public int getChildrenCount(int groupPosition)
        {
            return groupedMeetings.get(groupPosition).size();
        }
        
        @Override
        public String getGroup(int groupPosition)
        {
            try
            {
                return groupTitles.get(groupPosition);
            }
            catch (Exception ex)
            {
                return null;
            }
        }
        
        @Override
        public int getGroupCount()
        {
            return groupTitles.size();
        }
        
        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }
        
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            View view;
            if (convertView == null)
                view = inflater.inflate(R.layout.view_list_header_selector, parent, false);
            else
                view = convertView;
            
            String header = getGroup(groupPosition);
            // An empty title leaves the recycled header text as it was.
            if (TextUtils.isEmpty(header))
                return view;
            TextView titleTextView = (TextView) view.findViewById(R.id.view_list_header_title);
            titleTextView.setText(header);
            
            return view;
        }
        
        @Override
        public boolean hasStableIds()
        {
            return false;
        }
        
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }
    }
    
    /**
     * Deletes meetings on the server, then removes them from the loader, the adapter, their group
     * chat and IM history, and finally leaves checkbox mode.
     */
    private class DeleteMeetingsTask extends AsyncTask<Void, Void, Boolean>
    {
        ProgressDialog progressDialog;
        /**
         * Ids are copied when the task is built, so later changes to the selection do not change
         * what is sent to the server.
         */
        List<String> ids;
        
        public DeleteMeetingsTask(List<MCUMeeting> list)
        {
            ids = new ArrayList<String>();
            for (MCUMeeting m : list)
            {
                ids.add(m.getId());
            }
        }
        
        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Each id is prefixed with a comma and the leading comma is cut afterwards: ids a and
            // b give ",a,b" and then "a,b".
            String meetingIds = "";
            for (String id : ids)
            {
                meetingIds += ("," + id);
            }
            meetingIds = meetingIds.substring(1);
            // Runs on the background thread; the Boolean from deleteMeeting decides between local
            // removal and the failure toast.
            return MeetingApi.deleteMeeting(meetingIds);
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            // Local removal walks the adapter's current selection rather than the ids sent to the
            // server.
            if (result)
            {
                for(MCUMeeting m : HistoryMeetingAdapter.getSelectedMeetings(getHistoryAdapter(MeetingListFragment.this)))
                {
                    // Delete meeting.
                    NotificationEngine.getInstance().getMeetingManager().removeHistoryMeeting(m);
                    // removeMeeting matches by id and notifies the adapter for each meeting it
                    // removes.
                    getHistoryAdapter(MeetingListFragment.this).removeMeeting(m);
                    // remove local data
                    String meetingChatId = ChatUtils.withAltSuffix(m.getId());
                    NotificationEngine.getInstance().getChatManager().deleteGroupChat(meetingChatId);
                    ImHistoryManager.getInstance().clearConversation(meetingChatId);
                }
            }
            else
                Toast.makeText(getHomeScreen(MeetingListFragment.this), getString(R.string.delete_meeting_failed), Toast.LENGTH_SHORT).show();
            // The dialog is dismissed and the selection reset whether or not the server call
            // succeeded.
            progressDialog.dismiss();
            // Leaves checkbox mode but stays in the history view, then updates home with whether
            // any history remains.
            resetSelection();
            getHomeScreen(MeetingListFragment.this).updateHistoryState(HistoryMeetingAdapter.countMeetings(getHistoryAdapter(MeetingListFragment.this)) > 0 ? false : true, isInSelectionMode());
        }
        
        /**
         * Shows a progress dialog on the UI thread before the call; any failure creating it is
         * printed and the task still runs.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            try
            {
                progressDialog = UiHelper.createProgressDialog(getActivity(), R.string.please_wait);
                progressDialog.show();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            
        }
    }
}
