package com.pelnerio.norlevan.screen;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentSender;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.circleimageview.CircularImageView;
import com.pelnerio.norlevan.im.ChatAdapter;
import com.pelnerio.norlevan.im.ChatSession;
import com.pelnerio.norlevan.im.ImAttachmentHelper;
import com.pelnerio.norlevan.im.ImHistoryManager;
import com.pelnerio.norlevan.im.MessageContentProcessor;
import com.pelnerio.norlevan.maps.LocationService;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.mcu.MeetingStartTask;
import messaging.ChatActionListener;
import messaging.ChatEvents;
import app.notification.NotificationEngine;
import app.settings.UserAccount;
import app.util.AsyncTaskHelper;
import app.util.UiHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import org.jivesoftware.smack.packet.Stanza;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistorySMSEvent;

/**
 * Chat screen controller: it listens for chat events, chat actions, observed changes, geocoder
 * results and checkbox toggles, and keeps the in-conversation search highlight state.
 */
public class ScreenChat extends BaseScreen implements ChatEvents.ChatEventListener, ChatActionListener, Observer,OnGetGeoCoderResultListener,CompoundButton.OnCheckedChangeListener {
    private static final int REQUEST_CHECK_SETTINGS = 981;

    private MultiAutoCompleteTextView inputField;
    private ChatAdapter chatAdapter;
    private ListView messageList;

    private BroadcastReceiver finishReceiver;
    private Uri fileUri;
    private ChatSession chatService;
    private ImHistoryManager draftStore;
    private CheckBox primaryCheckBox;

    private LocationService.SourceService locationSource;
    private MCUMeetingParticipantList participantList;

    /**
     * These static accessors expose private state and private helpers to code that holds a
     * ScreenChat reference; each one only reads or forwards and adds no logic.
     */
    static boolean isActiveFlag(ScreenChat screenChat) {
        return screenChat.activeFlag;
    }

    static boolean isPendingFlag(ScreenChat screenChat) {
        return screenChat.pendingFlag;
    }

    static Uri getImageUri(ScreenChat screenChat) {
        return screenChat.fileUri;
    }

    static CheckBox getForwardCheckBox(ScreenChat screenChat) {
        return screenChat.forwardCheckBox;
    }

    static void invokeScrollAndHighlight(ScreenChat screenChat, int position, int startPosition, int endPosition) {
        screenChat.scrollAndHighlight(position, startPosition, endPosition);
    }

    static View.OnClickListener getAttachClickListener(ScreenChat screenChat) {
        return screenChat.attachClickListener;
    }

    static void invokeSendHistoryEvent(ScreenChat screenChat, NgnHistorySMSEvent event) {
        screenChat.sendHistoryEvent(event);
    }

    static View.OnClickListener getActionClickListener(ScreenChat screenChat) {
        return screenChat.actionClickListener;
    }

    static MCUMeetingParticipantList getChairmanList(ScreenChat screenChat) {
        return screenChat.buildChairmanList();
    }

    static NgnGroupChat getGroupChat(ScreenChat screenChat) {
        return screenChat.groupChat;
    }

    static int firstVisibleIndexOf(ScreenChat screenChat) {
        return screenChat.getFirstVisibleIndex();
    }

    static MultiAutoCompleteTextView getInputField(ScreenChat screenChat) {
        return screenChat.inputField;
    }

    static NgnHistorySMSEvent findLastSmsEventOf(ScreenChat screenChat) {
        return screenChat.findLastSmsEvent();
    }

    static EditText getMessageEditText(ScreenChat screenChat) {
        return screenChat.messageEditText;
    }

    static int lastVisibleIndexOf(ScreenChat screenChat) {
        return screenChat.getLastVisibleIndex();
    }

    static MCUMeetingParticipantList getOnlineList(ScreenChat screenChat) {
        return screenChat.buildOnlineList();
    }

    static MCUMeetingParticipantList getSelectedParticipants(ScreenChat screenChat) {
        return screenChat.buildSelectedParticipants();
    }

    static int getPendingIndex(ScreenChat screenChat) {
        return screenChat.pendingIndex;
    }

    static MCUMeetingParticipantList getWaitingParticipants(ScreenChat screenChat) {
        return screenChat.buildWaitingParticipants();
    }

    static void invokeRefreshChatView(ScreenChat screenChat) {
        screenChat.refreshChatView();
    }

    static void invokeInitChatPermissionUI(ScreenChat screenChat, NgnGroupChat chat) {
        screenChat.initChatPermissionUI(chat);
    }

    static View getChatRootView(ScreenChat screenChat) {
        return screenChat.chatRootView;
    }

    static boolean invokeHasActiveGroup(ScreenChat screenChat) {
        return screenChat.hasActiveGroup();
    }

    private int selectedPosition;

    int currentIndex ;

    private NgnGroupChat groupChat;
    MessageContentProcessor contentProcessor;

    private View bottomBar;

    private int chatMode;

    private CheckBox secondaryCheckBox;

    private TextView headerView;
    private CircularImageView avatarView;
    private ImageView callButton;
    private ImageView micButton;
    private EditText messageEditText;
    private View chatRootView;
    private ScrollView scrollView;

    // selects a background span (when equal to the mode passed to highlightText) instead of a foreground span
    int galleryRequestCode;
    int cameraRequestCode;
    private boolean isSearchMode;
    SearchView searchView;

    private ImAttachmentHelper chatStore;
    String initialSearch;
    ArrayList highlightedPositions;

    ActionBar actionBar;
    private CheckBox forwardCheckBox;
    private boolean extraFlag;

    private int pendingIndex;
    private boolean pendingFlag;
    private boolean activeFlag;

    private Context context;
    boolean canPlayAudio;

    private View.OnTouchListener touchListener;
    private View.OnTouchListener micTouchListener;
    private View.OnClickListener actionClickListener;
    private View.OnClickListener attachClickListener;

    MenuItem nextItem;
    MenuItem prevItem;

    static ImHistoryManager getImHandler(ScreenChat screenChat) {
        return screenChat.draftStore;
    }

    // 0: active group, 1: no group chat found, 2: group chat whose mode is not 1
    private void refreshChatMode() {
        if (hasActiveGroup()) {
            chatMode = 0;
            return;
        }

        NgnGroupChat group = NotificationEngine.getInstance().getGroups().findGroup(chatService.getTargetJid());
        if (group != null) {
            chatMode = group.getMode() != 1 ? 2 : 0;
        } else {
            chatMode = 1;
        }
    }

    /**
     * The 300 ms delay lets the layout settle first, so fullScroll measures the final content
     * height rather than a height that is still changing.
     */
    private void scrollListTo(final boolean toBottom) {
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!toBottom) {
                    ScreenChat.getScrollView(ScreenChat.this).fullScroll(View.FOCUS_UP);
                } else {
                    ScreenChat.getScrollView(ScreenChat.this).fullScroll(View.FOCUS_DOWN);
                }
            }
        }, 300L);
    }

    private void requestLocation() {
        boolean isEnabled = DataChannelControlManager.isLocationEnabled(context);
        if (isEnabled) {
            chatStore.openMapForService(locationSource);
        } else {
            UiHelper.showToast(context, R.string.notify_location_service_disabled, Toast.LENGTH_SHORT);
        }
    }

    private void checkLocationSettings2() {
        // Builds a single location request with an interval of 100 ms; setAlwaysShow makes the
        // resolution dialog appear even when the user has declined it before.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(new LocationRequest.Builder(100L).build());
        builder.setAlwaysShow(true);
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(context).checkLocationSettings(builder.build());
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

                ScreenChat.getChatStore(ScreenChat.this).openMapForService(ScreenChat.getLocationSource(ScreenChat.this));
            }
        });

        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Only resolvable failures lead to a settings dialog, reported back under
                // REQUEST_CHECK_SETTINGS; any other failure, or a failure to launch the dialog,
                // leaves the map closed with no message.
                if (e instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException resolvableApiException = (ResolvableApiException) e;
                        resolvableApiException.startResolutionForResult(ScreenChat.this, REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException ex) {
                    }
                }
            }
        });
    }

    private void sendMessageFile(int type, String path) {
        Log.e("devtag","SC sendMsgProcess "+type+" sFile "+path);
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(context, R.string.multimedia_process_can_not_get_file_path, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!path.startsWith("location://")) {
            File file = new File(path);
            if (file.length() <= 0) {
                Toast.makeText(context, R.string.warning_attach_file_no_data, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        sendFile(type, path);
    }

    private void sendHistoryEvent(final NgnHistorySMSEvent historyEvent2) {
        AsyncTaskHelper.executeParallel(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                String uniqueId;
                // Types 2 and 4 are media. isFile is true only for media that already carries a
                // remote URL, so the stanza below is built for every non-media event and for
                // uploaded media only.
                final boolean isImage = historyEvent2.getImType() == 2 || historyEvent2.getImType() == 4;
                final boolean isFile = !TextUtils.isEmpty(historyEvent2.getRemoteUrl()) && (historyEvent2.getImType() == 2 || historyEvent2.getImType() == 4);
                // media events are only sent once they have a remote URL
                if (!isImage || isFile) {
                    Stanza request = getChatService(ScreenChat.this).buildFileMessage(historyEvent2,
                            historyEvent2.getRemoteUrl(), String.valueOf(historyEvent2.getFileSize()));
                    // When no stanza is built, the event keeps its existing unique id, but it is
                    // still stored below.
                    if (request != null) {
                        uniqueId = request.getStanzaId();
                        historyEvent2.setUniqueId(uniqueId);
                    }
                }
                getImHandler(ScreenChat.this).addMessage(historyEvent2);
                return true;
            }
        }, new Void[0]);
    }

    private void scrollAndHighlight(final int position, final int startPosition,
            final int endPosition) {
        // If the target row is already on screen it is highlighted directly. Otherwise the list
        // jumps to it and the check is repeated after 1 s with the newly visible range. The retry
        // stops once either visible edge matches the range passed in, which keeps the repetition
        // bounded.
        if (position >= startPosition && position <= endPosition) {
            clearHighlight();
            selectItem(position);
        } else {
            messageList.setSelection(position);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int pos1 = ScreenChat.firstVisibleIndexOf(ScreenChat.this);
                    int pos2 = ScreenChat.lastVisibleIndexOf(ScreenChat.this);
                    if (startPosition != pos1 && endPosition != pos2) {
                        ScreenChat.invokeScrollAndHighlight(ScreenChat.this, position, pos1, pos2);
                    }
                }
            }, 1000);
        }
    }

    /**
     * bottomBar holds the row currently selected by search; restoring it means putting back the
     * transparent background and white text for that row's type.
     */
    private void clearHighlight() {
        if (bottomBar != null) {
            bottomBar.setBackgroundColor(Color.TRANSPARENT);
            int imType = chatAdapter.getImTypeAt(selectedPosition);
            applyItemHighlight((ViewGroup) bottomBar, imType, Color.WHITE, cameraRequestCode);
        }
    }

    /**
     * Only types 0/1 (content text) and 2/5 (caption) carry searchable text; any other type leaves
     * the row untouched.
     */
    private void applyItemHighlight(ViewGroup bottomBar, int imType, int color, int requestCode) {
        TextView view = null;
        switch (imType) {
            case 0:
            case 1:
                view = bottomBar.findViewById(R.id.chat_item_tvContent);
                break;
            case 2:
            case 5:
                view = bottomBar.findViewById(R.id.chat_item_tvCaption);
                break;
        }
        if (view != null) {
            String target = view.getText().toString();
            highlightText(view, target, initialSearch, color, requestCode);
        }
    }

    /**
     * The text is set again as SPANNABLE so that the cast to Spannable holds. Only the first
     * occurrence of target gets a span; when target is absent, the reset text carries no
     * highlight. requestCode equal to galleryRequestCode selects a background span, and any other
     * value selects a foreground span.
     */
    private void highlightText(TextView view, String text, String target, int color,
            int requestCode) {
        view.setText(text, TextView.BufferType.SPANNABLE);
        Spannable span = (Spannable) view.getText();
        if (text.contains(target)) {
            int startIndex = text.indexOf(target);
            if (requestCode == galleryRequestCode) {
                Object spanStyle = new BackgroundColorSpan(color);
                span.setSpan(spanStyle, startIndex, target.length() + startIndex,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                Object spanStyle = new ForegroundColorSpan(color);
                span.setSpan(spanStyle, startIndex, target.length() + startIndex,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private void styleSearchView() {
        // The search plate, text field and close button are platform-internal views looked up by
        // name. Each lookup may fail and return null, so each one is guarded.
        int searchPlateId = searchView.getContext().getResources().getIdentifier(
                "android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);
        if (searchPlate != null) {
            searchPlate.setBackgroundResource(R.drawable.background_searchview);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchPlate.getLayoutParams();
            layoutParams.height = ActionBar.LayoutParams.WRAP_CONTENT;
            searchPlate.setLayoutParams(layoutParams);
        }
        int searchSrcTextId = ScreenChat.this.getResources().getIdentifier(
                "android:id/search_src_text", null, null);
        EditText searchEditText = searchView.findViewById(searchSrcTextId);
        if (searchEditText != null) {
            searchEditText.setTextColor(Color.BLACK);
            searchEditText.setHintTextColor(Color.LTGRAY);
        }
        int closeButtonId = searchView.getContext().getResources().getIdentifier(
                "android:id/search_close_btn", null, null);
        ImageView closeButton = searchView.findViewById(closeButtonId);
        if (closeButton != null) {
            closeButton.setColorFilter(getResources().getColor(R.color.app_main_color), PorterDuff.Mode.SRC_IN);
        }
    }

    private void tintMenuIcon(MenuItem item, int i) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate keeps the tint from spreading to other users of the same shared drawable.
            icon.mutate();
            icon.setColorFilter(i, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Example: first visible 10 with 6 child views gives 15. The result assumes the child count
     * equals the number of visible rows.
     */
    private int getLastVisibleIndex() {
        return getFirstVisibleIndex() + messageList.getChildCount() - 1;
    }

    private int getFirstVisibleIndex() {
        return messageList.getFirstVisiblePosition();
    }

    /**
     * Every matched row goes back to white text and a transparent background. Rows that are
     * currently off screen have no view, so they are skipped.
     */
    private void resetHighlights() {
        for (int index = 0; index < highlightedPositions.size(); index++) {
            int position = (Integer) highlightedPositions.get(index);
            ViewGroup itemView = (ViewGroup) getItemView(position, messageList);
            int imType = chatAdapter.getImTypeAt(position);
            if (itemView != null) {
                applyItemHighlight(itemView, imType, Color.WHITE, cameraRequestCode);
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Matched rows that are visible get a blue background span on the search term; their row
     * backgrounds are left unchanged.
     */
    private void clearAllHighlights() {
        for (int index = 0; index < highlightedPositions.size(); index++) {
            int position = (Integer) highlightedPositions.get(index);
            ViewGroup itemView = (ViewGroup) getItemView(position, messageList);
            int imType = chatAdapter.getImTypeAt(position);
            if (itemView != null) {
                applyItemHighlight(itemView, imType, Color.BLUE, galleryRequestCode);
            }
        }
    }

    /**
     * All matches are repainted blue first, then the chosen row is painted magenta and remembered
     * in bottomBar and selectedPosition, so that clearHighlight can undo it later.
     */
    private void selectItem(int position) {
        clearAllHighlights();
        ViewGroup itemView = (ViewGroup) getItemView(position, messageList);
        bottomBar = itemView;
        selectedPosition = position;
        if (itemView != null) {
            int imType = chatAdapter.getImTypeAt(position);
            applyItemHighlight(itemView, imType, Color.MAGENTA, galleryRequestCode);
            for (int s = 0; s < initialSearch.length(); s++) {
            }
            new StringBuilder().append(initialSearch)
                    .append("(").append(currentIndex + 1).append("/")
                    .append(highlightedPositions.size()).append(")");
        }
    }

    /**
     * Group chats start an MCU meeting with every participant, while one-to-one chats place a P2P
     * call. Each path checks its own account permission and shows a toast when that permission is
     * missing.
     */
    private void startMeetingOrCall()
    {
        if(chatService.isGroup()){
            if(!UserAccount.getInstance().isMcuEnabled())
            {
                UiHelper.showToast(this,R.string.notify_user_permission_create_meeting, Toast.LENGTH_LONG);
            }
            else
            {
                MeetingStartTask startMeeting = new MeetingStartTask(getActivityContext());
                startMeeting.setCloseWhenDone(false);
                startMeeting.startNowWithContacts(chatService.getParticipants());
            }
        }
        else{
            if(!UserAccount.getInstance().isP2PEnabled())
            {
                UiHelper.showToast(this,R.string.notify_user_permission_make_call, Toast.LENGTH_LONG);
            }else{
                startCall();
            }
        }
    }

    private NgnHistorySMSEvent findLastSmsEvent() {
        List<NgnHistorySMSEvent> events = chatAdapter.getEvents();
        // The loop stops at index 1, so the event at index 0 is never checked; null is returned
        // when no event of type 7 or 9 is found.
        for (int i = events.size() - 1; i > 0; i--) {
            NgnHistorySMSEvent event = events.get(i);
            if (event.getImType() == 7 || event.getImType() == 9) {
                return event;
            }
        }
        return null;
    }

    /**
     * Joined participants, excluding the local user, are selected by matching user ids.
     */
    private MCUMeetingParticipantList buildJoinedOthers() {
        MCUMeetingParticipantList joinedList = new MCUMeetingParticipantList();
        for (MCUMeetingParticipant participant : participantList.getData()) {
            if (participant.isJoined() && !getEngine().getUserId().equals(participant.getContact().getUserId())) {
                joinedList.addParticipant(participant);
            }
        }
        return joinedList;
    }

    /**
     * This is the complement of buildJoinedOthers: contacts that have not joined, again excluding
     * the local user.
     */
    private List<NgnContact> buildUnjoinedContacts() {
        List<NgnContact> unjoinedContacts = new ArrayList<>();
        for (MCUMeetingParticipant participant : participantList.getData()) {
            if (!participant.isJoined() && !getEngine().getUserId().equals(participant.getContact().getUserId())) {
                unjoinedContacts.add(participant.getContact());
            }
        }
        return unjoinedContacts;
    }

    /**
     * The local user comes first and the given contact second. The local variable hides the
     * participantList field.
     */
    private MCUMeetingParticipantList buildTwoParticipants(NgnContact contact) {
        MCUMeetingParticipantList participantList = new MCUMeetingParticipantList();
        final NgnContact localContact = UserAccount.getInstance().getContact();
        participantList.addParticipant(new MCUMeetingParticipant(localContact));
        participantList.addParticipant(new MCUMeetingParticipant(contact));
        return participantList;
    }

    /**
     * A participant counts as chairman if it is in the chairman group or if its user id appears in
     * the group's current admin collection; groupChat must not be null here.
     */
    private MCUMeetingParticipantList buildChairmanList()
    {
        MCUMeetingParticipantList chairmanList = new MCUMeetingParticipantList();
        for(MCUMeetingParticipant p : participantList.getData())
        {
            if(p.isInChairmanGroup() || groupChat.getCurrentAdmin().contains(p.getContact().getUserId()))
            {
                chairmanList.addParticipant(p);
            }
        }
        return chairmanList;
    }

    private MCUMeetingParticipantList buildGroupParticipants(NgnGroupChat groupChat)
    {
        return buildParticipants(groupChat, false);
    }
}
