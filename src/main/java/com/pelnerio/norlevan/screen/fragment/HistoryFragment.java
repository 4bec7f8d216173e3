/*
 * Runs the call-history tab: it builds a HistoryAdapter in onCreate, attaches it to the
 * RecyclerView in onCreateView, and reloads it whenever an observed notifier reports a change. The
 * fragment registers as an Observer on the history manager's notifier and on the meeting manager
 * in onCreate, and removes itself in onDestroy, so update() can only run between those two calls.
 * Selecting an event marks its missed entries as seen, then opens the detail screen. The floating
 * button opens the dial screen, and onResume rebuilds the dial item lists from contacts, groups
 * and call history.
 */
package com.pelnerio.norlevan.screen.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.dialer.DialItem;
import com.pelnerio.norlevan.mcu.MeetingUtils;
import com.pelnerio.norlevan.screen.BaseScreen;
import com.pelnerio.norlevan.screen.ScreenDetailHistory;
import com.pelnerio.norlevan.screen.ScreenDial;
import com.pelnerio.norlevan.screen.ScreenHome;
import com.pelnerio.norlevan.screen.ui.ContactListAdapter;
import com.pelnerio.norlevan.screen.ui.HistoryAdapter;
import com.pelnerio.norlevan.service.CoreDataLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.binding.EmptyViewBinding;
import app.binding.TabHistoryBinding;
import service.ContactDirectory;
import api.GroupChatDirectory;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import app.settings.ContactGroupManager;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.utils.HistoryNotifier;

public class HistoryFragment extends SearchableFragment implements Observer {
    /**
     * Set in onAttach. It is used as the Activity for the adapter, dialogs and screen navigation.
     */
    private ScreenHome home;
    private RecyclerView historyList;
    private HistoryAdapter adapter;
    private ImageView fabButton;
    private Animation slideOutAnim, slideInAnim;
    /**
     * Cleared when the slide-out animation ends; nothing in this class sets it to true.
     */
    private boolean animating;
    private GroupChatDirectory historyManager;
    private CallbackHolder callbackHolder = new CallbackHolder();
    /**
     * Rebuilt in onResume from contacts, groups and call-history items; dialItemsBackup is a
     * separate list copy taken at the end of that rebuild.
     */
    private List dialItems;
    private List dialItemsBackup;
    
    @Override
    public boolean isEmpty() {
        // A missing adapter counts as empty, so confirmClearHistory does nothing before onCreate
        // has run.
        if (adapter == null || adapter.getItemCount() == 0) return true;
        return false;
    }
    
    @Override
    public void onTabHidden() {
        
    }
    
    @Override
    public void filter(String filterPtn) {
        // Assumes onCreate has already created the adapter; the filtering itself runs through the
        // adapter's Filter.
        adapter.getFilter().filter(filterPtn);
    }
    
    @Override
    public void refresh() {
        
    }
    
    public void reloadHistory() {
        if (adapter == null) return;
        // Passes false, as the HistoryNotifier branch of update() does. The CoreDataLoader branch
        // passes true.
        adapter.loadHistoryEvents(false);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Android calls onAttach before onCreate, so home is already set when onCreate hands it to
        // the HistoryAdapter constructor.
        this.home = (ScreenHome) activity;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        historyManager = NotificationEngine.getInstance().getHistoryManager();
        // Both registrations must be matched by the deleteObserver calls in onDestroy. Otherwise
        // the notifiers keep calling update() on this fragment after it is gone.
        historyManager.getNotifier().addObserver(this);
        
        NotificationEngine.getInstance().getMeetingManager().addObserver(this);
        adapter = new HistoryAdapter(home, getLifecycle(), historyManager);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        TabHistoryBinding binding = TabHistoryBinding.inflate(inflater);
        EmptyViewBinding emptyBinding = binding.emptyView;
        emptyBinding.emptyImage.setImageResource(R.drawable.empty_history);
        emptyBinding.emptyText.setText(getString(R.string.label_history_empty));
        View fragmentView = binding.getRoot();
        
        historyList = fragmentView.findViewById(R.id.rvHistory);
        historyList.setAdapter(adapter);
        // Both callbacks come from the adapter. The empty view shows only when the adapter has no
        // items after a clear.
        adapter.setListener(new HistoryAdapter.HistoryListener() {
            @Override
            public void onEventsCleared() {
                emptyBinding.getRoot().setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
            }
            
            @Override
            public void onEventSelected(NgnHistoryEvent event, ArrayList events) {
                Bundle info = new Bundle();
                info.putLong("event_id", event.getDBId());
                info.putString("date", formatStartTime(event));
                
                // The events are changed in place before they go into the bundle, so the detail
                // screen gets them with status Seen rather than Missed.
                markMissedAsSeen(events);
                
                info.putSerializable("events", events);
                BaseScreen.showScreen(home, ScreenDetailHistory.class, info);
            }
            
        });
        slideInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_bottom_to_top);
        slideOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_top_to_bottom);
        // Only the slide-out animation resets the animating flag; the slide-in animation has no
        // listener.
        slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        
        fabButton = fragmentView.findViewById(R.id.fabbuttonV2);
        
        // Hiding the button is the only effect of the dial-disabled setting here.
        if (AppContext.isDialDisabled())
            fabButton.setVisibility(View.GONE);
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseScreen.showScreen(home, ScreenDial.class);
                home.overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.hold);
            }
        });
        
        return fragmentView;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        historyManager.getNotifier().deleteObserver(this);
        NotificationEngine.getInstance().getMeetingManager().deleteObserver(this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        ContactDirectory contactDirectory = NotificationEngine.getInstance().getContactDirectory();
        // The dial list is rebuilt on every resume from the company contacts, the personal contacts
        // and all groups (empty pattern, so no filtering).
        List users = ContactListAdapter.flattenSelected(contactDirectory.getCugContacts(), contactDirectory.getCugGroups());
        users.addAll(ContactGroupManager.searchContacts(contactDirectory.getMyContacts(), "", false));
        // Entries of the CUG contact map whose isGroup() returns true are appended after the
        // flattened contacts and the personal contacts.
        for (NgnContact group : contactDirectory.getCugContacts().values()) {
            if (group.isGroup()) {
                users.add(group);
            }
        }
        dialItems = DialItem.fromList(users);
        
        List records = NotificationEngine.getInstance().getMeetingManager().getCallHistory(false);
        List logs = DialItem.fromList(records);
        
        // With no call-history items, the back button is hidden and nothing is appended. Otherwise
        // the history items follow the contacts in dialItems.
        if (logs == null || logs.isEmpty())
            home.setBackButtonVisible(false);
        else
            dialItems.addAll(logs);
        
        // The ArrayList constructor copies the element references into a new list, so later adds
        // or removes on dialItems leave this list unchanged.
        dialItemsBackup = new ArrayList(dialItems);
    }
    
    /**
     * Holds one anonymous EmptyCallback instance; the interface declares no methods.
     */
    public class CallbackHolder {
        EmptyCallback callback = new EmptyCallback() {
            
        };
    }
    
    interface EmptyCallback {
    }
    
    @Override
    public synchronized void update(Observable observable, Object data) {
        if (observable instanceof HistoryNotifier) {
            // If no adapter exists yet, a new one is built instead of reloading; it is not
            // attached to historyList here.
            if (adapter == null) {
                adapter = new HistoryAdapter(home, getLifecycle(), historyManager);
            } else {
                adapter.loadHistoryEvents(false);
            }
        } else if (observable instanceof CoreDataLoader) {
            // The CoreDataLoader data must be a Bundle with a non-null "type". For example, {type
            // "call", code 0} reloads with true, while {type "call", code 1} or any other type
            // changes nothing.
            Bundle bundle = (Bundle) data;
            String type = bundle.getString("type");
            int code = bundle.getInt("code");
            if (type.equals("call") && code == 0) {
                if (adapter == null) {
                    adapter = new HistoryAdapter(home, getLifecycle(), historyManager);
                } else {
                    adapter.loadHistoryEvents(true);
                    
                }
            }
        }
    }
    
    private String formatStartTime(NgnHistoryEvent event) {
        long startTime = event.getStartTime();
        
        // Date(long) reads the start time as milliseconds since the epoch before MeetingUtils
        // formats it.
        return MeetingUtils.formatDate(new Date(startTime));
    }
    
    /**
     * Only Missed events are changed, and each one is written back on its own through updateEvent.
     * For example, statuses [Missed, Outgoing, Missed] give two updateEvent calls and return true,
     * while a list with no Missed entries returns false.
     */
    private boolean markMissedAsSeen(List events) {
        boolean update = false;
        for (Iterator it = events.iterator(); it.hasNext(); ) {
            NgnHistoryEvent e = (NgnHistoryEvent) it.next();
            if (e.getStatus() == NgnHistoryEvent.StatusType.Missed) {
                e.setStatus(NgnHistoryEvent.StatusType.Seen);
                update = true;
                historyManager.updateEvent(e);
            }
        }
        return update;
    }
    
    public void confirmClearHistory() {
        if (home == null) return;
        // The dialog opens only when home is set and the adapter has items. Clearing happens only
        // on the yes button; cancel passes no listener.
        if (!isEmpty()) {
            home.openDialog(R.string.confirm, getString(R.string.confirm_clear_history),
                    R.string.string_yes_dialog, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            adapter.clearHistory();
                        }
                    }, R.string.string_cancel, null);
        }
    }
}
