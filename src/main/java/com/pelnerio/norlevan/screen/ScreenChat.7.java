package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SearchView;
import android.widget.TextView;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.ChatActionMenu;
import com.pelnerio.norlevan.customview.ExpandableGridView;
import com.pelnerio.norlevan.customview.circleimageview.CircularImageView;
import com.pelnerio.norlevan.customview.slidingmenu.SlidingMenu;
import com.pelnerio.norlevan.im.ChatAdapter;
import com.pelnerio.norlevan.im.ChatSession;
import com.pelnerio.norlevan.im.IMService;
import com.pelnerio.norlevan.im.ImHistoryManager;
import com.pelnerio.norlevan.im.MessageContentProcessor;
import com.pelnerio.norlevan.maps.LocationService;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.screen.ui.ParticipantAdapter2;
import com.pelnerio.norlevan.service.ChatSettings;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.services.impl.HistoryServiceImpl;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import app.binding.MeetingSettingsBinding;
import app.chat.EndlessScrollListener;
import app.chat.EventDirection;
import app.ar.ChatUtils;
import contact.ContactDirectory;
import listeners.ChatActionListener;
import listeners.ChatEvents;
import location.LocationPayload;
import app.meeting.api.MeetingApi;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import permissions.PermissionUtils;
import app.settings.UserAccount;
import app.util.StringParts;
import app.util.UiHelper;

/**
 * Chat screen for one-to-one and meeting group chats: shows the message list, the attachment menu
 * and, in meetings, who the user may write to under the room's chat permission.
 */
public class ScreenChat extends BaseScreen implements ChatEvents.Listener,
        ChatActionListener, Observer,
        OnGetGeoCoderResultListener,
        CompoundButton.OnCheckedChangeListener {

    private static String currentPartnerId;
    private static NgnHistorySMSEvent pendingScrollEvent;
    public static MutableLiveData chatLiveData = new MutableLiveData<>();
    private NgnHistorySMSEvent lastSmsEvent;
    private BroadcastReceiver messageReceiver;
    private MCUMeetingParticipantList participantList;
    private AvCallSession sipSession;
    private MeetingSettingsBinding settingsBinding;
    private BottomSheetBehavior bottomSheet;
    private ListView messageList;
    private MultiAutoCompleteTextView inputField;
    private EndlessScrollListener scrollListener;
    private ImageView emojiButton;
    private TextView timeView;
    private View footerView;
    private View panelView;
    private ChatActionMenu actionPanel;
    KeyListener digitsKeyListener;
    BroadcastReceiver localReceiver;
    private SlidingMenu slidingMenu;
    private CircularImageView avatarView;
    private ImageView callButton;
    SearchView searchView;
    MessageContentProcessor contentProcessor;
    private TextView sizeView;
    private TextView durationView;
    private TextView groupNameView;
    private CheckBox muteChatCheckBox;
    private CheckBox allowChatAllCheckBox;
    private CheckBox hostOnlyCheckBox;
    private CheckBox waitingRoomCheckBox;
    private ChatAdapter chatAdapter;
    private ChatSession chatManager;
    private ParticipantAdapter2 chatView;
    private ExpandableGridView gridView;
    private TextView countText;
    private boolean isEditing;
    public ChatSettings chatService;
    private TextView mediaInfoView;
    ArrayList selectedItems;
    private NgnContact contact;
    private ArrayList fileUris;
    private NgnGroupChat groupChat;
    private final int minItems;
    private final int mediaRequestCode;
    boolean isAtBottom;
    private LocationService.SourceService locationSource;
    int currentIndex;
    private boolean isStarted;
    private View.OnTouchListener touchListener;
    private View.OnClickListener headerClickListener;
    private View.OnClickListener itemClickListener;
    boolean canPlayAudio;
    private int unreadPosition;
    private boolean isSearchMode;
    private Handler uiHandler;
    private Runnable initRunnable;
    private EventDirection.Callback eventHandler;
    private boolean isAdmin;
    private boolean isInWaitingRoom;
    private int chatPermissionValue;
    private ContactDirectory contactDirectory;
    private ImHistoryManager draftStore;

    /**
     * Sets up the receiver bar for a meeting chat from the room's permission flags and the current
     * user's role. Old meeting APIs only get a mute toggle; without a call session or participant
     * list nothing changes.
     */
    private void initChatPermissionUI(NgnGroupChat groupChat) {
        if (!MeetingApi.isApiVersionAtLeast61()) {
            updateInputBar(groupChat.isMuteChat());
            return;
        }
        // Everything below reads the participant list, so it cannot run before the meeting data
        // has been attached.
        if (sipSession == null || participantList == null) return;

        ImageView ivRoomPermission = findViewById(R.id.ivRoomPermission);
        View vgPrivateChat = findViewById(R.id.vgPrivateChat);
        vgPrivateChat.setVisibility(View.VISIBLE);

        // The expander icon is tinted with the main colour so it matches the receiver label set
        // below.
        Drawable drawable = getDrawable(R.drawable.expander_open_holo_light);
        drawable.setColorFilter(getColor(R.color.app_main_color), PorterDuff.Mode.SRC_ATOP);
        ImageView ivIcon = findViewById(R.id.ivIcon);
        ivIcon.setImageDrawable(drawable);

        this.countText = findViewById(R.id.tvPrivate);
        mediaInfoView = findViewById(R.id.tvReceiver);
        mediaInfoView.setTextColor(getColor(R.color.app_main_color));

        this.groupChat = groupChat;
        chatPermissionValue = groupChat.getRoomPermission();
        String chatTarget = groupChat.getReceiverId();
        String everyoneText = getString(R.string.str_everyone);
        String everyoneInWaitingText = getString(R.string.str_everyone_in_waiting);
        List<NgnContact> adminStaffs = ChatUtils.getAdminContacts(groupChat);

        // Role and waiting-room state are taken from the current user's own entry; if the user is
        // not in the list, both keep their earlier values.
        for (MCUMeetingParticipant item : participantList.getData()) {
            NgnContact contact = item.getContact();
            AppLog.debug("SC @initChatPermissionUI " + contact.getUserId() + " isInChairmanGroup ? " + item.isInChairmanGroup() + " isInWaitingRoom ? " + item.isInWaitingRoom());
            if (contact.getUserId().equals(getEngine().getCurrentUserId())) {
                isAdmin = item.isInChairmanGroup();
                isInWaitingRoom = item.isInWaitingRoom();
            }
        }

        AppLog.debug("SC @initChatPermissionUI targetReceiver = " + chatTarget + " chatPermissionValue = " + chatPermissionValue + " isAdmin ? " + this.isAdmin + ", isMuteChat ? " + this.groupChat.isMuteChat());

        // The settings sheet starts hidden on every rebuild; admins open it through the room
        // permission icon.
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);

        // Muted chat (for non-admins) or a waiting-room user without waiting-room chat gets a
        // locked input bar and no receiver picker.
        if ((groupChat.isMuteChat() && !isAdmin) || (isInWaitingRoom && !groupChat.isAllowChatInWaitingRoom())) {
            updateInputBar(true);
            return;
        }

        // Admins can target everyone, everyone in the waiting room, or one person; an empty target
        // counts as everyone.
        if (isAdmin) {
            setupSettingsSheet();
            ivRoomPermission.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(chatTarget) || everyoneText.equals(chatTarget)) {
                mediaInfoView.setText(everyoneText);
                this.countText.setVisibility(View.GONE);
                chatManager.setPrivateState("normal");
                // In everyone mode the contacts who have not joined are handed over as exceptions
                // rather than as receivers.
                chatManager.setContactsWithType(buildUnjoinedContacts(), "sfexception");
            } else if (everyoneInWaitingText.equals(chatTarget)) {
                mediaInfoView.setText(everyoneInWaitingText);
                this.countText.setVisibility(View.VISIBLE);
                chatManager.setPrivateState("waiting");
                // Waiting-room mode sends privately to the contacts built for the waiting room.
                chatManager.setContactsWithType(buildPrivateContacts(), "sfprivate");
            } else {
                // A contact picked earlier wins over the stored receiver id, so a fresh choice is
                // not overwritten on rebuild.
                if (this.contact == null) {
                    this.contact = NotificationEngine.getInstance().getContactService().findContactById(chatTarget);
                }
                // The private state becomes "waiting" if either the user or the chosen receiver is
                // in the waiting room; the loop stops at the first match.
                if (!isInWaitingRoom) {
                    for (MCUMeetingParticipant item : participantList.getData()) {
                        if (item.getContact().getUserId().equals(this.contact.getUserId()) && item.isInWaitingRoom()) {
                            isInWaitingRoom = true;
                            break;
                        }
                    }
                }
                chatManager.setPrivateState(isInWaitingRoom ? "waiting" : "normal");
                chatManager.setPrivateContact(this.contact);
                mediaInfoView.setText(this.contact.getDisplayName());
                this.countText.setVisibility(View.VISIBLE);
            }
        } else {
            // Non-admins never see the room permission icon; the receiver depends on which chat
            // mode the room allows.
            ivRoomPermission.setVisibility(View.GONE);
            if (groupChat.isChatHostOnly()) {
                // Host-only chat goes to the first chairman; if none is online, the first admin
                // from the group's admin list is used.
                MCUMeetingParticipantList chairmanList = buildChairmanList();
                if (chairmanList.size() > 0) {
                    this.contact = chairmanList.getData().get(0).getContact();
                    AppLog.debug("SC @initChatPermissionUI #1 currentPrivateContact = " + this.contact.getUserId());
                }
                if (this.contact == null) {
                    this.contact = adminStaffs.get(0);
                    AppLog.debug("SC @initChatPermissionUI #2 currentPrivateContact = " + this.contact.getUserId());
                }
                if (!isInWaitingRoom) {
                    for (MCUMeetingParticipant item : participantList.getData()) {
                        if (item.getContact().getUserId().equals(this.contact.getUserId()) && item.isInWaitingRoom()) {
                            isInWaitingRoom = true;
                            break;
                        }
                    }
                }
                chatManager.setPrivateState(isInWaitingRoom ? "waiting" : "normal");
                chatManager.setPrivateContact(this.contact);
                mediaInfoView.setText(this.contact.getDisplayName());
                // With fewer than two chairmen there is nobody else to pick, so the label is
                // greyed out; the click handler below also returns early in this case.
                if (chairmanList.getData().size() < 2) {
                    mediaInfoView.setTextColor(getColor(R.color.disabled_gray));
                }
            } else if (groupChat.isAllowChatAll() || groupChat.isChatGroupOnly()) {
                if (TextUtils.isEmpty(chatTarget) || everyoneText.equals(chatTarget)) {
                    mediaInfoView.setText(everyoneText);
                    this.countText.setVisibility(View.GONE);
                    chatManager.setPrivateState("normal");
                    chatManager.setContactsWithType(buildUnjoinedContacts(), "sfexception");
                } else {
                    if (this.contact == null) {
                        this.contact = NotificationEngine.getInstance().getContactService().findContactById(chatTarget);
                    }
                    if (!isInWaitingRoom) {
                        for (MCUMeetingParticipant item : participantList.getData()) {
                            if (item.getContact().getUserId().equals(this.contact.getUserId()) && item.isInWaitingRoom()) {
                                isInWaitingRoom = true;
                                break;
                            }
                        }
                    }
                    chatManager.setPrivateState(isInWaitingRoom ? "waiting" : "normal");
                    chatManager.setPrivateContact(this.contact);
                    mediaInfoView.setText(this.contact.getDisplayName());
                    this.countText.setVisibility(View.VISIBLE);
                }
            }
        }

        // Reached only when the user may write, so the input bar is unlocked.
        updateInputBar(false);

        ivRoomPermission.setOnClickListener(v -> getBottomSheet(ScreenChat.this).setState(BottomSheetBehavior.STATE_EXPANDED));

        // Role is read again at click time because it may have changed since the screen was built.
        mediaInfoView.setOnClickListener(v -> {
            boolean isWaitingOne = false;
            boolean isAdminOne = false;
            for (MCUMeetingParticipant item : getParticipantList(ScreenChat.this).getData()) {
                if (item.getContact().getUserId().equals(getEngine().getCurrentUserId())) {
                    if (item.isInChairmanGroup()) {
                        isAdminOne = true;
                    } else if (item.isInWaitingRoom()) {
                        isWaitingOne = true;
                    }
                }
            }
            MCUMeetingParticipantList chairmanList = getChairmanList(ScreenChat.this);
            // A non-admin in a host-only room with fewer than two chairmen has no one to choose
            // between, so the picker does not open.
            if (!isAdminOne && getCurrentChat(ScreenChat.this).isChatHostOnly() && chairmanList.getData().size() < 2) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_waiting_participant", isWaitingOne);
            bundle.putBoolean("is_admin", isAdminOne);
            // Waiting-room users may only pick among chairmen; admins with stopped audio get
            // joined and waiting participants as separate lists.
            if (isWaitingOne) {
                bundle.putSerializable("participants", chairmanList);
            } else {
                if (isAdminOne && getSipSession(ScreenChat.this).isAudioStreamStopped()) {
                    bundle.putSerializable("joined_participants", getOnlineParticipants(ScreenChat.this));
                    bundle.putSerializable("waiting_participants", getWaitingParticipants(ScreenChat.this));
                } else {
                    bundle.putSerializable("participants", getSelectedParticipants(ScreenChat.this));
                }
            }
            Intent intent = new Intent(ScreenChat.this, ScreenSelectPrivateContact.class);
            intent.putExtras(bundle);
            // The pick comes back to this screen under request code 1115.
            ScreenChat.this.startActivityForResult(intent, 1115);
        });
    }

    // Tells the user that the picked file has the wrong type and offers to pick again.
    private void showWrongFileTypeDialog(final int type) {
        // Codes 12, 15 and 19 are named as video, 11 as photo, 16 as location and 20 as file; any
        // other code gives an empty name in the message.
        String typeName = type != 12 && type != 15 && type != 19
                ? type == 11 ? getString(R.string.text_photo).toLowerCase()
                : type == 16 ? getString(R.string.string_location).toLowerCase()
                : type == 20 ? getString(R.string.string_file).toLowerCase() : ""
                : getString(R.string.text_video).toLowerCase();
        openDialog(R.string.string_warning,
                getString(R.string.pick_wrong_file_type, typeName),
                R.string.string_yes_dialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button picks again; the negative button has no
                        // listener.
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            return;
                        }
                        // Code 20 has no re-pick action here, so accepting the dialog for a file
                        // does nothing.
                        switch (type) {
                            case 11:
                                getChatStore(ScreenChat.this)
                                        .pickPhoto(5, "WATERMARK_FOR_MESSAGE", ScreenChat.this.activityResultLauncher);
                                break;
                            case 12:
                                getChatStore(ScreenChat.this).captureVideo(ScreenChat.this.activityResultLauncher);
                                break;
                            case 15:
                            case 19:
                                getChatStore(ScreenChat.this).pickVideo();
                                break;
                            case 16:
                                getChatStore(ScreenChat.this).pickLocation(getLocationSource(ScreenChat.this));
                                break;
                            default:
                                break;
                        }
                    }
                }, R.string.string_no_dialog, null);
    }

    static Handler getUiHandler(ScreenChat chat) {
        return chat.uiHandler;
    }

    static void requestOpenPreview(ScreenChat chat, int type, String path, String caption) {
        chat.openPreview(type, path, caption);
    }

    /**
     * Builds the attachment menu; items 12, 13, 15 and 17 are always present, the rest depend on
     * account and app flags.
     */
    private void initAttachmentMenu() {
        ChatActionMenu.Builder builder = new ChatActionMenu.Builder(this,
                (LinearLayout) findViewById(R.id.rootScreenChat), inputField);
        builder.addItem(12).addItem(13).addItem(15);
        if (UserAccount.getInstance().isExtraAttachmentEnabled()) {
            builder.addItem(14);
        }
        // Location needs both platform support and the account not having it turned off.
        if (!NgnProject.isLocationUnavailable() && !UserAccount.getInstance().isLocationDisabled()) {
            builder.addItem(16);
        }
        builder.addItem(17);
        // Single sessions get no extra items; group chats and one-to-one chats get different ones.
        if (!isSingleSession()) {
            if (chatManager.isGroupChat()) {
                if (AppContext.isGroupAttachmentEnabled()) {
                    builder.addItem(21);
                }
            } else {
                if (!AppContext.isAttachmentDisabled() && !UserAccount.getInstance().isMediaRestricted()) {
                    builder.addItem(18);
                }
                // Item 20 also needs the partner, looked up by user name, to not be restricted in
                // the contact directory.
                if (!UserAccount.getInstance().isMediaRestricted()
                        && !contactDirectory.isRestricted(StringParts.extractUserName(chatManager.getPartnerId()))) {
                    builder.addItem(20);
                }
            }
        }
        actionPanel = builder.build();
    }

    static Runnable getInitRunnable(ScreenChat chat) {
        return chat.initRunnable;
    }

    static void requestLaunchPreview(ScreenChat chat, int type, String path, String caption, String mime) {
        chat.launchPreview(type, path, caption, mime);
    }

    /**
     * Attaches the adapter and scroll listener and, if an event was marked for scrolling, moves
     * the list to it.
     */
    private void initMessageList() {
        String[] missingPermissions = checkRequiredPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        ChatAdapter adapter = chatAdapter = new ChatAdapter(this, chatManager);
        // A null result from the permission check means none are missing, so the adapter may use
        // features that need them.
        if (missingPermissions == null) {
            adapter.onPermissionsGranted();
        }
        chatAdapter.setEventCallback(eventHandler);
        messageList.setAdapter(chatAdapter);
        // Each callback is ignored while the screen is busy.
        scrollListener = new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItems) {
                if (!isBusy(ScreenChat.this)) {
                    ScreenChat chat = ScreenChat.this;
                    updateMessageCount(chat, getChatAdapter(chat).getCount());
                }
            }

            @Override
            public void onBottomChanged(boolean atBottom) {
                if (!isBusy(ScreenChat.this)) {
                    ScreenChat chat = ScreenChat.this;
                    chat.isAtBottom = atBottom;
                    // At the bottom the placeholder is hidden; its parent is hidden too when the
                    // hint is already invisible.
                    if (atBottom) {
                        getPlaceholderView(chat).setVisibility(View.GONE);
                        if (getHintView(ScreenChat.this).getVisibility() == View.INVISIBLE) {
                            ((View) getPlaceholderView(ScreenChat.this).getParent()).setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                // Reaching the top of the list asks the service for older history.
                if (isHistoryEnabled(ScreenChat.this) && !isLoadingHistory(ScreenChat.this)
                        && firstVisibleItem == 0 && !IMService.getInstance().isSyncing()) {
                    // Posted to the handler so the request leaves the scroll callback first.
                    ScreenChat.this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            IMService.getInstance().loadMoreHistory(getHistoryCallback(ScreenChat.this));
                        }
                    });
                }
            }
        };
        // The list starts at position 0 before the scroll listener is attached.
        setListPosition(0);
        // The listener is attached 100 ms later so that the initial positioning does not fire load
        // or bottom callbacks.
        messageList.postDelayed(new Runnable() {
            @Override
            public void run() {
                getMessageList(ScreenChat.this).setOnScrollListener(getEndlessScrollListener(ScreenChat.this));
            }
        }, 100L);
        // The marked event is static, so it survives until one screen consumes it and is then
        // cleared.
        if (pendingScrollEvent != null) {
            boolean found = false;
            while (!found) {
                int index = chatAdapter.getEvents().indexOf(pendingScrollEvent);
                if (index > -1) {
                    messageList.smoothScrollToPosition(index);
                    found = true;
                    continue;
                }
                messageList.smoothScrollToPosition(0);
            }
            pendingScrollEvent = null;
        }
    }

    static SlidingMenu getSlidingMenu(ScreenChat chat) {
        return chat.slidingMenu;
    }

    static void requestAttachSipSession(ScreenChat chat, AvCallSession session) {
        chat.attachSipSession(session);
    }

    /**
     * One column less than the helper's count is used, and the adapter gets the same number so its
     * layout matches the grid.
     */
    private void initParticipantGrid(MCUMeetingParticipantList list) {
        int columns = UiHelper.getGridColumnCount(this) - 1;
        gridView.setNumColumns(columns);
        ParticipantAdapter2 adapter = chatView = new ParticipantAdapter2(this, list, columns, !isPrivateMode(), false);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                if (isInGroupMode(ScreenChat.this)) {
                    return;
                }
                // When the chat is not editable, position 0 has its own action; all other items
                // open the contact's details.
                if (!isChatEditable(ScreenChat.this) && position == 0) {
                    handleFirstItemClick(ScreenChat.this);
                } else {
                    NgnContact contact = getParticipantAdapter(ScreenChat.this).getItem(position).getContact();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(NgnContact.class.getSimpleName(), contact);
                    BaseScreen.showScreen(ScreenChat.this, ScreenDetailContact.class, bundle);
                }
            }
        });
    }

    public static void launchChat(final String targetContact, final NgnHistorySMSEvent lastSmsEvent, final Activity activity) {

    }

    /**
     * Several receivers share one forward call; a single receiver gets the default suffix added to
     * its id. An empty list only closes the screen.
     */
    public void forwardMessage(List users, final NgnHistorySMSEvent event) {
        if (users.size() > 1) {
            forwardToChat(this, users, event);
        } else {
            if (users.size() == 1) {
                forwardToChat(this, ChatUtils.withDefaultSuffix((String) users.get(0)), event);
            }
        }
        finish();
    }

    /**
     * The reference is cleared after unregistering, so repeated calls do nothing.
     */
    void unregisterMessageReceiver() {
        if (messageReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
    }

    /**
     * Adds a message on the UI thread; outgoing messages then scroll to the last row.
     */
    void addMessageToList(final NgnHistorySMSEvent event) {
        HistoryServiceImpl.logHistory("CHAT", "@addMessageToList "
                + event.getMessageInDetails());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Type 7 events do not shift the scroll offset; all others move it by one so
                // paging stays in step with the added row.
                if (event.getImType() != 7) {
                    getEndlessScrollListener(ScreenChat.this).addScrollOffset(1);
                }

                getChatAdapter(ScreenChat.this).addEvent(event);
                if (EventDirection.isOutgoing(event)) {
                    // The selection is posted so it runs after the adapter has taken the new row.
                    getMessageList(ScreenChat.this).post(new Runnable() {
                        @Override
                        public void run() {
                            getMessageList(ScreenChat.this).setSelection(getChatAdapter(ScreenChat.this).getCount() - 1);
                        }
                    });
                }
            }
        });
    }

    void unregisterUpdateReceiver() {
        if (localReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
            localReceiver = null;
        }
    }

    void refreshMessage(final NgnHistorySMSEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The offset is always moved by one, even when the event only updates an existing
                // row.
                getEndlessScrollListener(ScreenChat.this).addScrollOffset(1);

                getChatAdapter(ScreenChat.this).addOrUpdateEvent(event);
                getChatAdapter(ScreenChat.this).notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds a message from a media path and hands it to the IM handler on this thread's looper.
     */
    void appendMediaItem(final String path, final String caption, final String mime, final String thumb) {
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.e("xmppmymessage", "SCREEN_CHAT @appendMediaItem  path=" + path
                        + ", caption=" + caption
                        + ", mime=" + mime
                        + ", thumb=" + thumb);
                final LocationPayload packet = new LocationPayload();
                packet.type = ChatUtils.detectMessageType(path);
                packet.path = path;
                packet.caption = caption;
                packet.mime = mime;
                packet.thumb = thumb;

                // Location messages carry their preview and coordinates as query parameters.
                if (packet.type == 5) {
                    final Uri uri = Uri.parse(path);
                    packet.picture = uri.getQueryParameter("picture");
                    packet.latLng = uri.getQueryParameter("latlng");
                    packet.title = caption;
                }

                final NgnHistorySMSEvent evt = getChatService(ScreenChat.this)
                        .createEventFromPacket(packet);
                getImHandler(ScreenChat.this).addMessage(evt);
            }
        });
    }

    /**
     * Same as appendMediaItem, but for a payload the caller has already filled in.
     */
    void sendMediaItem(final LocationPayload packet) {
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                final NgnHistorySMSEvent event = getChatService(ScreenChat.this).createEventFromPacket(packet);
                getImHandler(ScreenChat.this).addMessage(event);
            }
        });
    }

}
