package com.pelnerio.norlevan.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.ChatActionMenu;
import com.pelnerio.norlevan.customview.circleimageview.CircularImageView;
import com.pelnerio.norlevan.customview.slidingmenu.SlidingMenu;
import com.pelnerio.norlevan.im.BurnManager;
import com.pelnerio.norlevan.im.ChatAdapter;
import com.pelnerio.norlevan.im.ChatEngine;
import com.pelnerio.norlevan.im.ChatSession;
import com.pelnerio.norlevan.im.ChatStartingTask;
import com.pelnerio.norlevan.im.ImAttachmentHelper;
import com.pelnerio.norlevan.im.ImHistoryManager;
import com.pelnerio.norlevan.maps.LocationService;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.runtimepermission.RuntimePermissionHandler;
import com.pelnerio.norlevan.screen.ui.ParticipantAdapter2;
import com.pelnerio.norlevan.service.ChatSettings;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import app.ar.ChatUtils;
import app.conference.CallObservable;
import app.chat.EventDirection;
import app.dorvoria.RoomInfoCache;
import app.settings.UserAccount;
import app.util.MediaFileHelper;
import app.notification.AppContext;
import app.binding.MeetingSettingsBinding;
import app.binding.ScreenChatBinding;
import listener.ChatActionListener;
import listener.ChatEventSource;
import contacts.ContactDirectory;
import location.LocationPayload;

/**
 * Chat screen for one conversation. It observes chat settings, call state and history changes,
 * receives reverse-geocode results for location sharing, and handles message context menus,
 * in-chat search and the call action.
 */
public class ScreenChat extends BaseScreen implements ChatEventSource.ChatEventListener, ChatActionListener, Observer, OnGetGeoCoderResultListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Static fields are shared by every instance of this screen, so opening a second chat
     * overwrites the partner id and scroll flag of the first.
     */
    private static boolean autoScroll = true;
    private static String currentPartnerId;
    private static NgnHistorySMSEvent lastSmsEvent2;
    private final int maxItems;
    private final int minItems;
    private boolean callActive;
    public ChatSettings chatService;
    public NgnHistorySMSEvent editingEvent;
    private Context context;
    private BottomSheetBehavior bottomSheet;
    ActionBar actionBar;
    private MultiAutoCompleteTextView inputField;
    private ImageView attachButton;
    private View bottomBar;
    private TextView titleView;
    private View footerView;
    private ChatActionMenu actionPanel;
    private BroadcastReceiver fileSendReceiver;
    private BroadcastReceiver finishReceiver;
    private MCUMeetingParticipantList participantList;
    private AvCallSession sipSession;
    private GeoCoder geoCoder;
    private NgnHistorySMSEvent lastSmsEvent;
    private ScrollView scrollView;
    BroadcastReceiver localReceiver;
    private SlidingMenu slidingMenu;
    private CircularImageView avatarView;
    MenuItem firstMenuItem;
    ArrayList highlightedPositions;
    MenuItem downItem;
    SearchView searchView;
    private View chatRootView;
    private ChatAdapter chatAdapter;
    private ChatSession chatManager;
    private Bundle pendingArgs;
    private ParticipantAdapter2 chatView;
    private boolean pendingScroll;
    private ImHistoryManager draftStore;
    private ImAttachmentHelper chatStore;
    private Uri fileUri;
    private ArrayList fileUris;
    private String lastKeyword;
    boolean isAtBottom;
    int screenWidth;
    int pendingAction;
    private int chatMode;
    private LocationService.SourceService locationSource;
    int currentIndex;
    private boolean isSystemNotification;
    private boolean isSearchMode;
    String initialSearch;
    private String pendingCaption;
    boolean isChatActive;
    private RuntimePermissionHandler.PermissionCallback permissionCallback;
    private int chatPermissionValue;
    private ScreenChatBinding binding;
    private ContactDirectory contactManager2;
    private MeetingSettingsBinding meetingSettingsBinding;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item ids 11 and 12 are handled before the switch. They match the "resend" and "retry
        // download" entries that onCreateContextMenu adds only for failed or cancelled messages.
        if (itemId == 11) {
            chatAdapter.resend(editingEvent);
        } else if (itemId == 12) {
            chatAdapter.retryDownload(editingEvent);
        } else {
            switch (itemId) {
                // Id -1 is the "cancel upload" entry. It is offered only when the adapter's
                // selected event is the one being edited.
                case -1: {
                    Toast.makeText(context, "Cancel Upload", 0).show();
                    chatAdapter.cancelTransfer(editingEvent);
                    // The status is set to Cancelled and the percent to -1 before the event is
                    // stored, so the adapter and the history manager both keep the same cancelled
                    // state.
                    editingEvent.setStatus(NgnHistoryEvent.StatusType.Cancelled);
                    editingEvent.setUploadPercent(-1);
                    chatAdapter.updateEvent(editingEvent);
                    // The event is persisted as well as updated in the adapter, so the cancelled
                    // state is still there after the screen is reopened.
                    ImHistoryManager.getInstance().updateEvent(editingEvent);
                    chatAdapter.notifyDataSetChanged();
                    break;
                }
                case 0:
                    ((ClipboardManager) getSystemService("clipboard")).setText(editingEvent.getContent());
                    Toast.makeText(context, getString(R.string.message_copied_to_clipboard), 0).show();
                    break;
                case 1: {
                    Intent intent = new Intent(this, ScreenForwardMessage.class);
                    intent.putExtra("multiple", true);
                    // This indexes the event list by the menu item id, which is always 1 in this
                    // branch. It does not use the position of editingEvent.
                    intent.putExtra("KEY_MY_GROUP_ID_WHEN_FORWARDING", ((NgnHistorySMSEvent) chatAdapter.getEvents().get(item.getItemId())).getRemoteParty());
                    // Request code 1113 marks the result that comes back from the forward screen.
                    startActivityForResult(intent, 1113);
                    break;
                }
                case 2: {
                    chatAdapter.cancelTransfer(editingEvent);
                    // The event is removed from the adapter and then deleted from history. Only
                    // cancelTransfer runs first, so any transfer still in progress is stopped
                    // before the record goes.
                    chatAdapter.removeEvent(editingEvent);
                    chatAdapter.selectionActive = false;
                    ImHistoryManager.getInstance().deleteEvent(editingEvent);
                    break;
                }
                case 3:
                    showMessageInfo();
                    break;
                case 4: {
                    // The event list is handed over through a static field rather than the intent,
                    // so the media screen reads whatever list was set last.
                    ScreenMMMessages.sharedEvents = chatAdapter.getEvents();
                    Intent intent = new Intent(this, ScreenMMMessages.class);
                    intent.putExtra("sender", editingEvent.getSender());
                    startActivity(intent);
                    break;
                }
                case 5: {
                    // The cancel dialog takes a set of ids. A single-element set is passed to
                    // cancel just this message.
                    Set set = new TreeSet<>();
                    set.add(editingEvent.getUniqueId());
                    ScreenScheduledEventExplorer.CancelScheduleDialog scheduleDialog = new ScreenScheduledEventExplorer.CancelScheduleDialog(this, set);
                    scheduleDialog.setOnConfirmed(new Runnable() {
                        @Override
                        public void run() {
                            // editingEvent is read when the user confirms, not when the dialog is
                            // built. If another message is long-pressed in between, the id may
                            // differ.
                            getImHandler(ScreenChat.this).cancelScheduled(editingEvent.getUniqueId());
                            Toast.makeText(getChatContext(ScreenChat.this), getString(R.string.scheduled_message_cancelled), 0).show();
                        }
                    });
                    scheduleDialog.show();
                    break;
                }
                case 6: {
                    // Text messages get translated, media messages get saved to local storage
                    String localPath = editingEvent.getLocalPath();
                    // Types 0 and 1 are text and fall through to translation at the end of this
                    // case. Type 2 is saved as an image, and types 4 and 10 are saved as video or
                    // file.
                    if (editingEvent.getImType() != 1 && editingEvent.getImType() != 0) {
                        if (editingEvent.getImType() == 2) {
                            // The local copy is preferred. The remote URL is used when there is no
                            // local path or the file no longer exists.
                            if (!TextUtils.isEmpty(localPath)) {
                                if (!new File(localPath).exists()) {
                                    localPath = editingEvent.getRemoteUrl();
                                }
                            } else {
                                localPath = editingEvent.getRemoteUrl();
                            }
                            DateFormat format = new SimpleDateFormat("yyyyMMdd");
                            // The name includes the day and the message id, so the same message
                            // saved twice on one day gets the same path. Example:
                            // IMG_20240105_abc.jpg for the day 20240105 and id abc.
                            String targetPath = AppContext.getImageDir().getAbsolutePath() + "/" + String.format("IMG_%s_%s.jpg", format.format(new Date(System.currentTimeMillis())).toString(), editingEvent.getUniqueId());
                            MediaFileHelper.saveImage(context, localPath, targetPath);
                            break;
                        }
                        if (editingEvent.getImType() != 4 && editingEvent.getImType() != 10) {
                            break;
                        }
                        // Media with no local path is downloaded first instead of being saved, so
                        // the user has to choose save again after the download ends.
                        if (TextUtils.isEmpty(localPath)) {
                            chatAdapter.downloadFile(editingEvent);
                            break;
                        }
                        if (!new File(localPath).exists()) {
                            localPath = editingEvent.getRemoteUrl();
                        }
                        File targetDir;
                        String prefix;
                        if (editingEvent.getImType() == 4) {
                            targetDir = AppContext.getVideoDir();
                            prefix = "MOV";
                        } else if (editingEvent.getImType() == 10) {
                            targetDir = AppContext.getFileDir();
                            prefix = "FILE";
                        } else {
                            targetDir = null;
                            prefix = "";
                        }
                        if (targetDir == null) {
                            break;
                        }
                        String fileName = editingEvent.getFileName();
                        // The extension is taken as the last three characters of the file name.
                        // Example: "clip.mp4" gives "mp4", but "doc.jpeg" gives "peg", and a name
                        // shorter than three characters throws.
                        String extension = fileName.substring(fileName.length() - 3);
                        DateFormat format = new SimpleDateFormat("yyyyMMdd");
                        String targetName = String.format(prefix + "_%s_%s.%s", format.format(new Date(System.currentTimeMillis())).toString(), editingEvent.getUniqueId(), extension);
                        MediaFileHelper.saveFile(localPath, targetDir.getAbsolutePath(), targetName, editingEvent.getUniqueId(), editingEvent.getImType());
                        break;
                    }
                    // Server translation takes priority when the account enables it. Otherwise the
                    // message is translated on the client.
                    if (UserAccount.getInstance().isServerTranslationEnabled()) {
                        chatAdapter.translateViaServer(editingEvent);
                        break;
                    }
                    chatAdapter.translateViaClient(editingEvent);
                    break;
                }
                default:
                    break;
            }
        }
        // Always returns true, so every item counts as handled, including unknown ids.
        return true;
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        // This undoes the edit mode switched on at the end of onCreateContextMenu.
        chatAdapter.setEditMode(false);
    }

    public boolean onKeyDown(int i10, KeyEvent event) {
        // The hardware menu key toggles the side menu instead of opening the options menu. The key
        // is consumed even when slidingMenu is null.
        if (i10 != KeyEvent.KEYCODE_MENU) {
            return super.onKeyDown(i10, event);
        } else {
            if (slidingMenu != null) {
                slidingMenu.toggle();
            }
            return true;
        }
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        binding = ScreenChatBinding.inflate(getLayoutInflater());

        setContentView(binding.getRoot());

        bottomSheet = BottomSheetBehavior.from(binding.chatSettingsSheet.containerLayout);
        // The settings sheet starts hidden, so it does not show until something opens it.
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);

        meetingSettingsBinding = binding.chatSettingsSheet;

        AvCallSession activeSession = AvCallSession.findActiveSession();
        sipSession = activeSession;
        if (!(activeSession == null)) {
            // While a call session is active, the screen is kept on so it does not lock during a
            // call.
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        context = this;

        actionBar = getSupportActionBar();
        actionBar.setIcon(android.R.color.transparent);

        // The map SDK must be initialized, and its coordinate type set, before the GeoCoder is
        // created below.
        SDKInitializer.initialize(NgnApplication.getContext());

        SDKInitializer.setCoordType(CoordType.GCJ02);

        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);

        chatService = ChatSettings.getInstance();
        chatService.addObserver(this);

        chatStore = new ImAttachmentHelper(this);

        Display defaultDisplay = getWindowManager().getDefaultDisplay();

        screenWidth = defaultDisplay.getWidth();
        // pendingAction holds the display height here, even though its name suggests otherwise.
        pendingAction = defaultDisplay.getHeight();

        CallObservable.getInstance().addObserver(this);

        Bundle intent2 = getIntent().getExtras();
        if (intent2 != null) {
            // For group creation the peer id is a fresh generated name with the alternate suffix,
            // and the member list comes from the "chat.partnerid" string array. Otherwise
            // "chat.partnerid" is a single id, and if it is missing, peerJid is null and the
            // contains call below throws.
            boolean z = isGroupCreation(intent2);

            Bundle extras = new Bundle();
            extras.putInt("code", 0);
            extras.putBoolean("clear", true);
            extras.putBoolean("owner", z);

            String peerJid;
            if (z) {
                peerJid = ChatUtils.withAltSuffix(ChatUtils.generateTimestampName());
            } else {
                peerJid = intent2.getString("chat.partnerid");
            }
            this.isSystemNotification = peerJid.contains("system_notification");
            this.chatManager = new ChatSession(peerJid);
            this.chatManager.setExtras(extras);
            refreshChatMode();
            currentPartnerId = peerJid;
            autoScroll = false;
            // The shared payload under "chat.sharemessage" can take several forms. It may be a
            // history event, a single Uri, a list of Uris, or plain text, and each form goes into
            // a different field.
            if (hasSharedEvent(intent2)) {
                lastSmsEvent = (NgnHistorySMSEvent) intent2.getSerializable("chat.sharemessage");

            } else {
                // An ArrayList payload is read again as a parcelable list, so it must hold
                // parcelable Uris.
                Object obj = intent2.get("chat.sharemessage");
                pendingScroll = intent2.getBoolean("chat.sharemediamessage", false);
                if (obj instanceof Uri) {
                    fileUri = (Uri) obj;
                } else if (obj instanceof ArrayList) {
                    fileUris = intent2.getParcelableArrayList("chat.sharemessage");
                } else {
                    lastKeyword = intent2.getString("chat.sharemessage");
                }
            }
            if (intent2.get("meeting_participants_list") instanceof MCUMeetingParticipantList) {
                participantList = (MCUMeetingParticipantList) intent2.getSerializable("meeting_participants_list");
            }
            processIntent();
            ChatStartingTask chatStartingTask = createStartingTask(this, peerJid, "");

            // Members are set only when a group is being created. A one-to-one chat starts with
            // just the peer id.
            if (z) {
                chatStartingTask.setMembers(intent2.getStringArrayList("chat.partnerid"));
            }
            chatStartingTask.setExtras(extras);
            // When shouldDeferStart is true, the task built above is dropped and startDeferred
            // takes over with the peer id only.
            if (!shouldDeferStart()) {
                chatStartingTask.startTask();
            } else {
                startDeferred(peerJid);
            }
        }
    }

    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        contextMenu.clear();
        contextMenu.setHeaderTitle(getString(R.string.options));

        // Outgoing messages offer "resend" when they fail. Incoming messages offer "retry
        // download" instead.
        boolean canResend = EventDirection.isOutgoing(editingEvent);
        if (!(chatAdapter.getSelectedEvent() == null)) {
            if (chatAdapter.getSelectedEvent().getUniqueId().equals(editingEvent.getUniqueId())) {
                contextMenu.add(0, -1, 0, getString(R.string.cancel_upload));

            }
        }

        if (editingEvent.getImType() == 1 || editingEvent.getImType() == 0) {
            contextMenu.add(0, 0, 0, getString(R.string.copy));
        }
        if (!EventDirection.isOutgoing(editingEvent)) {
            // Incoming messages of media type 2, 4 or 10 get "save", which reuses id 6. Text types
            // get "translate" only when translation is available, auto-translation is off for this
            // party, and the target language has not been translated yet.
            if (editingEvent.getImType() != 2 && editingEvent.getImType() != 4 && editingEvent.getImType() != 10) {
                if (UserAccount.getInstance().isTransAvailable() && !ChatSettings.getInstance().isAutoTranslation(editingEvent.getRemoteParty()) && !editingEvent.isTargetLanguageTranslated(getString(R.string.naver_language_code)) && (editingEvent.getImType() == 1 || editingEvent.getImType() == 0)) {
                    contextMenu.add(0, 6, 0, getString(R.string.str_translate));
                }
            } else {
                contextMenu.add(0, 6, 0, getString(R.string.string_browse_save));
            }
        }
        contextMenu.add(0, 1, 0, getString(R.string.forward));
        contextMenu.add(0, 2, 0, getString(R.string.string_delete));


        if (ChatEngine.isMediaBrowserEnabled()) {
            contextMenu.add(0, 4, 0, getString(R.string.view_media_files));
        }

        if (editingEvent.getStatus() == NgnHistoryEvent.StatusType.Failed || editingEvent.getStatus() == NgnHistoryEvent.StatusType.Cancelled) {
            if (canResend) {
                contextMenu.add(0, 11, 0, getString(R.string.resend));
            } else {
                contextMenu.add(0, 12, 0, getString(R.string.retry_download));
            }
        }
        if (EventDirection.isScheduled(editingEvent) && editingEvent.getStatus() == NgnHistoryEvent.StatusType.Outgoing) {
            // Cancel scheduling uses group 1, while every other entry uses group 0.
            contextMenu.add(1, 5, 0, getString(R.string.cancel_scheduling));
        }

        chatAdapter.setEditMode(true);
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        Log.e("compat", "SC @onCreateOptionsMenu");
        // Until a chat session exists, the default menu is shown so the code below does not
        // dereference chatManager.
        if (chatManager == null) {
            return super.onCreateOptionsMenu(menu);
        }

        MenuInflater menuInflater = getMenuInflater();
        // Two menus share this method. The normal chat menu is shown by default, and the search
        // menu is shown in search mode; invalidateOptionsMenu switches between them.
        if (!this.isSearchMode) {
            menuInflater.inflate(R.menu.menu_screen_chat, menu);


            final MenuItem findItem = menu.findItem(R.id.menu1);
            findItem.setActionView(R.layout.item_menu_badge);
            final View actionView = findItem.getActionView();
            if (actionView != null) {
                footerView = actionView.findViewById(R.id.tvDot);
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isChatActive) {
                            hideSoftInput();
                            getSlidingMenu(ScreenChat.this).toggle();
                        }
                    }
                });

                boolean triggerFlag = RoomInfoCache.getInstance().hasNewActivity(chatManager.getTargetJid());
                // The dot is shown only when the room has new activity for this chat target.
                footerView.setVisibility(triggerFlag ? View.VISIBLE : View.GONE);
            }

            findItem.setIcon(2131231172);

            // The call button is shown only for one-to-one chats. It is hidden for private
            // deployments, restricted calls, chat-only mode and system notifications.
            if (!UserAccount.getInstance().isPrivateDeployment() && !isCallRestricted() && !chatManager.isGroup() && !AppContext.isChatOnlyMode() && !isSystemNotification) {
                MenuItem menuItem2 = menu.findItem(R.id.menuCall);

                menuItem2.setVisible(true);

                // mutate() stops the white tint from changing the shared drawable used elsewhere.
                menuItem2.getIcon().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
            updateInputBar(false);
        } else {

            menuInflater.inflate(R.menu.menu_screen_search, menu);

            // The sliding menu is turned off while searching so that swipes do not open it.
            slidingMenu.setSlidingEnabled(false);

            MenuItem searchItem = menu.findItem(R.id.action_search);
            if (searchItem != null) {
                searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
                // Input type 144 is passed to the search field as is.
                searchView.setInputType(144);
                styleSearchView();
                MenuItemCompat.expandActionView(searchItem);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    public boolean onQueryTextChange(String str) {
                        // An empty query is ignored, so clearing the field keeps the previous
                        // search term and highlights.
                        if (TextUtils.isEmpty(str)) {
                            return false;
                        }
                        if (str.length() > 0) {
                            initialSearch = str;
                            // Each keystroke removes the pending search run and posts a new one,
                            // so the search runs only after typing pauses for the delay.
                            getChatHandler(ScreenChat.this).removeCallbacks(getScrollRunnable(ScreenChat.this));
                            getChatHandler(ScreenChat.this).postDelayed(getScrollRunnable(ScreenChat.this), (long) getPendingIndex(ScreenChat.this));
                        }
                        return true;
                    }

                    public boolean onQueryTextSubmit(String str) {
                        return false;
                    }
                });

                MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                        // Collapsing the search clears the highlights, leaves search mode, and
                        // rebuilds the menu so the chat menu comes back.
                        refreshFooter(ScreenChat.this);
                        ArrayList arrayList = highlightedPositions;
                        if (!(arrayList == null)) {
                            arrayList.clear();
                        }
                        setSearchMode(ScreenChat.this, false);
                        getSupportActionBar().setDisplayShowHomeEnabled(true);
                        invalidateOptionsMenu();
                        return true;
                    }

                    public boolean onMenuItemActionExpand(MenuItem menuItem) {
                        return true;
                    }
                });
            }
            downItem = menu.findItem(R.id.action_down);
            firstMenuItem = menu.findItem(R.id.action_up);
            tintMenuIcon(this.downItem, -1);
            tintMenuIcon(this.firstMenuItem, -1);
            updateInputBar(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy() {
        super.onDestroy();
        ChatSession chatManager2 = this.chatManager;
        if (!(chatManager2 == null)) {
            AppLog.debug("ScreenChat onDestroy with " + chatManager2.getTargetJid());
        }
        CallObservable.getInstance().deleteObserver(this);
        this.chatService.deleteObserver(this);
        // draftStore is used without a null check. It must have been set before the screen is
        // destroyed.
        this.draftStore.deleteObserver(this);
        if (!(this.localReceiver == null)) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.localReceiver);
            this.localReceiver = null;
        }
        if (!(this.fileSendReceiver == null)) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.fileSendReceiver);
            this.fileSendReceiver = null;
        }
        if (!(this.finishReceiver == null)) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.finishReceiver);
            this.finishReceiver = null;
        }
        // The static partner id is cleared so the chat no longer counts as open. If another chat
        // screen is still open, its id is cleared as well.
        currentPartnerId = null;
        this.geoCoder.destroy();
        ChatAdapter chatAdapter2 = this.chatAdapter;
        if (chatAdapter2 != null) {
            chatAdapter2.releaseViews();
        }
        ParticipantAdapter2 participantAdapter2 = this.chatView;
        if (participantAdapter2 != null) {
            participantAdapter2.releaseHolders();
        }
        this.permissionCallback = null;
    }

    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
        if (reverseGeoCodeResult == null || reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
            AppLog.info("BAIDUMAPTRACK @onGetReverseGeoCodeResult FAIL " + (reverseGeoCodeResult == null ? "null" : reverseGeoCodeResult.error.name()));
            return;
        }
        LatLng location = reverseGeoCodeResult.getLocation();
        // The URI built here is not used. Only the payload below is sent.
        ChatUtils.buildLocationUri(location.latitude + "," + location.longitude, null, null);
        // Runs of whitespace in the address are collapsed to single spaces. If the address is
        // empty after trimming, nothing is sent.
        String trim = reverseGeoCodeResult.getAddress().replaceAll("\\s+", " ").trim();
        if (!TextUtils.isEmpty(trim)) {
            LocationPayload locationPayload = new LocationPayload();
            // Payload type 5 is the location message type this screen sends.
            locationPayload.type = 5;
            locationPayload.coordinates = location.latitude + "," + location.longitude;
            locationPayload.address = trim;
            sendMediaItem(locationPayload);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLog.info("SCREENCHAT @onNewIntent");
        // setIntent must come before processIntent so that processIntent reads the new extras
        // rather than the ones from creation.
        setIntent(intent);
        processIntent();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu1) {
            if (this.isChatActive) {
                hideSoftInput();
                slidingMenu.toggle();
            }
            return true;
        } else if (menuItem.getItemId() == android.R.id.home) {
            actionPanel.hide();
            // When leaving through the home button, an active call's camera is paused unless the
            // remote side is sharing.
            if (this.getId().equals(ScreenChat.class.getCanonicalName())) {
                AvCallSession findActiveSession = AvCallSession.findActiveSession();
                if (findActiveSession != null && !findActiveSession.isRemoteSharing()) {
                    findActiveSession.setCameraPaused(true);
                    findActiveSession.setConnecting(false);
                }
            }

            finish();

            // Messages set to burn are destroyed right after the screen finishes.
            BurnManager.getInstance().burnNow();

            return true;
        } else {

            if (menuItem.getItemId() == R.id.action_down) {
                moveSearchResult(true);
            } else if (menuItem.getItemId() == R.id.action_up) {
                moveSearchResult(false);
            } else if (menuItem.getItemId() == R.id.menuCall) {
                startCall();
            }
            return true;
        }
    }

    protected void onPause() {
        // Observers are cleared and read state is saved before the session closes, so no updates
        // arrive for a paused screen.
        chatAdapter.clearObservers();

        hideSoftInput(inputField, true);
        draftStore.markAllSeen(chatManager.getTargetJid());
        saveChatState();
        chatManager.onClose();

        MediaPlayer player2 = chatAdapter.getPlayer();
        if (player2 != null && player2.isPlaying()) {
            player2.stop();
        }
        String trim = inputField.getText().toString();
        // The locked-chat hint is not saved as a draft, because it is placeholder text and not
        // user input.
        if (!TextUtils.isEmpty(trim) && !getString(R.string.chat_locked_hint).equals(trim)) {
            this.draftStore.saveDraft(this.chatManager.getTargetJid(), trim);
        }

        unregisterMessageReceiver();
        unregisterUpdateReceiver();
        actionPanel.hide();
        draftStore.deleteObserver(this);
        super.onPause();
    }

    public void onRequestPermissionsResult(int i3, String[] strArr, int[] iArr) {
        super.onRequestPermissionsResult(i3, strArr, iArr);
        // Only request codes 8, 9 and 10 go to the permission handler, together with the arguments
        // saved when the request was made.
        if (i3 == 9 || i3 == 8 || i3 == 10) {
            RuntimePermissionHandler.onRequestResult(this, i3, this.pendingArgs, strArr, iArr);
        }
    }
}
