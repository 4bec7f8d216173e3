/*
 * Hosts one conversation, with a contact or a group room: it lists stored messages, sends text,
 * media, locations and contact cards, and carries a sliding settings menu and a bottom sheet for
 * room chat permissions. onCreate turns the intent extras into a ChatSession and starts a
 * ChatStartingTask. onResume registers local broadcast receivers, observes ImHistoryManager and
 * pages messages into ChatAdapter. Outgoing items are stored through the history manager, whose
 * notifications reach update() and add, refresh or remove rows. Picked files go through
 * onActivityResult, sendMessageFile and handleMediaPick to a preview or to sending. Static
 * openChat helpers build the extras, creating a group first when given several partners.
 */
package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.ar.AutoEraseTask;
import app.ar.ChatUtils;
import app.ar.ContactFlagStanza;
import app.ar.DelayedRunner;
import app.ar.IdSetRegistry;
import app.binding.MeetingSettingsBinding;
import app.binding.ScreenChatBinding;
import app.chat.EndlessScrollListener;
import app.chat.EventDirection;
import app.conference.CallObservable;
import app.conference.CallSessionHandler;
import app.databinding.shared.EmojiHelper;
import app.dorvoria.MeetingGroups;
import app.dorvoria.RoomInfoCache;
import app.meeting.api.MeetingApi;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import app.settings.ContactGroupManager;
import app.settings.ContactTask;
import app.settings.UserAccount;
import app.support.ChatSupport;
import app.util.AsyncTaskHelper;
import app.util.MediaFileHelper;
import app.util.NetworkUtils;
import app.util.StringParts;
import app.util.UiHelper;
import chataction.ChatActions;
import chatui.ChatActionListener;
import chatui.ChatEvents;
import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.ChatActionMenu;
import com.pelnerio.norlevan.customview.ExpandableGridView;
import com.pelnerio.norlevan.customview.circleimageview.CircularImageView;
import com.pelnerio.norlevan.customview.slidingmenu.SlidingMenu;
import com.pelnerio.norlevan.im.BurnManager;
import com.pelnerio.norlevan.im.ChatAdapter;
import com.pelnerio.norlevan.im.ChatEngine;
import com.pelnerio.norlevan.im.ChatSession;
import com.pelnerio.norlevan.im.ChatStartingTask;
import com.pelnerio.norlevan.im.ConnectionCallback;
import com.pelnerio.norlevan.im.IMService;
import com.pelnerio.norlevan.im.ImAttachmentHelper;
import com.pelnerio.norlevan.im.ImHistoryManager;
import com.pelnerio.norlevan.im.MessageContentProcessor;
import com.pelnerio.norlevan.im.PushConstants;
import com.pelnerio.norlevan.maps.LocationService;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.mcu.MCUSettingsStore;
import com.pelnerio.norlevan.mcu.MeetingStartTask;
import com.pelnerio.norlevan.mcu.PTTConference;
import com.pelnerio.norlevan.model.FileInfo;
import com.pelnerio.norlevan.runtimepermission.RuntimePermissionHandler;
import com.pelnerio.norlevan.screen.ui.ParticipantGridAdapter;
import com.pelnerio.norlevan.service.ChatSettings;
import com.pelnerio.norlevan.service.ServiceManager;
import service.ContactDirectory;
import app.util.AppFlags;
import app.notification.DialogHelper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import attachments.LocationPayload;
import app.notification.SessionManager;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.services.impl.HistoryServiceImpl;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.StringUtil;
import org.norlevan.ngn.utils.NgnStringUtils;
import permissions.PermissionUtils;
import org.norlevan.ngn.services.impl.ContactService;
import ui.ChatDialog;
import ui.ChatPopup;

/**
 * Chat screen for a single contact or a group chat.
 */

public class ScreenChat extends BaseScreen implements ChatEvents.ChatEventListener, ChatActionListener, Observer,
        OnGetGeoCoderResultListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Target JID of the most recently created chat screen, set in onCreate and cleared in
     * onDestroy. Being static, it is shared by every instance. update() compares incoming rows
     * against it to decide whether to show the new-message banner, and the public getters return
     * this same value.
     */
    private static String currentPartnerId;
    private static boolean isFirstLoad = true;
    private static NgnHistorySMSEvent pendingEvent;
    // Receives the touch events of the record button while it is held
    public static MutableLiveData chatLiveData = new MutableLiveData<>();
    /**
     * Request code of the contact picker that bindCameraUseCases opens for a group.
     * onActivityResult passes its selection, together with the current grid members, to
     * inviteMissingMembers.
     */
    public static int chatRequestCode = 6789;
    /**
     * A whole message shared into this screen through the "chat.sharemessage" extra.
     * handleSharedContent resends or forwards it inside chatManager.runTask and then resets it to
     * null, so it goes out once.
     */
    private NgnHistorySMSEvent lastSmsEvent;
    /**
     * Created in onCreate with this activity. Most camera, picker, map and audio actions of the
     * screen go through it.
     */
    private ImAttachmentHelper attachmentHelper;
    private BroadcastReceiver messageReceiver;
    private Context chatContext;
    private BroadcastReceiver fileSendReceiver;
    private MCUMeetingParticipantList participantList;
    private BroadcastReceiver finishReceiver;
    private AvCallSession sipSession;
    private GeoCoder geoCoder;
    /**
     * The title EditText's original background. It is saved in setupSlidingMenu before
     * setTitleEditable can replace it with a transparent colour, and it is restored when the title
     * becomes editable again.
     */
    Drawable defaultBackground;
    private ScreenChatBinding binding;
    private MeetingSettingsBinding meetingSettingsBinding;
    /**
     * Behaviour of the meeting settings sheet. It starts hidden and is expanded only from the room
     * permission icon.
     */
    private BottomSheetBehavior bottomSheet;
    ActionBar actionBar;
    /**
     * The message ListView. Its adapter is replaced each time initMessageList runs.
     */
    private ListView messageList;
    private MultiAutoCompleteTextView inputField;
    private ImageView attachButton;
    private EndlessScrollListener scrollListener;
    private ImageView cancelButton;
    private View redDotView;
    private TextView statusBannerView;
     /**
      * Display width. This field and displayHeight are read from the default display in onCreate.
      */
     int screenWidth;
    private TextView clearMessageView;
    private TextView countText;
    private View bottomBar;
    private View footerView;
    private View toolbarView;
    private ChatActionMenu actionPanel;
    Drawable checkIcon;
    /**
     * The title field's original KeyListener. setTitleEditable sets the listener to null to block
     * typing and puts this one back to allow it.
     */
    KeyListener defaultKeyListener;
    private ScrollView scrollView;
    BroadcastReceiver localReceiver;
    private SlidingMenu slidingMenu;
    private CircularImageView avatarView;
    MenuItem searchMenuItem;
    private ImageView editButton;
    MenuItem editMenuItem;
    private ImageView emojiButton;
    SearchView searchView;
    MessageContentProcessor contentProcessor;
    private TextView jidView;
    private TextView noticeText;
    private TextView newMessageView;
    private TextView leaveView;
    private TextView receiverView;
    private TextView contactNameView;
    private TextView statusView;
    private View privateChatBar;
    private EditText titleEditText;
    private CheckBox burnBox;
    private ChatAdapter chatAdapter;
    private CheckBox privateBox;
    private CheckBox receiptBox;
    /**
     * Arguments carried through RuntimePermissionHandler requests. Its "action" entry tells
     * onAllowed what to run once storage is granted: for example 17 picks a file, 777 resumes a
     * shared item, and -1 only activates the adapter.
     */
    private Bundle pendingArgs;
    private ParticipantGridAdapter participantAdapter;
    private boolean isGroupChat;
    private ExpandableGridView gridView;
    private TextView typingView;
    private boolean historyLoaded;
    public ChatSettings chatService;
    private TextView memberCountView;
    private Uri fileUri;
    /**
     * Adapter positions, as Integer, of the text rows matching the current search.
     * buildSearchResults rebuilds it, and it is cleared when the search view collapses.
     */
    ArrayList highlightedPositions;
    private NgnContact contact;
    private ArrayList fileUris;
    private NgnGroupChat groupChat;
    /**
     * Request codes fixed in the constructor. The literal 1116 used to launch the voice screen
     * equals requestCodeVoice.
     */
    private final int requestCodeCamera;
    private final int requestCodeGallery;
    private final int requestCodeFile;
    private final int requestCodeContact;
    private final int requestCodeVoice;
    /**
     * Text shared into the screen, from the "chat.sharemessage" String extra or from EXTRA_TEXT.
     * processPendingShare treats a valid URL as a picked file and puts anything else into the
     * input field.
     */
    private String lastKeyword;
    /**
     * True while the list shows its last row, as the scroll listener reports. While it is false,
     * an incoming row of the current partner shows the new-message banner.
     */
    boolean isAtBottom;
    /**
     * Time the last composing notification was sent by afterTextChanged. It limits those
     * notifications to at most one every 2000 ms.
     */
    long lastTouchTime;
    /**
     * Holds the message id of the newest composing chat state received, not a draft. The delayed
     * hide in the chat-state receiver compares against it.
     */
    String draftText;
    int searchIndex;
    int matchCount;
    /**
     * Index into highlightedPositions of the match shown. It stays -1 until initRunnable finds at
     * least one match and sets it to 0.
     */
    int currentIndex;
    private LocationService.SourceService locationSource;
    int highlightIndex;
    /**
     * Set through setConnectionActive by chatRoomMonitor. While it is true, onLoadMore,
     * onBottomChanged and the top-of-list history request do nothing.
     */
    private boolean isLoadingHistory;
    private boolean isHistoryComplete;
    private ConnectionCallback chatRoomMonitor;

    // selects a background span (when equal to the mode passed to highlightText) instead of a foreground span
    int galleryRequestCode;
    /**
     * Any highlight mode other than galleryRequestCode gives a foreground span. clearHighlight and
     * resetHighlights pass this value with white to paint the matched text back.
     */
    int cameraRequestCode;
    boolean isKeyboardVisible;
    private SubjectUpdatedListener subjectListener;
    boolean isSearchMode;
    String initialSearch;
    private boolean isEditMode;
    private View.OnTouchListener micPermissionTouchListener;
    private View.OnClickListener actionClickListener;
    private View.OnClickListener attachClickListener;
    private View.OnTouchListener recordTouchListener;
    boolean canPlayAudio;
    private int unreadPosition;
    boolean isAutoScroll;
    private boolean isEditing;
    /**
     * The row last long-pressed, set by the list's long-click listener before the context menu
     * opens. The context menu actions, the share dialog and the forward result (1113) all act on
     * it.
     */
    public NgnHistorySMSEvent editingEvent;
    private boolean isTyping;
    /**
     * Passed with every text message to sendTextMessageTo. The constructor sets it to null.
     */
    private String pendingCaption;
    /**
     * Becomes true once bindTwoParticipantHeader or bindGroupParticipants has filled the settings
     * menu. Until then the menu button does not open the sliding menu.
     */
    boolean isChatActive;
    /**
     * Handler created on the thread that builds the activity. It debounces search queries by
     * reposting initRunnable.
     */
    private Handler uiHandler;
    /**
     * Delay in milliseconds before a changed search query runs. Each keystroke cancels
     * initRunnable and reposts it with this delay.
     */
    private int pendingIndex;
    private Runnable initRunnable;
    private EventDirection.Callback eventHandler;
    private boolean isAdmin;
    private boolean isLocating;
    /**
     * Room chat permission chosen in the settings sheet, as mapped in onCheckedChanged: 3 chat
     * with all, 2 group only, 1 host only, 0 mute all.
     */
    private int chatPermissionValue;
    private ContactService contactService;
    private ImHistoryManager historyManager;
    /**
     * Set to true in the constructor. bindGroupTitle shows the member-count subtitle only while it
     * is true.
     */
    private boolean isActive;

    /**
     * Sets field defaults and creates the listener objects before onCreate runs. The listeners
     * reach private state through the static accessors at event time, so they can be built before
     * any view exists. contactService and historyManager are taken from the engine and from the
     * history singleton here, at construction, not in onCreate.
     */
    public ScreenChat() {
        requestCodeCamera = 1111;
        requestCodeGallery = 1113;
        requestCodeFile = 1114;
        requestCodeContact = 1115;
        requestCodeVoice = 1116;
        lastKeyword = null;
        isAtBottom = true;
        lastTouchTime = 0L;
        draftText = "";
        searchIndex = 0;
        matchCount = 0;
        currentIndex = -1;
        locationSource = null;
        highlightIndex = 0;
        isLoadingHistory = false;
        isHistoryComplete = false;
        // Callback passed to IMService.loadMoreHistory when the list reaches its top. Its
        // connected and disconnected events drive isLoadingHistory, which blocks further history
        // requests in between.
        chatRoomMonitor = new ConnectionCallback() {
            @Override
            public void onConnected() {
                // Marks history loading as in progress, so the scroll listener stops asking for
                // more.
                setConnectionActive(ScreenChat.this, true);
            }

            @Override
            public void onDisconnected() {
                // Loading has ended, so the flag clears first and then the next stored page is
                // appended. The current row count is passed as the page argument, as onLoadMore
                // does. An empty page leaves the adapter unchanged.
                setConnectionActive(ScreenChat.this, false);
                List list = getImHandler(ScreenChat.this)
                        .getPagedMessages(getChatService(ScreenChat.this).getTargetJid(), getChatAdapter(ScreenChat.this).getCount());
                if (list.size() > 0) {
                    getChatAdapter(ScreenChat.this).addEvents(list);
                }
            }
        };
        galleryRequestCode = 190;
        cameraRequestCode = 191;
        isKeyboardVisible = false;
        // Listener for room subject changes. It posts the new subject to the action bar title on
        // the UI thread, the only thread allowed to change views.
        subjectListener = new SubjectUpdatedListener() {
            @Override
            public void subjectUpdated(String subject, EntityFullJid from) {
                ((Activity) getChatContext(ScreenChat.this)).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ScreenChat.this.actionBar.setTitle(subject);
                    }
                });
            }
        };
        isSearchMode = false;
        initialSearch = "";
        isEditMode = false;
        // Installed on the hold-to-talk area while the audio and storage permissions are missing.
        // A press asks for them under request code 10. The listener consumes every event, so no
        // other handler sees the touch. Once code 10 is granted, onAllowed swaps in
        // recordTouchListener.
        micPermissionTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motion) {
                if (motion.getAction() == MotionEvent.ACTION_DOWN) {
                    ScreenChat chat = ScreenChat.this;
                    RuntimePermissionHandler.requestPermissionsNoBundle(10, chat, getPermissionHandler(chat), PermissionUtils.AUDIO_STORAGE_PERMISSIONS);
                }
                return true;
            }
        };
        // Send listener, attached while the attach button carries the id view_action_1.
        // afterTextChanged and updateActionButton give the button that id whenever the input holds
        // text. Nothing happens while the chat session is inactive.
        actionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!getChatService(ScreenChat.this).isActive()) {
                    return;
                }
                if (view.getId() == com.pelnerio.facepro.R.id.view_action_1) {
                    ScreenChat chat = ScreenChat.this;
                    chat.sendMessage(getInputText(chat).getText().toString());
                }
            }
        };
        // Attach-mode listener for the view_action_2 id. It toggles between the hold-to-talk panel
        // and the text input, and swaps the button icon to match: the keyboard icon shows while
        // the panel is visible.
        attachClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!getChatService(ScreenChat.this).isActive()) {
                    return;
                }
                if (view.getId() == com.pelnerio.facepro.R.id.view_action_2) {
                    if (getAttachPanel(ScreenChat.this).getVisibility() != View.VISIBLE) {
                        getAttachPanel(ScreenChat.this).setVisibility(View.VISIBLE);
                        getInputText(ScreenChat.this).setVisibility(View.GONE);
                        getAttachButton(ScreenChat.this).setImageResource(com.pelnerio.facepro.R.drawable.ic_keyboard_grey);
                    } else {
                        getAttachPanel(ScreenChat.this).setVisibility(View.GONE);
                        getInputText(ScreenChat.this).setVisibility(View.VISIBLE);
                        getAttachButton(ScreenChat.this).setImageResource(com.pelnerio.facepro.R.drawable.ic_cam);
                    }
                }
            }
        };
        // Hold-to-talk handler. Every event is forwarded to chatLiveData while a press is tracked,
        // and a press held for holdDelayMs (500 ms) opens the voice chat screen. Releasing after
        // 300 ms cancels the pending task, so nothing opens. Holding for 600 ms launches
        // ScreenVoiceChat, whose result comes back through handleActivityResult as request 1116.
        // One Timer serves every press, and cancelling a task leaves the Timer running.
        recordTouchListener = new View.OnTouchListener() {
            private final long holdDelayMs = 500L;
            private Timer holdTimer = new Timer();
            private boolean isTouching = true;
            private TimerTask holdTask;

            @Override
            public boolean onTouch(View view, MotionEvent motion) {
                // This check runs before isTouching is cleared below, so the ACTION_UP event
                // itself is still forwarded.
                if (isTouching) {
                    chatLiveData.postValue(motion);
                }
                if (motion.getAction() == MotionEvent.ACTION_UP) {
                    isTouching = false;
                    if (holdTask != null) {
                        holdTask.cancel();
                        holdTask = null;
                    }
                }
                // With the session inactive, the method returns false after the release
                // bookkeeping above. No timer is started and the view treats the touch as
                // unhandled.
                if (!getChatService(ScreenChat.this).isActive()) {
                    return false;
                }
                if (motion.getAction() == MotionEvent.ACTION_DOWN) {
                    isTouching = true;
                    // Opens the voice chat screen once the button has been held
                    holdTask = new TimerTask() {
                        @Override
                        public void run() {
                            // A TimerTask runs on the Timer's background thread, so the adapter
                            // call and the launch are moved to the UI thread. Any playing audio
                            // stops before the recorder screen opens.
                            ScreenChat.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getChatAdapter(ScreenChat.this).stopPlayback();
                                    Intent intent = new Intent(ScreenChat.this, ScreenVoiceChat.class);
                                    // The activity result launcher carries no request code of its
                                    // own. handleActivityResult relies on this extra coming back
                                    // in the result Intent to route the result to
                                    // onActivityResult.
                                    intent.putExtra("KEY_REQUEST_CODE", 1116);
                                    ScreenChat.this.activityResultLauncher.launch(intent);
                                }
                            });
                        }
                    };
                    holdTimer.schedule(holdTask, holdDelayMs);
                }
                return true;
            }
        };
        canPlayAudio = true;
        unreadPosition = 0;
        isAutoScroll = true;
        isEditing = false;
        editingEvent = null;
        isTyping = false;
        pendingCaption = null;
        isChatActive = false;
        uiHandler = new Handler();
        pendingIndex = 600;
        // Debounced search. It collects the matches for initialSearch and, when there is at least
        // one, jumps to the first. The jump is posted to the list so it runs after the current
        // layout pass.
        initRunnable = new Runnable() {
            @Override
            public void run() {
                ScreenChat chat = ScreenChat.this;
                searchMessages(chat, chat.initialSearch);
                if (ScreenChat.this.highlightedPositions.size() > 0) {
                    chat.currentIndex = 0;
                    getMessageList(chat).post(new Runnable() {
                        @Override
                        public void run() {
                            ScreenChat chat = ScreenChat.this;
                            invokeScrollAndHighlight(chat, (Integer) chat.highlightedPositions.get(chat.currentIndex),
                                    getFirstVisibleIndex(ScreenChat.this), getLastVisibleIndex(ScreenChat.this));
                        }
                    });
                }
            }
        };
        // Callbacks that ChatAdapter rows call when a message is tapped. Each opens the message's
        // content and, where that applies, marks the message opened.
        eventHandler = new EventDirection.Callback() {
            @Override
            public void onLocationClick(NgnHistorySMSEvent event) {
                onMessageOpened(event);
                // The event info holds "lat,lng", and exactly two comma-separated parts are
                // required. For "22.5,114.1" the map opens at those values; any other shape shows
                // the server error toast.
                String[] coordinates = event.getInfo().split(",");
                if (coordinates != null && coordinates.length == 2) {
                    getAttachmentHelper(ScreenChat.this).showReceivedLocation(coordinates[0], coordinates[1]);
                    return;
                }
                UiHelper.showToast(com.pelnerio.facepro.R.string.string_server_error, Toast.LENGTH_SHORT);
            }

            @Override
            public void onMessageOpened(NgnHistorySMSEvent event) {
                // Marks the event opened locally first. For an incoming message event whose type
                // is not 6, a seen receipt goes to the partner if the event is not yet seen. A
                // message flagged for burning is handed to BurnManager.
                event.setOpened(true);
                if (ChatUtils.isMessageEvent(event) && event.getImType() != 6 && event.hasOpened()
                        && event.getStatus() == NgnHistoryEvent.StatusType.Incoming) {
                    if (!event.isSeen()) {
                        ChatEngine.getInstance().markSeen(getChatService(ScreenChat.this).getTargetJid(), event);
                    }
                    if (event.needBurning()) {
                        BurnManager.getInstance().prepareToBurnFromFriend(event);
                    }
                }
            }

            @Override
            public void onScrollRequested(NgnHistorySMSEvent event) {
                // Moves the selection down by the adapter's whole row count, counted from the
                // first visible row.
                getMessageList(ScreenChat.this)
                        .setSelection(getMessageList(ScreenChat.this).getFirstVisiblePosition()
                        + getChatAdapter(ScreenChat.this).getCount());
            }

            @Override
            public void onImageClick(NgnHistorySMSEvent event, View view) {
                // The local file is used only while the adapter is active (see initMessageList and
                // onAllowed) and a path exists. A missing file falls back to the remote URL with a
                // toast. An inactive adapter falls back to the remote URL without the toast.
                String localPath = event.getLocalPath();
                if (getChatAdapter(ScreenChat.this).isActive() && !TextUtils.isEmpty(localPath)) {
                    onMessageOpened(event);
                    if (!new File(localPath).exists()) {
                        UiHelper.showToast(ScreenChat.this.getBaseContext(),
                                getChatContext(ScreenChat.this)
                                .getString(com.pelnerio.facepro.R.string.string_notice_file_not_exists), Toast.LENGTH_SHORT);
                        localPath = event.getRemoteUrl();
                    }
                } else {
                    localPath = event.getRemoteUrl();
                }
                // The viewer gets the sender's name: the account's own name for outgoing messages,
                // or else the contact's display name looked up by sender JID.
                String senderName = EventDirection.isOutgoing(event) ? UserAccount.getInstance().getAccountInfo().getName()
                        : ScreenChat.this.getEngine().getContactService().getContactByJid(event.getSender()).getDisplayName();
                Intent intent = new Intent(getChatContext(ScreenChat.this), ScreenPhotoViewer.class);
                intent.putExtra("photo_uri", localPath);
                intent.putExtra("img_w", event.getImageWidth());
                intent.putExtra("img_h", event.getImageHeight());
                intent.putExtra("sender", senderName);
                intent.putExtra("uniqueid", event.getUniqueId());
                intent.putExtra("income", !EventDirection.isOutgoing(event));
                // Every downloaded image path of the conversation goes along, so the viewer can
                // page through them. The shared-element transition uses the tapped view's
                // transition name.
                intent.putStringArrayListExtra("conversation_pictures", getChatAdapter(ScreenChat.this).getDownloadPaths());
                String transitionName = ViewCompat.getTransitionName(view);
                ActivityOptionsCompat compat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) getChatContext(ScreenChat.this),
                        view, transitionName);
                ScreenChat.this.startActivity(intent, compat.toBundle());
            }

            @Override
            public void onAudioClick(NgnHistorySMSEvent event) {
                // Audio is not played while a call session is active. An event without a local
                // file is ignored.
                if (isConferenceActive()) {
                    Toast.makeText(ScreenChat.this.getBaseContext(),
                            ScreenChat.this.getBaseContext()
                            .getString(com.pelnerio.facepro.R.string.can_not_play_audio_when_having_call), Toast.LENGTH_SHORT).show();
                } else {
                    String localPath = event.getLocalPath();
                    if (!TextUtils.isEmpty(localPath)) {
                        onMessageOpened(event);
                        getAttachmentHelper(ScreenChat.this).playAudio(localPath);
                    }
                }
            }

            @Override
            public void onContactClick(NgnHistorySMSEvent event) {
                // Asks before importing a received contact card. The import runs only if the
                // card's local file exists and is not empty.
                ScreenChat.this.openDialog(com.pelnerio.facepro.R.string.notice,
                        "Do you want to import this contact ?", com.pelnerio.facepro.R.string.string_yes_dialog,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File file = new File(event.getLocalPath());
                        if (file.exists() && file.length() > 0L) {
                            getAttachmentHelper(ScreenChat.this).importContact(file);
                        }
                    }
                }, com.pelnerio.facepro.R.string.string_no_dialog, null);
            }

            @Override
            public void onFileClick(NgnHistorySMSEvent event) {
                onMessageOpened(event);
                // Without a local path, the file is expected in the downloads directory under its
                // file name.
                File file = new File(event.getLocalPath() != null ? event.getLocalPath()
                        : AppContext.getDownloadsDir().getAbsolutePath() + "/" + event.getFileName());
                try {
                    ComponentActivity activity = ScreenChat.this;
                    activity.startActivityForResult(UiHelper.createOpenFileIntent(activity, file), 10);
                } catch (ActivityNotFoundException e) {
                    // No app can open the file: PDFs fall back to the built-in viewer
                    if (UiHelper.isPdfMime(event.getFileMime())) {
                        // A PDF with no external viewer opens in ScreenPDFViewer with the local
                        // path. Other types only get a toast.
                        Bundle bundle = new Bundle();
                        bundle.putString("file_path", event.getLocalPath());
                        ScreenChat.this.showScreen(ScreenPDFViewer.class, bundle);
                    } else {
                        Toast.makeText(ScreenChat.this.getBaseContext(),
                                ScreenChat.this.getString(com.pelnerio.facepro.R.string.activity_not_found), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }

            @Override
            public void onPermissionRequired(int requestCode) {
                // Sets the pending action to -1, so onAllowed only activates the adapter. Only
                // request code 9 (storage) leads to a request; other codes do nothing here.
                if (getPendingArgs(ScreenChat.this) == null) {
                    setPendingArgs(ScreenChat.this, new Bundle());
                }
                getPendingArgs(ScreenChat.this).putInt("action", -1);
                if (requestCode == 9) {
                    ScreenChat chat = ScreenChat.this;
                    RuntimePermissionHandler.requestPermissions(requestCode, chat, getPendingArgs(chat),
                            getPermissionHandler(ScreenChat.this), PermissionUtils.STORAGE_PERMISSIONS);
                }
            }
        };
        // Request codes: 8 location, 9 storage, 10 microphone
        permissionCallback = new RuntimePermissionHandler.PermissionCallback() {
            // Denials of storage (9) and microphone (10) go to onPermissionDenied. A location
            // denial (8) only shows a toast, and other codes are ignored.
            @Override
            public void onDenied(RuntimePermissionHandler.PermissionRequester request, Activity activity, int requestCode,
                    String[] permissions, int[] grantResults, RuntimePermissionHandler.DENIED_REASON reason, Bundle bundle) {
                if (requestCode != 9 && requestCode != 10) {
                    if (requestCode == 8) {
                        UiHelper.showToast(getChatContext(ScreenChat.this),
                                com.pelnerio.facepro.R.string.notify_location_service_disabled, Toast.LENGTH_SHORT);
                    }
                } else {
                    ScreenChat.this.onPermissionDenied(permissions);
                }
            }

            @Override
            public void onShowRationale(RuntimePermissionHandler.PermissionRequester request, Activity activity, int requestCode,
                    String[] permissions, Bundle bundle) {
                // Builds the rationale text for the three known codes. An unknown code gives an
                // empty string and returns without showing anything, leaving the request neither
                // proceeded nor cancelled.
                String string;
                if (requestCode == 9) {
                    string = activity.getString(com.pelnerio.facepro.R.string.notice_use_permission,
                            activity.getString(com.pelnerio.facepro.R.string.string_storage));
                } else if (requestCode == 8) {
                    string = activity.getString(com.pelnerio.facepro.R.string.notice_use_permission,
                            activity.getString(com.pelnerio.facepro.R.string.string_location));
                } else if (requestCode == 10) {
                    string = activity.getString(com.pelnerio.facepro.R.string.notice_use_permission,
                            activity.getString(com.pelnerio.facepro.R.string.string_microphone));
                } else {
                    string = "";
                }
                if (TextUtils.isEmpty(string)) {
                    return;
                }
                // Allow proceeds with the request and deny cancels it. The dialog is made
                // non-cancelable, so the user must choose one of the two.
                ScreenChat.this.openDialog(com.pelnerio.facepro.R.string.notice, string,
                        com.pelnerio.facepro.R.string.allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed(activity, requestCode, permissions);
                        dialog.dismiss();
                    }
                }, com.pelnerio.facepro.R.string.deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel(activity, requestCode, null, permissions);
                        dialog.dismiss();
                    }
                });
                ScreenChat.this.mScreenDialog.setCancelable(false);
            }

            // Runs the work a permission request was made for, and returns 0. Storage (9) first
            // activates the adapter, then the bundle's "action" chooses: 17 file picker, 13 video
            // capture, 12 image picker, 777 resume a shared item, 14 camera. Location (8) opens
            // the map. Microphone (10) enables the hold-to-talk handler.
            @Override
            public long onAllowed(Activity activity, int requestCode, String[] permissions, Bundle bundle) {
                if (requestCode == 9) {
                    getChatAdapter(ScreenChat.this).activate();
                    if (bundle != null) {
                        int action = bundle.getInt("action", -1);
                        if (action == 17) {
                            getAttachmentHelper(ScreenChat.this).pickFile();
                        } else if (action == 13) {
                            getAttachmentHelper(ScreenChat.this).captureVideo(ScreenChat.this.activityResultLauncher);
                        } else if (action != 14) {
                            if (action == 12) {
                                ScreenFilePicker.startPicker(ScreenChat.this.getActivityContext(), 11, FileInfo.FileType.Image,
                                        5, false);
                            } else if (action == 777) {
                                resumeStorageAction(ScreenChat.this);
                            }
                        } else {
                            // Action 14: the USB camera receiver is registered only when no call
                            // is active.
                            if (AvCallSession.getActiveSession() == null) {
                                ScreenChat.this.registerUsbReceiverBS();
                            }
                            // Camera choice 1 or 2 considers the USB camera, but only when no call
                            // is active and mCameraHelperBS exists with an R() value above 0.
                            // Choice 2 then lets the user pick. In every other case the built-in
                            // capture screen opens.
                            int cameraChoice = ScreenChat.this.getEngine().getConfigService().getInt("WHICH_CAMERA_USE_TAKING_RECORD", app.util.AppFlags.connectionType);
                            if ((cameraChoice == 1 || cameraChoice == 2) && AvCallSession.getActiveSession() == null) {
                                UVCCameraHelper mCameraHelperBS = ScreenChat.this.mCameraHelperBS;
                                if (mCameraHelperBS != null && mCameraHelperBS.R() > 0) {
                                    if (cameraChoice == 2) {
                                        // Let the user pick between the built-in and the USB camera
                                        Context context = ScreenChat.this;
                                        // Item 1 of the choice runs accessBindCameraUseCases and
                                        // item 0 opens the capture screen. Returning right away
                                        // leaves the choice to the dialog.
                                        DialogHelper.createItemsDialog(context, 0,
                                                context.getString(com.pelnerio.facepro.R.string.text_camera),
                                                ScreenChat.this.getResources()
                                                .getStringArray(com.pelnerio.facepro.R.array.menu_camera_for_hq_photo),
                                                new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (which == 1) {
                                                    accessBindCameraUseCases(ScreenChat.this);
                                                } else if (which == 0) {
                                                    accessOpenCameraCapture(ScreenChat.this);
                                                }
                                            }
                                        }, null, null);
                                        return 0L;
                                    }
                                    accessOpenCameraCapture(ScreenChat.this);
                                    return 0L;
                                }
                            }
                            accessOpenCameraCapture(ScreenChat.this);
                        }
                    }
                } else if (requestCode == 8) {
                    // Both branches request the location; the Google services check only adds a
                    // log line.
                    if (!ImAttachmentHelper.isGoogleServiceAvailable(getChatContext(ScreenChat.this))) {
                        Log.e("monlocation", "onAllowed Google service is not exists");
                        requestLocation(ScreenChat.this);
                    } else {
                        requestLocation(ScreenChat.this);
                    }
                } else if (requestCode == 10) {
                    // Microphone granted: the hold-to-talk area gets recordTouchListener in place
                    // of micPermissionTouchListener.
                    setMicPermissionGranted(ScreenChat.this, true);
                    getAttachPanel(ScreenChat.this).setOnTouchListener(getRecordTouchListener(ScreenChat.this));
                }
                return 0L;
            }

            @Override
            public void onNeverAskAgain(Activity activity, int requestCode, String[] permissions, int[] grantResults, Bundle bundle) {
                String string;
                if (requestCode == 9) {
                    string = activity.getString(com.pelnerio.facepro.R.string.never_ask_again,
                            activity.getString(com.pelnerio.facepro.R.string.string_storage));
                } else if (requestCode == 8) {
                    string = activity.getString(com.pelnerio.facepro.R.string.never_ask_again,
                            activity.getString(com.pelnerio.facepro.R.string.string_location));
                } else if (requestCode == 10) {
                    string = activity.getString(com.pelnerio.facepro.R.string.never_ask_again,
                            activity.getString(com.pelnerio.facepro.R.string.string_microphone));
                } else {
                    string = "";
                }
                if (TextUtils.isEmpty(string)) {
                    return;
                }
                ScreenChat.this.openDialog(com.pelnerio.facepro.R.string.notice, string,
                        com.pelnerio.facepro.R.string.allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionUtils.openAppSettings(getChatContext(ScreenChat.this));
                    }
                }, com.pelnerio.facepro.R.string.deny, null);
                ScreenChat.this.mScreenDialog.setCancelable(false);
            }
        };
        isAdmin = false;
        isLocating = false;
        chatPermissionValue = 3;
        // The contact service is read from the engine here, so the engine must be ready when the
        // activity object is built. contactDirectory refers to the same object.
        contactService = getEngine().getContactService();
        contactDirectory = contactService;
        historyManager = ImHistoryManager.getInstance();
        isActive = true;
    }
    private int mediaRequestCode;
    private int contactRequestCode;
    private ChatSession chatManager;
    MenuItem firstMenuItem;
    private View inputBar;
    private boolean hasRecordPermission;
    private boolean isSettingsHidden;
    // 0, 1 or 2; see isModeNormal(), isModeOne() and isModeTwo()
    private int chatMode;
    /**
     * Chooses the location source: Google when ImAttachmentHelper prefers its maps, otherwise
     * Baidu. The choice decides how handleMediaPick reverse-geocodes a location that has no
     * address. It reads context, so onCreate must set that field before initLayout calls this.
     */
    private void chooseLocationSource() {
        if(ImAttachmentHelper.shouldUseGoogleMaps(context)) {
            locationSource = LocationService.SourceService.Google;
        } else {
            locationSource = LocationService.SourceService.Baidu;
        }
    }
    private TextView composingView;
    private CheckBox muteNotificationBox;
    private CheckBox autoTranslationBox;
    private TextView memberNumberView;
    private TextView searchMessageView;
    /**
     * Set to this in onCreate. Helpers read it for toasts, dialogs and services, so they work only
     * after onCreate.
     */
    private Context context;
    private Drawable iconDrawable;
    private ChatPopup chatPopup;
    private ChatDialog chatDialog;
    private TextView reportView;
    private ArrayList itemList;

    static Bundle getPendingArgs(ScreenChat chat) {
        return chat.pendingArgs;
    }

    static void searchMessages(ScreenChat chat, String keyword) {
        chat.buildSearchResults(keyword);
    }

    static void applyTitleEditable(ScreenChat chat, boolean canTouch, ImageView imageView) {
        chat.setTitleEditable(canTouch, imageView);
    }

    /**
     * Shows or hides the settings rows according to chatMode. System notification chats and hidden
     * settings lose every row. Mode 1 (no group found) shows the contact's avatar, JID, mute and
     * burn rows. Mode 2 shows the edit, leave, mute and notice rows. Mode 0 leaves the layout as
     * inflated.
     */
    private void updateMenuVisibility() {
        if (isSystemNotification || isSettingsHidden) {
            ((View) avatarView.getParent()).setVisibility(View.GONE);
            leaveView.setVisibility(View.GONE);
            ((View) muteNotificationBox.getParent()).setVisibility(View.GONE);
            ((View) burnBox.getParent()).setVisibility(View.GONE);
            ((View) noticeText.getParent()).setVisibility(View.GONE);
            ((View) burnBox.getParent()).setVisibility(View.GONE);
            return;
        }

        if (isModeOne()) {
            avatarView.setVisibility(View.VISIBLE);
            jidView.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.GONE);
            leaveView.setVisibility(View.GONE);
            ((View) muteNotificationBox.getParent()).setVisibility(View.VISIBLE);
            ((View) burnBox.getParent()).setVisibility(View.VISIBLE);
            ((View) noticeText.getParent()).setVisibility(View.GONE);
            ((View) burnBox.getParent()).setVisibility(View.VISIBLE);
        } else if (isModeTwo()) {
            avatarView.setVisibility(View.GONE);
            jidView.setVisibility(View.GONE);
            editButton.setVisibility(View.VISIBLE);
            leaveView.setVisibility(View.VISIBLE);
            ((View) muteNotificationBox.getParent()).setVisibility(View.VISIBLE);
            ((View) burnBox.getParent()).setVisibility(View.GONE);
            ((View) noticeText.getParent()).setVisibility(View.VISIBLE);
            ((View) burnBox.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * Starts or refuses a push-to-talk call from attachment action 21. Without a network, an
     * existing session is hung up and nothing starts. An active session blocks a new call with a
     * toast, unless it has recording disabled and its remote address contains the part of the
     * target JID that StringParts.getPartBeforeAt returns; such a session is ended instead,
     * without a toast.
     */
    private void handleCallSession(AvCallSession session) {
        if (!NetworkUtils.isNetworkAvailable(AppContext.getContext())) {
            if (session != null)
                session.hangup();

            return;
        }

        if (session != null && session.isSessionActive()) {
            boolean callExisting = true;
            if (session.isRecordingDisabled()) {
                String address = session.getRemoteAddress();
                if(address != null && address.contains(StringParts.getPartBeforeAt(chatManager.getTargetJid()))) {
                    SessionManager.getInstance().endSession(session.getSessionId());
                    callExisting = false;
                }
            }

            if (callExisting) {
                Toast.makeText(context, R.string.have_pending_session, Toast.LENGTH_SHORT).show();
            }
        } else {
            // With no active session, a PTTConference for the normalized target address is started
            // through ScreenAV.
            String address = ChatUtils.normalizeAddress(chatManager.getTargetJid());
            final PTTConference conference = new PTTConference(address);
            ScreenAV.startConference(this, conference);
        }
    }

    static ChatDialog getChatDialog(ScreenChat chat) {
        return chat.chatDialog;
    }

    static void requestChatInfoRefresh(ScreenChat chat) {
        chat.initLayout();
    }

    /**
     * Builds every view. The order matters because setupInputBar's attachment menu and
     * setupSlidingMenu's listeners read chatManager and chatService, which onCreate sets first.
     * requestChatInfoRefresh reruns the whole sequence.
     */
    private void initLayout() {
        privateChatBar = findViewById(R.id.vgPrivateChat);
        setupHeader();
        setupInputBar();
        setupSlidingMenu();
        chooseLocationSource();
    }

    /**
     * Opens another chat that carries the given event as shared content, then closes this screen.
     */
    private void finishWithChat(String partnerId, NgnHistorySMSEvent pendingEvent) {
        openChatWithShare(this, partnerId, pendingEvent);
        finish();
    }

    static ScrollView getScrollView(ScreenChat chat) {
        return chat.scrollView;
    }

    static void launchChat(Activity activity, Object first, Object second) {
        openChatWithShare(activity, first, second);
    }

    /**
     * Wires the input bar: text field, send/attach button, hold-to-talk area and emoji button. The
     * button's id doubles as its mode: view_action_1 sends and view_action_2 toggles the
     * attachment panel. The click listener follows the id.
     */
    private void setupInputBar() {
        bottomBar = findViewById(R.id.bottom_bar);
        inputField = bottomBar.findViewById(R.id.chat_message_input_edt);
        inputField.requestFocus();
        inputField.setFocusable(true);
        inputField.setFocusableInTouchMode(true);
        // Tapping the field closes the emoji and attachment panels.
        inputField.setOnClickListener(view -> getChatActionMenu(this).hidePanels());

        inputField.setOnEditorActionListener((v, actionId, event) -> false);
        // checkRequiredPermissions returns null when nothing is missing. The record handler is
        // therefore used only when every audio and storage permission is granted.
        hasRecordPermission = checkRequiredPermissions(PermissionUtils.AUDIO_STORAGE_PERMISSIONS) == null;
        attachButton = bottomBar.findViewById(R.id.chat_action_send_or_ptt);
        footerView = bottomBar.findViewById(R.id.viewHold2Talk);
        // The hold-to-talk area behaves differently while the recording permissions are missing
        footerView.setOnTouchListener(hasRecordPermission ? recordTouchListener : micPermissionTouchListener);

        inputField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Runs after each edit. Empty or blank text returns the button to attach mode and
            // tells a one-to-one partner that typing stopped. Other text switches to send mode and
            // sends a composing state at most once per 2000 ms: with edits at 0, 1500 and 2100 ms,
            // notices go out at 0 and 2100.
            public void afterTextChanged(Editable editText) {
                if (NgnStringUtils.isBlank(editText.toString())) {
                    // The switch to attach mode is skipped while isGroupChat is set.
                    if (!isInGroupMode(ScreenChat.this)) {
                        getAttachButton(ScreenChat.this).setImageResource(2131231499);
                        getAttachButton(ScreenChat.this).setId(R.id.view_action_2);
                    }
                    if (getChatService(ScreenChat.this) != null &&
                            !getChatService(ScreenChat.this).isGroup()) {
                        getChatService(ScreenChat.this).sendChatState(false);
                    }
                } else {
                    getAttachButton(ScreenChat.this).setImageResource(2131231308);
                    getAttachButton(ScreenChat.this).setId(R.id.view_action_1);

                    long curTime = System.currentTimeMillis();

                    if (getChatService(ScreenChat.this) != null &&
                            !getChatService(ScreenChat.this).isGroup() &&
                            (curTime - lastTouchTime) > 2000) {
                        getChatService(ScreenChat.this).sendChatState(true);
                        lastTouchTime = curTime;
                    }
                }
                // The click listener is chosen by the id just set, so the button's action follows
                // its mode.
                if (getAttachButton(ScreenChat.this).getId() == R.id.view_action_1)
                    getAttachButton(ScreenChat.this).setOnClickListener(getActionClickListener(ScreenChat.this));
                else if (getAttachButton(ScreenChat.this).getId() == R.id.view_action_2)
                    getAttachButton(ScreenChat.this).setOnClickListener(getAttachClickListener(ScreenChat.this));

                // Emoji spans are rebuilt over the whole text after every change.
                EmojiHelper.addEmojiSpans(getApplicationContext(), editText);
            }
        });
        inputField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press scrolls the list to its last row. Only DOWN and UP events go on to
                // request focus. Returning false lets the field still handle the touch itself,
                // placing the cursor and opening the keyboard.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        getMessageList(ScreenChat.this).setSelection(getChatAdapter(ScreenChat.this).getCount() - 1);
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    default:
                        return false;
                }

                if (!v.hasFocus())
                    v.requestFocus();

                return false;
            }
        });

        // With Enter-to-send on, the raw input type becomes plain TYPE_CLASS_TEXT without the
        // multi-line flag. Enter then does not insert a newline, and the key listener below can
        // send.
        if (ServiceManager.getInstance().isEnterKeySend()) {
            inputField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        }
        inputField.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_ACTION_GO);
        // Enter sends the current text on key down and consumes the event. Every other key, and
        // Enter while the setting is off, is left to the field.
        inputField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (ServiceManager.getInstance().isEnterKeySend()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        sendMessage(getInputText(ScreenChat.this).getText().toString());
                        return true;
                    }
                }
                return false;
            }
        });

        // The initial listener is picked from the id the layout gives the button.
        if (attachButton.getId() == R.id.view_action_1)
            attachButton.setOnClickListener(actionClickListener);
        else if (attachButton.getId() == R.id.view_action_2)
            attachButton.setOnClickListener(attachClickListener);

        emojiButton = findViewById(R.id.btnEmotion);
        // The emoji button is hidden in builds where NgnProject.isSgBuild is set.
        emojiButton.setVisibility(NgnProject.isSgBuild ? View.GONE : View.VISIBLE);
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!getChatService(ScreenChat.this).isActive())
                    return;

                getChatActionMenu(ScreenChat.this).showEmojiPanel(getInputText(ScreenChat.this));
            }
        });

        // The attachment menu is built last, after inputField exists, because the builder attaches
        // to it.
        initAttachmentMenu();
    }

    // Collects the list positions of plain text messages that contain the keyword
    private void buildSearchResults(String keyword) {
        // Only rows that the content processor classifies as 0 are searched, and matching ignores
        // case. For rows "Hello", an image and "say hello" with the keyword "HELLO", the result is
        // [0, 2] when the image row is not class 0. contentProcessor is created in onResume, so a
        // search needs onResume to have run.
        ArrayList<Integer> temp = new ArrayList<Integer>();
        List<NgnHistorySMSEvent> data = chatAdapter.getEvents();
        for (int i=0; i<data.size(); i++) {
            String content = data.get(i).getContent();
            if(contentProcessor.classifyContent(content) != 0) {
                continue;
            }
            if (!content.toLowerCase().contains(keyword.toLowerCase())) {
                continue;
            }

            temp.add(i);
        }

        // The list is replaced rather than appended to, so old positions never mix with new ones.
        highlightedPositions = temp;
    }

    /**
     * Steps to the next or previous match without wrapping around. With three matches and
     * currentIndex 2, "next" does nothing; with currentIndex 0, "previous" does nothing. A single
     * match is just highlighted again. The work is posted to the list so it uses the positions
     * after layout.
     */
    private void navigateSearch(boolean isNext) {
        if (highlightedPositions == null || highlightedPositions.size() <= 0)
            return;

        if (currentIndex < 0 || currentIndex > highlightedPositions.size() - 1)
            return;

        messageList.post(new Runnable() {
            @Override
            public void run() {
                if (highlightedPositions.size() == 1) {
                    invokeScrollAndHighlight(ScreenChat.this, (Integer) highlightedPositions.get(0),
                            getFirstVisibleIndex(ScreenChat.this), getLastVisibleIndex(ScreenChat.this));
                } else {
                    if (isNext) {
                        if (currentIndex == highlightedPositions.size() - 1)
                            return;

                        currentIndex++;
                    } else {
                        if (currentIndex == 0)
                            return;

                        currentIndex--;
                    }

                    invokeScrollAndHighlight(ScreenChat.this, (Integer) highlightedPositions.get(currentIndex),
                            getFirstVisibleIndex(ScreenChat.this), getLastVisibleIndex(ScreenChat.this));
                }
            }
        });
    }

    private void setupHeader() {
        setupMessageList();
        View headerView = findViewById(R.id.main_linearLayout_principal1);
        composingView = findViewById(R.id.screenchat_tvComposing);
        newMessageView = findViewById(R.id.screenchat_tvNewMessage);
        // Created here so the search code can use the list before any search has run.
        highlightedPositions = new ArrayList<>();
        newMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getMessageList(ScreenChat.this) != null) {
                    getMessageList(ScreenChat.this).smoothScrollToPosition(getMessageList(ScreenChat.this).getCount() - 1);
                }
            }
        });

        // The connection banner inside the header. The bind methods also put the chat title on it.
        statusBannerView = headerView.findViewById(R.id.screen_chat_connection_status);
    }

    /**
     * Switches the settings menu title between an editable field and a bold label. When editable,
     * a group without a name starts from an empty field, the saved background and key listener
     * return, and the edit button moves left of the cancel button with a 15 px right margin. When
     * not editable, a transparent background and a null key listener block typing, and the edit
     * button aligns to the parent's end.
     */
    private void setTitleEditable(boolean canTouch, ImageView imageView) {
        titleEditText.setFocusable(canTouch);
        titleEditText.setFocusableInTouchMode(canTouch);
        titleEditText.setGravity(Gravity.CENTER);
        if (canTouch) {
            if (chatManager.isGroup()) {
                NgnGroupChat group = NotificationEngine.getInstance().getGroupManager().findGroupChat(chatManager.getTargetJid());
                if (group != null && TextUtils.isEmpty(group.getName())) {
                    titleEditText.getEditableText().clear();
                }
            }
            titleEditText.setBackgroundDrawable(defaultBackground);
            titleEditText.setKeyListener(defaultKeyListener);
            titleEditText.setTypeface(Typeface.DEFAULT);
            if (editButton != null)
                editButton.setImageResource(2131230826);
            cancelButton.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams imageViewLayoutParams = (RelativeLayout.LayoutParams) editButton.getLayoutParams();
            // addRule with 0 removes a rule, so the button no longer sticks to the right or end
            // edge.
            imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
            imageViewLayoutParams.setMargins(0, 0, 15, 0);
            imageViewLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.ivCancel);
            editButton.setLayoutParams(imageViewLayoutParams);
        } else {
            cancelButton.setVisibility(View.GONE);
            titleEditText.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            titleEditText.setKeyListener(null);

            titleEditText.setTextSize(16);
            titleEditText.setTypeface(null, Typeface.BOLD);
            // 10 dp converted to pixels pads the label; groups also get bottom padding.
            int padding = UiHelper.dpToPixels(this, 10);
            titleEditText.setPadding(0, padding, padding, chatManager.isGroup() ? padding : 0);
            if (editButton != null)
                editButton.setImageResource(2131230827);
            ((RelativeLayout.LayoutParams) titleEditText.getLayoutParams())
                    .addRule(chatManager.isGroup() ? RelativeLayout.CENTER_VERTICAL : RelativeLayout.ALIGN_PARENT_LEFT, -1);
            ((RelativeLayout.LayoutParams) editButton.getLayoutParams())
                    .addRule(!chatManager.isGroup() ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.CENTER_VERTICAL, -1);
            RelativeLayout.LayoutParams imageViewLayoutParams = (RelativeLayout.LayoutParams) editButton.getLayoutParams();
            // The single-argument addRule sets the rule to true, pinning the button to the
            // parent's right and end edges. LEFT_OF is removed again with 0.
            imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            imageViewLayoutParams.setMargins(0, 0, 0, 0);
            imageViewLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
            editButton.setLayoutParams(imageViewLayoutParams);
        }
    }

    static View.OnTouchListener getRecordTouchListener(ScreenChat chat) {
        return chat.recordTouchListener;
    }

    /**
     * Adds a timestamp row for when the group or meeting ended. The group's stored end time is
     * used when it is positive. Otherwise a finished meeting ends at its creation time plus its
     * duration, which is in seconds: created at 1,000,000 ms and lasting 90 s, it ends at
     * 1,090,000 ms. A zero duration gives the creation time, and then no row is added.
     */
    private void addEndTimeEvent() {
        NotificationEngine engine = NotificationEngine.getInstance();
        NgnHistorySMSEvent event = null;
        NgnGroupChat group = engine.getGroupManager().findGroupChat(chatManager.getTargetJid());
        long endTime = 0;
        if (group != null)
            endTime = group.getEndMeetingTime();

        if (endTime > 0) {
            event = ChatSession.createFormattedTimeEvent(chatManager.getTargetJid(), endTime);
        } else {
            MCUMeeting meeting;
            meeting = engine.getMeetingManager().findMeeting(ChatUtils.normalizeAddress(chatManager.getTargetJid()));
            if (meeting != null && meeting.getStatus() == MCUMeeting.Status.History) {
                endTime = meeting.getCreatedTime() + meeting.getDuration() * 1000;
                if (endTime != meeting.getCreatedTime()) {
                    event = ChatSession.createFormattedTimeEvent(chatManager.getTargetJid(), endTime);
                }
            }
        }

        if (event != null)
            addMessageToList(event);
    }

    /**
     * Sets up the message list. TRANSCRIPT_MODE_NORMAL scrolls to new rows only while the last row
     * is visible. Touching the list closes the panels and the keyboard, and returning false keeps
     * the list's own scrolling.
     */
    private void setupMessageList() {
        messageList = (ListView) findViewById(android.R.id.list);
        messageList.setFocusable(true);
        messageList.setFocusableInTouchMode(true);
        messageList.setClickable(true);
        messageList.setLongClickable(true);
        messageList.setItemsCanFocus(true);
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getChatActionMenu(ScreenChat.this).hidePanels();
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getInputText(ScreenChat.this).getApplicationWindowToken(), 0);
                return false;
            }
        });
        // A long press stores the row in editingEvent for the context menu. Header views are
        // counted in the position, so they are subtracted first, and a negative result is a header
        // and is ignored. The context menu is registered only for rows that are not media types.
        messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                position = position - getMessageList(ScreenChat.this).getHeaderViewsCount();

                if (position < 0)
                    return false;

                editingEvent = getChatAdapter(ScreenChat.this).getItem(position);
                if (!ChatUtils.isMediaType(editingEvent.getImType())) {
                    registerForContextMenu(view);
                }

                // Returning false does not consume the long press, so the view's own handling
                // still runs.
                return false;
            }
        });
    }

    static String getLastKeyword(ScreenChat chat) {
        return chat.lastKeyword;
    }

    /**
     * Builds the sliding settings menu and looks up its views. setMenu must come before the
     * lookups because the views live in the inflated screen_chat_setting layout. Sliding stays
     * disabled until the menu is opened through the menu button, so swipes do not open it.
     */
    private void setupSlidingMenu() {
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(1);
        slidingMenu.setTouchModeAbove(1);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(this, 1);
        slidingMenu.setMenu(R.layout.screen_chat_setting);
        slidingMenu.setSlidingEnabled(false);

        scrollView = (ScrollView) findViewById(R.id.scroll);
        avatarView = scrollView.findViewById(R.id.contact_item_avatar);
        titleEditText = scrollView.findViewById(R.id.contact_item_name);
        jidView = scrollView.findViewById(R.id.jid);
        titleEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // The background and the key listener are saved before setTitleEditable can change them.
        defaultBackground = titleEditText.getBackground();
        defaultKeyListener = titleEditText.getKeyListener();
        editButton = scrollView.findViewById(R.id.ivUpdate);
        cancelButton = scrollView.findViewById(R.id.ivCancel);
        noticeText = scrollView.findViewById(R.id.tvNotice);
        // The notice panel is the activity's top_panel, outside the sliding menu.
        noticeContainer = getNoticePanel(this);
        redDotView = scrollView.findViewById(R.id.meeting_red_dot);
        memberNumberView = scrollView.findViewById(R.id.tvMemberNumber);
        clearMessageView = scrollView.findViewById(R.id.tvClearMessage);
        leaveView = scrollView.findViewById(R.id.tvClearMessageAndLeave);
        searchMessageView = scrollView.findViewById(R.id.tvSearchMessage);
        muteNotificationBox = scrollView.findViewById(R.id.cbMuteNotification);
        blockBox = scrollView.findViewById(R.id.cbBlockChatFriend);
        burnBox = scrollView.findViewById(R.id.cbBurnMessage);
        autoTranslationBox = scrollView.findViewById(R.id.cbAutoTranslation);
        reportView = scrollView.findViewById(R.id.tvReport);

        gridView = (ExpandableGridView) findViewById(R.id.grid_view);
        if (isSettingsHidden) {
            ((View) gridView.getParent()).setVisibility(View.GONE);
        }
        // The edit button argument is null here; the method works on the editButton field.
        setTitleEditable(isKeyboardVisible, null);

        updateMenuVisibility();
        // applyMenuState attaches the settings listeners and rebuilds the options menu, so it must
        // come after the lookups above.
        applyMenuState();
    }

    static TextView getComposingView(ScreenChat chat) {
        return chat.composingView;
    }

    private static boolean autoScroll = true;
    private int selectedPosition;
    Drawable savedBackground;
    KeyListener savedKeyListener;
    MenuItem menuItem;
    private CheckBox optionCheckBox;
    private CheckBox settingCheckBox;
    private boolean callActive;
    private TextView extraInfoView;
    long lastActionTime;
    String pendingText;
    int currentPage;
    private boolean sheetOpened;
    private boolean sheetPinned;
    int firstVisibleItem;
    int visibleItemCount;
    private boolean isDataChanged;
    private RuntimePermissionHandler.PermissionCallback permissionCallback;
    private ChatSupport chatSupport;

    /**
     * Opens the contact picker to add people. For a group it counts the current members, leaving
     * out the add tile, refuses when the count exceeds the group chat limit, and allows picking
     * the rest. With a limit of 10 and 4 members plus the add tile, 6 may be picked, and
     * "limitation" is 10 + 1 - 4 = 7 when all 4 have keys. A one-to-one chat allows limit - 1
     * picks and uses code 1111, which opens a new group.
     */
    private void bindCameraUseCases() {
        if (chatManager.isGroup()) {
            List<MCUMeetingParticipant> currentMembers = participantAdapter.getParticipants();
            int count = currentMembers.size();
            if (participantAdapter.isAddItemShown()) count--;

            if (count > AppContext.getGroupChatLimit()) {
                UiHelper.showToast(this, R.string.group_chat_full, 0);
                return;
            }

            Intent contactPickerIntent = ScreenContactPicker.createIntentWithLimit(this, true, AppContext.getGroupChatLimit() - count);
            ArrayList<String> participantKeys = new ArrayList<>();
            ArrayList<NgnContact> initialMembers = new ArrayList<>();
            if (!currentMembers.isEmpty()) {
                Iterator<MCUMeetingParticipant> memberIterator = currentMembers.iterator();
                while (memberIterator.hasNext()) {
                    MCUMeetingParticipant member = memberIterator.next();
                    participantKeys.add(member.getContact().getKey());
                    if (!TextUtils.isEmpty(member.getContact().getKey())) {
                        initialMembers.add(member.getContact());
                    }
                }
            }

            // Members without a key are not passed as initial contacts.
            contactPickerIntent.putExtra("init_contacts", initialMembers);
            contactPickerIntent.putExtra("limitation", AppContext.getGroupChatLimit() + 1 - initialMembers.size());
            startActivityForResult(contactPickerIntent, chatRequestCode);
        } else {
            Intent contactPickerIntent = ScreenContactPicker.createIntentWithLimit(this, true, AppContext.getGroupChatLimit() - 1);
            startActivityForResult(contactPickerIntent, 1111);
        }
    }

    /**
     * Asks whether to make a voice or a video call. Item 1 is video and needs the primaryLabels
     * permissions; item 0 is voice and needs secondaryLabels. pendingActionCode becomes 1 for
     * video or 2 for voice, and pendingTargetId becomes the partner's bare JID. The call then goes
     * ahead at once, or the missing permissions are requested first.
     */
    private void showCallOptions() {
        this.openDialog(R.string.options, new String[]{getString(R.string.string_voice_call), getString(R.string.string_video_call)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int selectedItem) {
                String[] requiredPerms = selectedItem == 1 ?
                        ConferenceConfiguration.primaryLabels :
                        ConferenceConfiguration.secondaryLabels;

                String[] missingPerms = checkRequiredPermissions(requiredPerms);

                pendingActionCode = selectedItem != 1 ? 2 : 1;

                pendingTargetId = ChatUtils.toBareJid(getChatService(ScreenChat.this).getTargetJid());

                if (missingPerms == null) {
                    handleMakeCall();
                } else {
                    requestRequiredPermissions(missingPerms);
                }

            }
        }, "");
    }

    static TextView getNewMessageView(ScreenChat chat) {
        return chat.newMessageView;
    }

    /**
     * A list of partners under "chat.partnerid" means a new group chat must be created.
     */
    private boolean isPartnerListExtra(final Bundle args) {
        return args.get("chat.partnerid") instanceof ArrayList;
    }

    private void rebindChat() {
        if (chatManager != null) {
            bindData(chatManager.getTargetJid());
        }
    }

    static View getBottomBar(ScreenChat chat) {
        return chat.bottomBar;
    }

    /**
     * True only when the shared item is a whole message event, rather than text, a file or a list
     * of files.
     */
    private boolean hasShareMessageExtra(final Bundle args) {
        return args.get("chat.sharemessage") instanceof NgnHistorySMSEvent;
    }

    static TextView getReceiverView(ScreenChat chat) {
        return chat.receiverView;
    }

    private void setTitleFromContact(NgnContact contact) {
        final String title = contact.getDisplayName();
        actionBar.setTitle(title);
    }

    /**
     * A call session held by CallSessionHandler counts as a conference in progress.
     */
    private boolean isConferenceActive() {
        return CallSessionHandler.getActiveSession() != null;
    }

    /**
     * Sets the action bar for a group. When members are found, the subtitle shows their count.
     * Otherwise ChatUtils.countMembers decides, and a count of zero shows a loading text. An empty
     * name falls back to ChatUtils.describeGroupChat.
     */
    private void bindGroupTitle(NgnGroupChat chat) {
        String memCount = "";
        if (isActive) {
            MCUMeetingParticipantList members = buildGroupParticipants(chat);
            int count = members.size();
            count = count > 0 ? members.getData().size() : ChatUtils.countMembers(chat);

            memCount = count > 0 ? getString(R.string.string_group_chat_number_participants, count) : getString(R.string.loading);
        }

        String title = chat != null ? chat.getName() : "";
        title = TextUtils.isEmpty(title) ? ChatUtils.describeGroupChat(chat) : title;
        actionBar.setTitle(title);

        if (isActive) {
            actionBar.setSubtitle(memCount);
        }
    }

    private boolean isModeNormal() {
        return chatMode == 0;
    }

    static View getInputBar(ScreenChat chat) {
        return chat.inputBar;
    }

    /**
     * Fills the header and the settings menu from stored data. A group JID binds the group record;
     * anything else binds the contact found by normalized address. A missing group is only logged,
     * and a missing contact is skipped.
     */
    private void bindData(final String participantId) {
        if (ChatEngine.isGroupJid(participantId)) {
            NgnGroupChat chat = NotificationEngine.getInstance().getGroupChatService().findGroupChat(participantId);
            if (chat != null) {
                bindGroup(chat);
            } else {
                AppLog.debug("SC @bindData jid = " + participantId + ", group chat not found!!!");
            }

        } else {
            final NgnContact contact = NotificationEngine.getInstance().getContactService().findContact(ChatUtils.normalizeAddress(participantId));

            if (contact != null) {
                bindContact(contact);
            }
        }
    }

    private boolean isModeOne() {
        return chatMode == 1;
    }

    static void setSearchMode(ScreenChat chat, boolean searchMode) {
        chat.isSearchMode = searchMode;
    }

    private void bindContact(NgnContact contact) {
        setTitleFromContact(contact);
        bindTwoParticipantHeader(contact);
    }

    /**
     * A one-to-one chat with no call in progress. Only then does the first page jump to the newest
     * row.
     */
    private boolean isSingleChatMode() {
        return isModeNormal() && !isConferenceActive();
    }

    static void setDataChanged(ScreenChat chat, boolean dataChanged) {
        chat.isDataChanged = dataChanged;
    }

    /**
     * Order: the title first, then the participants, which create the grid and the menu texts,
     * then the room chat permission controls.
     */
    private void bindGroup(NgnGroupChat chat) {
        bindGroupTitle(chat);
        bindGroupParticipants(chat);
        initChatPermissionUI(chat);
    }

    private boolean isModeTwo() {
        return chatMode == 2;
    }

    static void setSheetPinned(ScreenChat chat, boolean pinned) {
        chat.sheetPinned = pinned;
    }

    /**
     * Fills the one-to-one header from two participants, the local user and the contact. The grid
     * is created on first use and refilled later. The avatar, JID, banner text and "2 members" are
     * set, and the menu button starts working.
     */
    private void bindTwoParticipantHeader(NgnContact contact) {
        MCUMeetingParticipantList members = buildTwoParticipants(contact);

        if (members.size() > 1) {
            if (participantAdapter == null) {
                initParticipantGrid(members);
            } else {
                participantAdapter.replaceParticipants(buildTwoParticipants(contact));
            }

            UiHelper.setAvatarImage(context, contact, avatarView);
            statusBannerView.setText(contact.getDisplayName());
            jidView.setText(UiHelper.getContactDisplayName(contact));
            memberNumberView.setText(getResources().getString(R.string.number_members, 2));
            isChatActive = true;
            slidingMenu.setSlidingEnabled(false);
        }
    }

    /**
     * Checks whether the picked file fits its pick source, optionally warning the user when it does not.
     */
    private boolean isAllowedAttachment(boolean warnOnMismatch, int pickSource, String filePath) {
        switch (pickSource) {
            case 12:
            case 15:
            case 19:
                if (MediaFileHelper.isVideoFile(filePath)) {
                    return true;
                }
                if (warnOnMismatch) {
                    showWrongFileTypeDialog(pickSource);
                }
                break;
            case 11:
                return true;
            case 16:
                return filePath.startsWith("location://");
            case 17:
                return true;
            case 20:
                if (!MediaFileHelper.isDangerousFile(filePath)) {
                    return true;
                }
                if (warnOnMismatch) {
                    showWrongFileTypeDialog(pickSource);
                }
                break;
        }

        return false;
    }

    static boolean getSearchMode(ScreenChat chat) {
        return chat.isSearchMode;
    }

    static void setCallActive(ScreenChat chat, boolean active) {
        chat.callActive = active;
    }

    /**
     * Fills the group's grid, member count, banner and notice; an empty member list changes
     * nothing. The banner stays empty for an unnamed group while isKeyboardVisible is set. The
     * notice falls back to the default text.
     */
    private void bindGroupParticipants(NgnGroupChat group) {
        MCUMeetingParticipantList members = buildGroupParticipants(group);
        if (members.size() > 0) {

            if (participantAdapter == null) {
                initParticipantGrid(members);
            } else {
                participantAdapter.replaceParticipants(members);
            }

            int count = members.getData().size();
            String chatTitle = TextUtils.isEmpty(group.getName()) ? ChatUtils.describeGroupChat(group) : group.getName();

            memberNumberView.setText(getResources().getString(R.string.number_members, count));
            statusBannerView.setText(isKeyboardVisible && TextUtils.isEmpty(group.getName()) ? "" : chatTitle);

            String mem = RoomInfoCache.getInstance().getNotice(group.getId());
            noticeText.setText(TextUtils.isEmpty(mem) ? getString(R.string.string_default_notice) : mem);

            isChatActive = true;
            slidingMenu.setSlidingEnabled(false);
        }
    }

    /**
     * Loads one page of stored messages into the adapter. Callers pass 0 for the first load, which
     * empties the adapter first, or the current row count to continue. The selection moves down by
     * the number of rows added, which keeps the same row on screen when the new rows go in ahead
     * of it. In a one-to-one chat without a call, the first page then jumps to the newest row.
     */
    private void loadMessagesPage(final int pageIndex) {
        if (pageIndex == 0) {
            chatAdapter.getEvents().clear();
        }

        final List data = historyManager.getPagedMessages(chatManager.getTargetJid(), pageIndex);
        if (data.size() > 0) {
            chatAdapter.addEvents(data);
            messageList.setSelection(messageList.getFirstVisiblePosition() + data.size());
        }
        if (pageIndex == 0 && isSingleChatMode()) {
            applyZoomRatio();
        }
    }

    static void setLastSmsEvent(ScreenChat chat, NgnHistorySMSEvent event) {
        chat.lastSmsEvent = event;
    }

    /**
     * Opens the built-in camera for a watermarked photo. KEY_REQUEST_CODE 11 sends the result to
     * the "camera_results" branch of onActivityResult. The USB receiver is unregistered first.
     */
    private void openCameraCapture() {
        unregisterUsbReceiverBS();
        final Bundle args = new Bundle();
        args.putInt("KEY_REQUEST_CODE", 11);
        args.putBoolean("capture", true);
        args.putString("watermarktype", "WATERMARK_FOR_MESSAGE");
        ScreenCameraMain.launch(this, activityResultLauncher, args);
    }

    static BottomSheetBehavior getBottomSheet(ScreenChat chat) {
        return chat.bottomSheet;
    }

    static void setChatManager(ScreenChat chat, ChatSession session) {
        chat.chatManager = session;
    }

    /**
     * Opens the camera through the attachment helper. The USB receiver is unregistered only when
     * no call session is found.
     */
    private void startWatermarkCamera() {
        if (AvCallSession.findActiveSession() == null) {
            unregisterUsbReceiverBS();
        }
        attachmentHelper.openCamera(5, "WATERMARK_FOR_MESSAGE", activityResultLauncher);
    }

    /**
     * Connection-state broadcasts carry the state string in "state", and handleConnectionState
     * maps it to the banner.
     */
    private void handleStateIntent(Intent intent) {
        final String state = intent.getStringExtra("state");
        handleConnectionState(state);
    }

    static CheckBox getBurnBox(ScreenChat chat) {
        return chat.burnBox;
    }

    static void setPendingArgs(ScreenChat chat, Bundle args) {
        chat.pendingArgs = args;
    }

    /**
     * Sends a picked attachment, asking for confirmation when the file is large.
     */
    private void handleMediaPick(int pickSource, String filePath) {
        // Wrong types stop here; isAllowedAttachment has already shown the dialog.
        if (!isAllowedAttachment(true, pickSource, filePath))
            return;

        // Sources other than the video ones (12, 15 and 19) are handled first; the video sources
        // take the else branch below.
        if (pickSource != 15 && pickSource != 12 && pickSource != 19) {
            if (filePath.startsWith("location://")) {
                final Uri uri = Uri.parse(filePath);
                // A location path carries "latlng" and "address" query parameters; for latlng
                // "22.5,114.1", loc becomes ["22.5", "114.1"]. Without an address, the place is
                // reverse-geocoded, by Baidu through geoCoder or by Google through GeocodeTask,
                // and the result handler sends the message later. With an address, the message
                // goes out now.
                final String[] loc = uri.getQueryParameter("latlng").split(",");
                final String address = uri.getQueryParameter("address");
                final LatLng latLng = new LatLng(Double.parseDouble(loc[0]), Double.parseDouble(loc[1]));
                if (TextUtils.isEmpty(address)) {
                    if (locationSource == LocationService.SourceService.Baidu) {
                        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
                    } else if (locationSource == LocationService.SourceService.Google) {
                        AsyncTaskHelper.executeParallel(new GeocodeTask(loc[0], loc[1]), new String[0]);
                    }
                } else {
                    final String path = ChatUtils.buildLocationUri(loc[0] + "," + loc[1], null, null);
                    appendMediaItem(path, address, null, null);
                }
                return;
            }

            // Contact cards (17) skip the size checks and go out at once, without a caption.
            if (pickSource == 17) {
                appendMediaItem(filePath, "", null, null);
                return;
            }

            // Size in whole megabytes of 1,000,000 bytes, rounded down: 52,400,000 bytes gives 52.
            // A missing file has length 0.
            final int fileSize = (int) (new File(filePath).length() / 1000L / 1000L);
            final int messageType = ChatUtils.detectMessageType(filePath);
            final String mimeType = UiHelper.guessMimeType(getActivityContext(), filePath);

            // Photos (11) skip both size limits. Above PushConstants.queueCapacity megabytes the
            // file is refused with a notice. Above PushConstants.batchSize the user must confirm
            // before it is sent.
            if (pickSource != 11) {
                final int maxSize = PushConstants.queueCapacity;
                if (fileSize > maxSize) {
                    openDialog(R.string.notice, getString(R.string.string_send_very_large_video, maxSize), R.string.string_back, null);
                    mScreenDialog.setCancelable(false);
                    return;
                }
            }

            if (pickSource != 11) {
                final int largeSize = PushConstants.batchSize;
                if (fileSize > largeSize) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // For a general file (20), types 2 and 4 go through the preview
                                // screen with their MIME type, and other types are sent as they
                                // are. Every other source opens the preview.
                                if (pickSource == 20) {
                                    if (messageType != 2 && messageType != 4) {
                                        appendMediaItem(filePath, "", mimeType, null);
                                    } else {
                                        requestLaunchPreview(ScreenChat.this, pickSource, filePath, null, mimeType);
                                    }
                                } else {
                                    requestOpenPreview(ScreenChat.this, pickSource, filePath, null);
                                }
                            }
                        }
                    };

                    openDialog(R.string.confirm,
                            getString(R.string.string_send_large_video, largeSize),
                            R.string.string_yes_dialog, listener, R.string.string_no_dialog, null);
                    return;
                }
            }

            if (pickSource == 20) {
                if (messageType != 2 && messageType != 4) {
                    appendMediaItem(filePath, "", mimeType, null);
                } else {
                    launchPreview(pickSource, filePath, null, mimeType);
                }
            } else {
                openPreview(pickSource, filePath, null);
            }
        } else {
            // Video sources. Source 19 is the pending path resumed in onResume; it is cleared here
            // so it is not picked up again.
            if (pickSource == 19) {
                ImAttachmentHelper.clearPendingPath();
            }

            final int fileSize = (int) (new File(filePath).length() / 1000L / 1000L);
            final int messageType = ChatUtils.detectMessageType(filePath);
            final String mimeType = UiHelper.guessMimeType(getApplicationContext(), filePath);

            // The same two limits as above apply: first a hard stop, then a confirmation. Type 4
            // opens the preview, and anything else is sent directly.
            final int maxSize = PushConstants.queueCapacity;
            if (fileSize > maxSize) {
                openDialog(R.string.notice, getString(R.string.string_send_very_large_video, maxSize), R.string.string_back, null);
                mScreenDialog.setCancelable(false);
            } else {
                final int largeSize = PushConstants.batchSize;
                if (fileSize > largeSize) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                if (messageType != 4) {
                                    appendMediaItem(filePath, "", mimeType, null);
                                } else {
                                    requestOpenPreview(ScreenChat.this, pickSource, filePath, null);
                                }
                            }
                        }
                    };

                    openDialog(R.string.confirm,
                            getString(R.string.string_send_large_video, largeSize),
                            R.string.string_yes_dialog, listener, R.string.string_no_dialog, null);
                } else if (messageType != 4) {
                    appendMediaItem(filePath, "", mimeType, null);
                } else {
                    openPreview(pickSource, filePath, null);
                }
            }
        }
    }

    /**
     * Presence broadcast about a partner. A subscribe from the target asks whether to accept a
     * friend request. A leave by the target rebinds the header and, when "finish" is set, closes
     * the screen. "type" must be a Presence.Type name, because valueOf throws for anything else.
     */
    private void handlePresenceIntent(Intent intent) {
        final String from = intent.getExtras().getString("from");
        final String type = intent.getExtras().getString("type");
        final boolean isLeave = intent.getExtras().getBoolean("isLeave");
        final boolean finish = intent.getExtras().getBoolean("finish");
        final String partnerId = ChatUtils.formatAddress(from);
        AppLog.debug("SCREENCHAT @receivePresenceStatus  with (from,type,isLeave,finish,partnerId) = " + from + "," + type + "," + isLeave + "," + finish + "," + partnerId);
        final Presence.Type presenceType = Presence.Type.valueOf(type);
        // startsWith matches the target even when "from" carries a resource.
        if (from.startsWith(chatManager.getTargetJid())
                && presenceType == Presence.Type.subscribe) {
            showFriendRequestDialog(true);
        }

        if (partnerId.equals(chatManager.getTargetJid())) {
            if (isLeave) {
                rebindChat();
                if (finish) {
                    finish();
                }
            }
        }
    }

    static CheckBox getSettingCheckBox(ScreenChat chat) {
        return chat.settingCheckBox;
    }

    static void accessBindCameraUseCases(ScreenChat chat) {
        chat.bindCameraUseCases();
    }

    /**
     * Status broadcast. A one-to-one partner listed in IdSetRegistry has a pending friend request,
     * so the dialog is shown.
     */
    private void checkFriendRequest() {
        IdSetRegistry idSetRegistry = IdSetRegistry.getInstance();
        if (!chatManager.isGroup() && idSetRegistry.hasId(chatManager.getTargetJid())) {
            showFriendRequestDialog(true);
        }
    }

    /**
     * Push-to-talk command messages. Offline copies are dropped, and so is any message for which
     * ChatUtils.isSelf(from) is false. The command is the text before PTTConference's delimiter,
     * and it counts only when the sender's JID before the slash is the target. INVITE, JOIN and
     * PARTICIPANTS show the banner; DISCARD hides it.
     */
    private void handlePttIntent(Intent intent) {
        final boolean offline = intent.getBooleanExtra("offline", false);
        if (offline) {
            return;
        }

        final String from = intent.getStringExtra("from");
        final String body = intent.getStringExtra("body");
        if (ChatUtils.isSelf(from) == false) {
            return;
        }

        final String command = body.split(PTTConference.getDelimiter())[0];
        final String fromJid = StringParts.getPrefixBeforeSlash(from);
        if (command != null && fromJid != null && fromJid.equals(chatManager.getTargetJid())) {
            if (command.equals(PTTConference.PTTCommand.INVITE.name())) {
                showPttInvite(true);

            } else if (command.equals(PTTConference.PTTCommand.DISCARD.name())) {
                showPttInvite(false);

            } else if (command.equals(PTTConference.PTTCommand.JOIN.name()) ||
                    command.equals(PTTConference.PTTCommand.PARTICIPANTS.name())) {
                showPttInvite(true);
            }
        }
    }

    static CheckBox getOptionCheckBox(ScreenChat chat) {
        return chat.optionCheckBox;
    }

    static void accessOpenCameraCapture(ScreenChat chat) {
        chat.openCameraCapture();
    }

    /**
     * Shows the push-to-talk banner while settings are stored for this room or the user is in the
     * room, and hides it otherwise.
     */
    private void updatePttState() {
        if (NgnStringUtils.isEmpty(MCUSettingsStore.getInstance().get(StringParts.getPrefixBeforeSlash(chatManager.getTargetJid()))) == false) {
            showPttInvite(true);

        } else {
            if (chatManager.isSelfInRoom()) {
                showPttInvite(true);
            } else {
                showPttInvite(false);
            }
        }
    }

    /**
     * Binds the header, then sends whatever content the screen was opened with. A shared event is
     * sent through chatManager.runTask. Pending text or files go out now when storage is granted;
     * otherwise storage is requested with action 777, so onAllowed resumes them.
     */
    private void handleSharedContent(final String participantId) {
        bindData(participantId);

        if (lastSmsEvent != null) {
            chatManager.runTask(new Runnable() {
                @Override
                public void run() {
                    // Null fields become empty strings, so the cases below never pass null.
                    final String path = TextUtils.isEmpty(getHistoryEvent(ScreenChat.this).getLocalPath()) ? "" : getHistoryEvent(ScreenChat.this).getLocalPath();
                    final String content = TextUtils.isEmpty(getHistoryEvent(ScreenChat.this).getContent()) ? "" : getHistoryEvent(ScreenChat.this).getContent();
                    final String mimeType = TextUtils.isEmpty(getHistoryEvent(ScreenChat.this).getFileMime()) ? "" : getHistoryEvent(ScreenChat.this).getFileMime();
                    final String image = TextUtils.isEmpty(getHistoryEvent(ScreenChat.this).getImageThumbnail()) ? "" : getHistoryEvent(ScreenChat.this).getImageThumbnail();

                    final int pickerType = getHistoryEvent(ScreenChat.this).getImType();
                    switch (pickerType) {
                        // Types 0 and 1 are text and are sent as a new text message.
                        case 1:
                        case 0:
                            sendMessage(content);
                            break;

                        // Types 2, 3, 4 and 10 are forwarded as a copy addressed to this chat,
                        // which sendHistoryEvent sends and stores.
                        case 2:
                        case 4:
                        case 3:
                        case 10:
                            NgnHistorySMSEvent event = getChatService(ScreenChat.this).forwardEvent(getHistoryEvent(ScreenChat.this), participantId);
                            invokeSendHistoryEvent(ScreenChat.this, event);
                            break;

                        // Type 5 is a location. Its info holds the coordinates and its local path
                        // holds the address; both are rebuilt into a location URI.
                        case 5:
                            final String latLng = getHistoryEvent(ScreenChat.this).getInfo();
                            final String address = getHistoryEvent(ScreenChat.this).getLocalPath();
                            final String url = ChatUtils.buildLocationUri(latLng, address, null);
                            ((ScreenChat) ScreenChat.getChatContext(ScreenChat.this)).appendMediaItem(url, getHistoryEvent(ScreenChat.this).getContent(), null, null);
                            break;

                        default:
                            ((ScreenChat) ScreenChat.getChatContext(ScreenChat.this)).appendMediaItem(path, content, mimeType, image);
                            break;
                    }
                    // Cleared so the same shared event is not sent twice.
                    ScreenChat.setLastSmsEvent(ScreenChat.this, null);
                }
            });
        }

        if (checkRequiredPermissions(PermissionUtils.STORAGE_PERMISSIONS) == null) {
            processPendingShare();
        } else {
            // Storage is requested only when something is actually waiting: text, a single file or
            // several files.
            if (!TextUtils.isEmpty(lastKeyword) || fileUri != null || fileUris != null) {
                if (pendingArgs == null) {
                    pendingArgs = new Bundle();
                }
                pendingArgs.putInt("action", 777);
                RuntimePermissionHandler.requestPermissions(9, this, pendingArgs, permissionCallback, PermissionUtils.STORAGE_PERMISSIONS);
            }
        }
    }

    static void accessStartWatermarkCamera(ScreenChat chat) {
        chat.startWatermarkCamera();
    }

    /**
     * Request code of the location settings dialog, answered in onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 981;
    private CheckBox primaryCheckBox;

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

    static int lastVisibleIndexOf(ScreenChat screenChat) {
        return screenChat.getLastVisibleIndex();
    }

    static MCUMeetingParticipantList getOnlineList(ScreenChat screenChat) {
        return screenChat.buildJoinedOthers();
    }

    static MCUMeetingParticipantList getSelectedParticipants(ScreenChat screenChat) {
        return screenChat.buildParticipantList();
    }

    static int getPendingIndex(ScreenChat screenChat) {
        return screenChat.pendingIndex;
    }

    static MCUMeetingParticipantList getWaitingParticipants(ScreenChat screenChat) {
        return screenChat.buildWaitingParticipants();
    }

    static void invokeRefreshChatView(ScreenChat screenChat) {
        screenChat.rebindChat();
    }

    static void invokeInitChatPermissionUI(ScreenChat screenChat, NgnGroupChat chat) {
        screenChat.initChatPermissionUI(chat);
    }

    static View getRedDotView(ScreenChat screenChat) {
        return screenChat.redDotView;
    }

    static boolean invokeHasActiveGroup(ScreenChat screenChat) {
        return screenChat.hasActiveGroup();
    }

    private CheckBox secondaryCheckBox;
    private CheckBox forwardCheckBox;
    private boolean extraFlag;
    private boolean pendingFlag;
    private boolean activeFlag;

    private View.OnTouchListener touchListener;

    MenuItem nextItem;
    MenuItem prevItem;

    static ImHistoryManager getImHandler(ScreenChat screenChat) {
        return screenChat.historyManager;
    }

    // 0: active group, 1: no group chat found, 2: group chat whose mode is not 1
    private void refreshChatMode() {
        // A group found with mode 1 also gives 0. hasActiveGroup needs groupChat, which only
        // initChatPermissionUI and setGroupChat set.
        if (hasActiveGroup()) {
            chatMode = 0;
            return;
        }

        NgnGroupChat group = NotificationEngine.getInstance().getGroups().findGroup(chatManager.getTargetJid());
        if (group != null) {
            chatMode = group.getMode() != 1 ? 2 : 0;
        } else {
            chatMode = 1;
        }
    }

    /**
     * Scrolls the settings menu to its top or bottom after 300 ms, giving the menu time to lay
     * out. updateInputState calls it.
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

    /**
     * Opens the map for the chosen location source only when the location service is on; otherwise
     * a toast says it is off.
     */
    private void requestLocation() {
        boolean isEnabled = DataChannelControlManager.isLocationEnabled(context);
        if (isEnabled) {
            attachmentHelper.openMapForService(locationSource);
        } else {
            UiHelper.showToast(context, R.string.notify_location_service_disabled, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Asks Play services whether the device's location settings support the request. When they do,
     * the map opens. When they can be fixed, the system dialog appears and answers under
     * REQUEST_CHECK_SETTINGS. Any other failure does nothing.
     */
    private void checkLocationSettings() {
        // LocationRequest.Builder(100L) sets a 100 ms interval; the request only describes what
        // the settings must support.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(new LocationRequest.Builder(100L).build());
        builder.setAlwaysShow(true);
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(context).checkLocationSettings(builder.build());
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

                ScreenChat.getAttachmentHelper(ScreenChat.this).openMapForService(ScreenChat.getLocationSource(ScreenChat.this));
            }
        });

        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Only resolvable failures lead to the system dialog; a send exception there is
                // swallowed.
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
        handleMediaPick(type, path);
    }

    /**
     * Sends a forwarded event on a background thread and stores it. A file message is built unless
     * the event is of type 2 or 4 and has no remote URL. When a message is built, its stanza id
     * becomes the event's unique id. The event is stored in every case.
     */
    private void sendHistoryEvent(final NgnHistorySMSEvent historyEvent) {
        AsyncTaskHelper.executeParallel(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                String uniqueId;
                final boolean isImage = historyEvent.getImType() == 2 || historyEvent.getImType() == 4;
                final boolean isFile = !TextUtils.isEmpty(historyEvent.getRemoteUrl()) && (historyEvent.getImType() == 2 || historyEvent.getImType() == 4);
                // media events are only sent once they have a remote URL
                if (!isImage || isFile) {
                    Stanza request = getChatService(ScreenChat.this).buildFileMessage(historyEvent,
                            historyEvent.getRemoteUrl(), String.valueOf(historyEvent.getFileSize()));
                    if (request != null) {
                        uniqueId = request.getStanzaId();
                        historyEvent.setUniqueId(uniqueId);
                    }
                }
                getImHandler(ScreenChat.this).addMessage(historyEvent);
                return true;
            }
        }, new Void[0]);
    }

    /**
     * Highlights the match at position. If the row is visible, the previous highlight is cleared
     * and the row selected. Otherwise the list jumps there and, one second later, tries again with
     * the new visible range, but only if both ends moved. If the list did not move, the retry is
     * skipped.
     */
    private void scrollAndHighlight(final int position, final int startPosition,
            final int endPosition) {
        if (position >= startPosition && position <= endPosition) {
            clearHighlight();
            selectItem(position);
        } else {
            messageList.setSelection(position);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int firstVisible = ScreenChat.firstVisibleIndexOf(ScreenChat.this);
                    int lastVisible = ScreenChat.lastVisibleIndexOf(ScreenChat.this);
                    if (startPosition != firstVisible && endPosition != lastVisible) {
                        ScreenChat.invokeScrollAndHighlight(ScreenChat.this, position, firstVisible, lastVisible);
                    }
                }
            }, 1000);
        }
    }

    /**
     * selectItem reassigns bottomBar to the row it highlighted, so this clears that row: a
     * transparent background, and the matched text painted white with a foreground span.
     */
    private void clearHighlight() {
        if (bottomBar != null) {
            bottomBar.setBackgroundColor(Color.TRANSPARENT);
            int imType = chatAdapter.getImTypeAt(selectedPosition);
            applyItemHighlight((ViewGroup) bottomBar, imType, Color.WHITE, cameraRequestCode);
        }
    }

    /**
     * Finds the text to highlight: the content for text rows (types 0 and 1) or the caption for
     * types 2 and 5. Other row types are left alone.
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
     * Resets the view's text to a spannable copy, which drops older spans, then marks only the
     * first occurrence, ignoring case. In "Say Hello hello", the target "hello" is found at 4 and
     * the span covers 4 to 9. A target that does not occur leaves the text plain.
     */
    private void highlightText(TextView view, String text, String target, int color,
            int requestCode) {
        view.setText(text, TextView.BufferType.SPANNABLE);
        Spannable span = (Spannable) view.getText();
        int startIndex = text.toLowerCase().indexOf(target.toLowerCase());
        if (startIndex >= 0) {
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

    /**
     * Styles the platform SearchView by looking up its internal views by resource name. Each
     * lookup is checked, so a view that is not found is skipped.
     */
    private void styleSearchView() {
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

    /**
     * mutate() keeps the tint from changing other users of the same drawable. The callers pass -1,
     * which as an ARGB int is opaque white.
     */
    private void tintMenuIcon(MenuItem item, int i) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            icon.mutate();
            icon.setColorFilter(i, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Last visible adapter position: the first visible position plus the child count minus one.
     * With first visible position 10 and 6 children, it is 15.
     */
    private int getLastVisibleIndex() {
        return getFirstVisibleIndex() + messageList.getChildCount() - 1;
    }

    private int getFirstVisibleIndex() {
        return messageList.getFirstVisiblePosition();
    }

    /**
     * Restores every matched row that has a view: a white foreground on the match and a
     * transparent background.
     */
    private void resetHighlights() {
        for (int index = 0; index < highlightedPositions.size(); index++) {
            int position = (Integer) highlightedPositions.get(index);
            ViewGroup itemView = (ViewGroup) getListItemView(position, messageList);
            int imType = chatAdapter.getImTypeAt(position);
            if (itemView != null) {
                applyItemHighlight(itemView, imType, Color.WHITE, cameraRequestCode);
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Marks every match with a blue background span. selectItem then paints the chosen match
     * magenta.
     */
    private void clearAllHighlights() {
        for (int index = 0; index < highlightedPositions.size(); index++) {
            int position = (Integer) highlightedPositions.get(index);
            ViewGroup itemView = (ViewGroup) getListItemView(position, messageList);
            int imType = chatAdapter.getImTypeAt(position);
            if (itemView != null) {
                applyItemHighlight(itemView, imType, Color.BLUE, galleryRequestCode);
            }
        }
    }

    /**
     * Selects a match: every match turns blue, then the chosen row's match turns magenta. The row
     * view and its position are stored so clearHighlight can restore it. A row outside the visible
     * range gets a new view from the adapter, not one shown in the list.
     */
    private void selectItem(int position) {
        clearAllHighlights();
        ViewGroup itemView = (ViewGroup) getListItemView(position, messageList);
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
     * Menu call button. A group starts a meeting now with the session's participants, if the
     * account may create meetings. A one-to-one chat shows the voice/video choice, if peer calls
     * are allowed. Otherwise a toast says which account right is lacking.
     */
    private void startMeetingOrCall()
    {
        if(chatManager.isGroup()){
            if(!UserAccount.getInstance().isMcuEnabled())
            {
                UiHelper.showToast(this,R.string.notify_user_permission_create_meeting, Toast.LENGTH_LONG);
            }
            else
            {
                MeetingStartTask startMeeting = new MeetingStartTask(getActivityContext());
                startMeeting.setCloseWhenDone(false);
                startMeeting.startNowWithContacts(chatManager.getParticipants());
            }
        }
        else{
            if(!UserAccount.getInstance().isP2PEnabled())
            {
                UiHelper.showToast(this,R.string.notify_user_permission_make_call, Toast.LENGTH_LONG);
            }else{
                showCallOptions();
            }
        }
    }

    /**
     * Scans from the newest row backwards and returns the first event of type 7 or 9, or null when
     * none is found. confirmDeleteAll keeps this event.
     */
    private NgnHistorySMSEvent findLastSmsEvent() {
        List<NgnHistorySMSEvent> events = chatAdapter.getEvents();
        for (int i = events.size() - 1; i > 0; i--) {
            NgnHistorySMSEvent event = events.get(i);
            if (event.getImType() == 7 || event.getImType() == 9) {
                return event;
            }
        }
        return null;
    }

    /**
     * Participants who have joined, leaving out the local user.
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
     * Contacts of participants who have not joined, leaving out the local user. They are sent as
     * the "sfexception" list when a message goes to everyone.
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
     * A new two-entry list: the local user first, then the partner.
     */
    private MCUMeetingParticipantList buildTwoParticipants(NgnContact contact) {
        MCUMeetingParticipantList participantList = new MCUMeetingParticipantList();
        final NgnContact localContact = UserAccount.getInstance().getContact();
        participantList.addParticipant(new MCUMeetingParticipant(localContact));
        participantList.addParticipant(new MCUMeetingParticipant(contact));
        return participantList;
    }

    /**
     * Participants in the chairman group or listed among the group's current admins. Needs
     * groupChat to be set.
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
        return buildMemberList(groupChat, false);
    }
	private View spacerView;

    private CheckBox blockBox;
	private int minItems;
	private int maxItems;
    boolean isEditingTitle;
	private boolean isLocking;
    private ContactDirectory    contactDirectory;
    MenuItem downItem;

    /**
     * Attaches the listeners of the sliding menu and its settings rows. Checkbox states are set
     * from ChatSettings before their listeners are attached, so filling them in does not write
     * anything back.
     */
    private void setupListeners() {
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                // While the menu is open, swipes may close it, and its scroll returns to the top.
                getSlidingMenu(ScreenChat.this).setSlidingEnabled(true);
                updateInputState(ScreenChat.this, false);
            }
        });

        // On close, swipes are turned off again and the keyboard is hidden when the menu no longer
        // shows. An unfinished title edit, or an empty title, is undone: editing is switched off
        // and the action bar title is put back.
        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                getSlidingMenu(ScreenChat.this).setSlidingEnabled(false);

                boolean open = isMenuOpen(ScreenChat.this);
                if (!open) {
                    hideSoftInput(true);
                }

                if (isEditingTitle || TextUtils.isEmpty(getTitleEditText(ScreenChat.this).getText().toString()))
                {
                    applyTitleEditable(ScreenChat.this, !isEditingTitle, getEditButton(ScreenChat.this));
                    ScreenChat.getTitleEditText(ScreenChat.this).setText(actionBar.getTitle());
                    isEditingTitle =false;
                }
            }
        });

        // A long press shows the chat's JID in a long toast, unless the title is being edited.
        // Returning false leaves other long-press handling in place.
        titleEditText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!isEditingTitle) {
                    UiHelper.showToast(v.getContext(), getChatSession(ScreenChat.this).getTargetJid(), 1);
                }

                return false;
            }
        });

        muteNotificationBox.setChecked(chatService.isMuted(chatManager.getTargetJid()));
        blockBox.setChecked(chatService.isBlocked(chatManager.getTargetJid()));
        burnBox.setChecked(chatService.isBurn(chatManager.getTargetJid()));

        // Burn changes go straight to ChatSettings, with false as the second argument.
        burnBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chatService.addBurn(getChatSession(ScreenChat.this).getTargetJid(), false);
                } else {
                    chatService.removeBurn(getChatSession(ScreenChat.this).getTargetJid(), false);
                }
            }
        });

        ((ViewGroup)burnBox.getParent()).setOnClickListener(new View.OnClickListener() {
            // Tapping the burn row opens its settings screen rather than toggling the box.
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("jid", getChatSession(ScreenChat.this).getTargetJid());
                showScreen(ScreenBurnMessageSettings.class, bundle);
            }
        });

        // The auto-translation row is shown and wired only when translation is available for the
        // account.
        if (UserAccount.getInstance().isTransAvailable()) {
            autoTranslationBox.setChecked(chatService.isAutoTranslation(chatManager.getTargetJid()));

            autoTranslationBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    chatService.setAutoTranslation(getChatSession(ScreenChat.this).getTargetJid(), isChecked);
                }
            });

            ((ViewGroup)autoTranslationBox.getParent()).setVisibility(View.VISIBLE);
            ((ViewGroup)autoTranslationBox.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getTranslateBox(ScreenChat.this).toggle();
                }
            });
        }

        ((ViewGroup)noticeText.getParent()).setOnClickListener(new View.OnClickListener() {
            // Opening the notice clears the red dot, the notice panel and the stored flag, then
            // shows the notice screen.
            @Override
            public void onClick(View v) {
                getRedDotView(ScreenChat.this).setVisibility(View.GONE);
                getNoticePanel(ScreenChat.this).setVisibility(View.GONE);
                RoomInfoCache.getInstance().putFlag(getChatSession(ScreenChat.this).getTargetJid(), false);

                Bundle bundle = new Bundle();
                bundle.putString("jid", getChatSession(ScreenChat.this).getTargetJid());
                showScreen(ScreenGroupNotice.class, bundle);
            }
        });

        // The clear-message row only rebinds the chat header and grid.
        clearMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshParticipants(ScreenChat.this);
            }
        });

        // An empty report URL hides the report row. A tap opens the URL with "?lang=" and the
        // app's language code appended.
        String reportUrl = NotificationEngine.getInstance().getPreferences().getString("report_url", "");

        if (TextUtils.isEmpty(reportUrl)) {
            reportView.setVisibility(View.GONE);
        }

        reportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String lang = getString(R.string.language_code);
                String url = reportUrl +"?lang=" + lang;
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(it);
            }
        });

        leaveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping it asks about leaving only in group chats; in one-to-one chats it
                // does nothing.
                if (getChatSession(ScreenChat.this).isGroup()) {
                    promptLeave(ScreenChat.this);
                }
            }
        });

        // The mute and block rows toggle their box, and each box listener writes the change to
        // ChatSettings.
        muteNotificationBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    chatService.removeMute(getChatSession(ScreenChat.this).getTargetJid());
                } else {
                    chatService.addMute(getChatSession(ScreenChat.this).getTargetJid());
                }
            }
        });

        ((ViewGroup)muteNotificationBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMuteBox(ScreenChat.this).toggle();
            }
        });

        blockBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    chatService.removeBlock(getChatSession(ScreenChat.this).getTargetJid());
                } else {
                    chatService.addBlock(getChatSession(ScreenChat.this).getTargetJid());
                }
            }
        });

        ((ViewGroup)blockBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBlockBox(ScreenChat.this).toggle();
            }
        });

        // Enters search mode: the options menu is rebuilt as the search layout, and the sliding
        // menu is closed and locked.
        searchMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchMode(ScreenChat.this, true);

                invalidateOptionsMenu();

                if (null != getSlidingMenu(ScreenChat.this)) {
                    getSlidingMenu(ScreenChat.this).closeMenu();
                    getSlidingMenu(ScreenChat.this).setSlidingEnabled(false);
                }
            }
        });

        // Edit/confirm button for the group title; an empty title is ignored. The first tap makes
        // the title editable. The second tap makes it read-only again and sends the new subject to
        // the room; if that fails, only a toast is shown. isEditingTitle flips at the end of each
        // tap.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (TextUtils.isEmpty(getTitleEditText(ScreenChat.this).getText().toString()))
                {
                    return;
                }

                // isEditingTitle still holds its value from before this tap: false makes the title
                // editable, true locks it.
                applyTitleEditable(ScreenChat.this, !isEditingTitle, (ImageView)v);

                if (isEditingTitle && !TextUtils.isEmpty(getTitleEditText(ScreenChat.this).getText().toString())) {
                    final String text = ScreenChat.getTitleEditText(ScreenChat.this).getText().toString();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getChatSession(ScreenChat.this).setRoomSubject(text)) {
                                ScreenChat.getTitleEditText(ScreenChat.this).setText(text);
                                updateInputState(ScreenChat.this, false);
                            } else {
                                Toast.makeText(AppContext.getContext(), R.string.title_change_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                ScreenChat.getTitleEditText(ScreenChat.this).requestFocus();
                hideSoftInput(ScreenChat.getTitleEditText(ScreenChat.this), isEditingTitle);
                isEditingTitle = !isEditingTitle;
            }
        });

        // Cancel locks the title, puts back the action bar title and ends editing.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTitleEditable(ScreenChat.this, !isEditingTitle, (ImageView)v);

                ScreenChat.getTitleEditText(ScreenChat.this).setText(actionBar.getTitle());
                ScreenChat.getTitleEditText(ScreenChat.this).requestFocus();
                hideSoftInput(ScreenChat.getTitleEditText(ScreenChat.this), isEditingTitle);

                isEditingTitle = false;
            }
        });

    }

    static ImageView getAttachButton(ScreenChat scrn) {
        return scrn.attachButton;
    }

    static boolean checkMediaPending(ScreenChat scrn) {
        return scrn.fileUri != null || scrn.fileUris != null;
    }

    /**
     * Opens a chat with one JID, or a new group for a list of JIDs.
     */
    public static final void openChat(Activity context, Object targetId) {
        openChatWith(context, targetId, null);
    }

    static ImageView getEditButton(ScreenChat scrn) {
       return scrn.editButton;
    }

    static boolean checkTextPending(ScreenChat scrn) {
        return !TextUtils.isEmpty(scrn.lastKeyword);
    }

    private static final void openChatWith(Activity context, Object targetId, Object shareData) {
        showChat(context, targetId, shareData, null);
    }

    static ArrayList getFileUris(ScreenChat scrn) {
        return scrn.fileUris;
    }

    static void refreshSelection(ScreenChat scrn, int checkedIndex) {
        scrn.selectItem(checkedIndex);
    }

    /**
     * Builds the extras and opens the chat. A String target opens it directly. An ArrayList of
     * partners first creates a group through ChatStartingTask, then reopens the screen with the
     * new room's JID. Share data goes under "chat.sharemessage" by its type, the same types
     * readSharedContent reads back. With no recognised target and an empty bundle, nothing starts.
     */
    private static final void showChat(final Activity context, final Object targetId, final Object shareData, Bundle bundle) {
        if (null == bundle) {
            bundle = new Bundle();
        }

        boolean isGroupChat = false;

        if (targetId instanceof String) {
            bundle.putString("chat.partnerid", (String) targetId);
        } else  if (targetId instanceof ArrayList) {
            isGroupChat = true;
            bundle.putStringArrayList("chat.partnerid", (ArrayList) targetId);
        }

        if (null != shareData) {
            if (shareData instanceof Uri) {
                bundle.putParcelable("chat.sharemessage", (Uri) shareData);
            } else if (shareData instanceof ArrayList) {
                bundle.putParcelableArrayList("chat.sharemessage", (ArrayList) shareData);
            } else if (shareData instanceof String) {
                bundle.putString("chat.sharemessage", (String)shareData);
            } else if (shareData instanceof NgnHistorySMSEvent) {
                bundle.putSerializable("chat.sharemessage", (NgnHistorySMSEvent)shareData);
            }
        }

        if (isGroupChat) {
            // The group gets a generated timestamp name with the alternative suffix. The progress
            // dialog is shown only while the calling activity is not finishing.
            final ChatStartingTask task = new ChatStartingTask(context, ChatUtils.withAltSuffix(ChatUtils.generateTimestampName()));
            Bundle extra = new Bundle();
            extra.putInt("code", 0);
            extra.putBoolean("clear", true);
            extra.putBoolean("owner", true);
            task.setExtras(extra);
            task.setMembers((ArrayList)targetId);
            task.setShowDialog(!context.isFinishing());
            task.setListener(new ChatStartingTask.ChatStartingListener() {
                @Override
                public void onChatStarted(final String chatId, int byWho) {
                    // byWho 0 means creation failed. Otherwise a local group record is added if
                    // none exists yet, together with the task's outgoing event.
                    if (byWho != 0) {
                        if (null == NotificationEngine.getInstance().getGroupChats().getGroupChatById(chatId)) {
                            AppLog.debug("SC @showChat > onFinish jid = " + chatId + ", add new group chat! ");
                            NgnGroupChat newGroup = new NgnGroupChat();
                            newGroup.setCreatedTime(System.currentTimeMillis());
                            newGroup.setCreatorId(ChatUtils.withDefaultSuffix(NotificationEngine.getInstance().getUserIdentity()));
                            newGroup.setId(chatId);
                            newGroup.setMembers(MeetingGroups.normalizeMembers(TextUtils.join(",", task.getMembers())));

                            NotificationEngine.getInstance().getGroupChats().addGroupChat(newGroup);
                            ImHistoryManager.getInstance().addMessage(task.createOutgoingEvent());
                        } else {
                            AppLog.debug("SC @showChat > onFinish jid = " + chatId + ", group chat already exists! ");
                        }

                        // A ScreenChat caller is closed, so forwarding from a chat replaces it
                        // with the new group.
                        if (context instanceof ScreenChat) {
                            context.finish();
                        }

                        launchChat(context, chatId, shareData);
                    } else {
                        Toast.makeText(AppContext.getContext(), R.string.string_can_not_create_chat, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            task.startTask();
        } else {
            Intent intent = new Intent(context, ScreenChat.class);
            if (bundle.keySet().size() > 0) {
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        }
    }

    static ChatAdapter getChatAdapter(ScreenChat scrn) {
        return scrn.chatAdapter;
    }

    static void routeSendIntent(ScreenChat scrn, Intent it) {
        scrn.handleSendIntent(it);
    }

    public static String getCurrentPartnerId() {
        return currentPartnerId;
    }

    /**
     * Builds the participant list from the group's members plus the local user. requireAll adds an
     * "everyone" entry and drops the local user; in a group-only room where the user is not among
     * the admins, it returns only everyone and the admins. For members A and B with admin A:
     * without requireAll the result is A, B and self; with requireAll, for a non-admin in a
     * group-only room, it is everyone and A.
     */
    private MCUMeetingParticipantList buildMemberList(NgnGroupChat groupChat, boolean requireAll) {
        MCUMeetingParticipantList mcuList = new MCUMeetingParticipantList();

        List<NgnContact> members = ChatUtils.getGroupMemberContacts(groupChat);
        List<NgnContact> admins  = ChatUtils.getAdminContacts(groupChat);
        members.add(UserAccount.getInstance().getContact());

        boolean owner = false;
        for (NgnContact contact : admins) {
            if (contact.getUserId().equals(getEngine().getUserIdentity())) {
                owner =true;
                break;
            }
        }

        if (requireAll) {
            NgnContact everyone = new NgnContact("", getString(R.string.str_everyone));
            members.add(everyone);

            if (groupChat.isChatGroupOnly() && !owner) {
                mcuList.addParticipant(new MCUMeetingParticipant(everyone));
                for (NgnContact admin : admins) {
                    mcuList.addParticipant(new MCUMeetingParticipant(admin));
                }

                return mcuList;
            }
        }

        for (NgnContact contact : members) {
            if (requireAll && contact.getUserId().equals(UserAccount.getInstance().getContact().getUserId()))  // ignore self
            { continue; }
            mcuList.addParticipant(new MCUMeetingParticipant(contact));
        }
        return mcuList;
    }

    /**
     * Returns the on-screen row for a visible position, or else a new view built by the adapter.
     */
    private View getListItemView(int checkedIndex, ListView listView) {
        View view = null;

        int first = listView.getFirstVisiblePosition();
        int last = listView.getChildCount() + first - 1;
        if (checkedIndex >= first && checkedIndex <= last) {
            view = listView.getChildAt(checkedIndex - first);
        } else {
            ListAdapter adapter = listView.getAdapter();
            view = adapter.getView(checkedIndex, null, listView);
        }
        return view;
    }

    /**
     * Asks before deleting every row; an empty list only shows a toast. After deletion, the last
     * call row (type 7 or 9) is stored again unless shared text is waiting. The screen closes if
     * shared files are waiting.
     */
    private void confirmDeleteAll() {
        if (chatAdapter.getCount() == 0) {
            Toast.makeText(getApplicationContext(), R.string.string_confirm_delete_all_messages_but_no_message, Toast.LENGTH_SHORT).show();
            return;
        }

        openDialog(R.string.confirm, R.string.string_confirm_delete_all_message,
                R.string.string_yes_dialog, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NgnHistorySMSEvent lastCall = findLastSmsEventOf(ScreenChat.this);

                        chatAdapter.removeAllEvents();

                        if (null != lastCall && !checkTextPending(ScreenChat.this)) {
                            ImHistoryManager.getInstance().addMessage(lastCall);
                        }

                        if (checkMediaPending(ScreenChat.this)) {
                            ScreenChat.this.finish();
                        }
                    }
                }, R.string.string_cancel, null);
    }

    static Context getScreenContext(ScreenChat scrn) {
        return scrn.context;
    }

    private List getWaitingRoomContacts() {
        List waitingContacts = new ArrayList();

        for (MCUMeetingParticipant mcuParticipant : participantList.getData()) {
            if (mcuParticipant.isInWaitingRoom()) {
                waitingContacts.add(mcuParticipant.getContact());
            }
        }
        return waitingContacts;
    }

    static void notifyChatCreated(ScreenChat scrn, String chatJid) {
        scrn.bindData(chatJid);
    }

    /**
     * Receivers offered to a participant: an "everyone" entry with status 0, then the chairmen in
     * a group-only room, or everyone who joined otherwise.
     */
    private MCUMeetingParticipantList buildParticipantList() {
        MCUMeetingParticipantList buffList  = new MCUMeetingParticipantList();
        NgnContact everyone                 = new NgnContact(getString(R.string.str_everyone), getString(R.string.str_everyone));
        MCUMeetingParticipant everyoneMember= new MCUMeetingParticipant(everyone);
        everyoneMember.setStatus(0);
        buffList.addParticipant(everyoneMember);

        if (groupChat.isChatGroupOnly()) {
            buffList.addAll(buildChairmanList().getData());
        } else {
            buffList.addAll(buildJoinedOthers().getData());
        }

        return buffList;
    }

    /**
     * Like buildParticipantList, but without the group-only case.
     */
    private MCUMeetingParticipantList buildEveryoneList() {
        MCUMeetingParticipantList buffList  = new MCUMeetingParticipantList();
        NgnContact everyone                 = new NgnContact(getString(R.string.str_everyone), getString(R.string.str_everyone));
        MCUMeetingParticipant everyoneMember = new MCUMeetingParticipant(everyone);
        everyoneMember.setStatus(0);
        buffList.addParticipant(everyoneMember);
        buffList.addAll(buildJoinedOthers().getData());
        return buffList;
    }

    /**
     * Same as openChat, with share data added.
     */
    public static final void openChatWithShare(Activity context, Object targetId, Object shareData) {
        openChatWith(context, targetId, shareData);
    }

    static AvCallSession getSipSession(ScreenChat scrn) {
        return scrn.sipSession;
    }

    static void routePickIntent(ScreenChat scrn, Intent it) {
        scrn.handlePickIntent(it);
    }

    /**
     * Creates the task that joins or creates the chat. On success (byWho is not 0), a new
     * ChatSession replaces chatManager and the adapter is pointed at it. For a group, the room
     * info is fetched off the UI thread, and bindData then runs in onPostExecute on the UI thread.
     * A failed one-to-one start shows a toast; a failed group start shows nothing.
     */
    private ChatStartingTask createChatTask(Activity activity, String name, final String jid) {
        final ChatStartingTask task = new ChatStartingTask(activity, name);
        task.setListener(new ChatStartingTask.ChatStartingListener() {
            @Override
            public void onChatStarted(final String chatJid, int byWho) {
                AppLog.debug("SCREENCHAT @getTask , chatJid = " + chatJid + ", code = " + byWho);

                if (byWho != 0) {
                    setChatSession(ScreenChat.this, new ChatSession(chatJid));
                    getChatSession(ScreenChat.this).setExtras(task.getExtras());

                    if (null != getChatAdapter(ScreenChat.this)) {
                        getChatAdapter(ScreenChat.this).setSession(getChatSession(ScreenChat.this));
                    }

                    AsyncTaskHelper.executeParallel(new AsyncTask<Void, Void, Boolean>() {

                        @Override
                        protected Boolean doInBackground(Void... voids) {
                            if (getChatSession(ScreenChat.this).isGroup()) {
                                try {
                                    RoomInfoCache.getInstance().fetchRoomInfo(JidCreate.from(chatJid));
                                } catch (XmppStringprepException e) {
                                    e.printStackTrace();
                                }
                            }

                            return Boolean.TRUE;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);

                            notifyChatCreated(ScreenChat.this, chatJid);
                        }
                    }, new Void[0]);
                } else if (ChatEngine.isSingleChat(chatJid)) {
                    Toast.makeText(AppContext.getContext(), R.string.string_can_not_create_chat, Toast.LENGTH_SHORT).show();
                }
            }
        });

        return task;
    }

    /**
     * Lets the caller pass its own bundle, to which the chat extras are added.
     */
    public static final void openChatWithBundle(Activity activity, Object targetId, Object shareData, Bundle bundle) {
        showChat(activity, targetId, shareData, bundle);
    }

    static ContactDirectory getContactDirectory(ScreenChat screenChat) {
        return screenChat.contactDirectory;
    }

    static void routeCameraIntent(ScreenChat scrn, Intent it) {
        scrn.handleCameraIntent(it);
    }

    private static NgnHistorySMSEvent cachedSmsEvent;
    private View panelView;
    private EditText editField;
    private CheckBox firstCheckBox;
    private CheckBox secondCheckBox;
    private CheckBox thirdCheckBox;
    private CheckBox fourthCheckBox;
    private boolean checkingPermissions;
    private ExpandableGridView emoticonGrid;
    private TextView labelView;
    int displayHeight;
    private boolean bottomBarHidden;
    private int lastPosition;

    /**
     * Friend request dialog for the one-to-one partner. Accepting needs a network: it adds the
     * partner to the local "Friends" group through ContactTask and, on success, registers the
     * contact with the meeting manager. Either answer removes the pending entry from IdSetRegistry
     * and sends a ContactFlagStanza carrying the answer.
     */
    private void showFriendRequestDialog(final boolean isAdd) {
        if (isAdd) {
            String friendJid = ChatUtils.toBareJid(chatManager.getTargetJid());
            NgnContact contact = NotificationEngine.getInstance().getContactManager().getContact(friendJid);
            String friendName = contact.getDisplayName();
            final Context app = AppContext.getContext();
            openDialog(com.pelnerio.facepro.R.string.friend_request,
                    app.getString(com.pelnerio.facepro.R.string.friend_request_dialog_message, friendName),
                    com.pelnerio.facepro.R.string.string_yes_dialog,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(!isNetworkConnected()){
                                return;
                            }

                            ContactTask task = new ContactTask(app,1);
                            task.setShowProgress(false);
                            task.setListener(new ContactTask.Listener() {
                                @Override
                                public void onError(){

                                }

                                @Override
                                public void onSuccess(Object result){
                                    if(result != null){
                                        NgnContact c = (NgnContact) result;

                                        NotificationEngine.getInstance().getMeetingManager().addContact(c.getSipId(),c.getDisplayName());
                                    }
                                }
                            });

                            Bundle args = new Bundle();
                            args.putString("contact_id",friendJid);
                            args.putString("contact_group",ContactGroupManager.toLocalGroupName("Friends"));
                            task.setArgs(args);
                            task.execute();

                            IdSetRegistry.getInstance().removeId(getChatService(ScreenChat.this).getTargetJid());
                            getChatService(ScreenChat.this).sendStanza(new ContactFlagStanza(getChatService(ScreenChat.this).getTargetJid(),true));

                        }
                    },
                    com.pelnerio.facepro.R.string.string_no_dialog,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            IdSetRegistry.getInstance().removeId(getChatService(ScreenChat.this).getTargetJid());
                            getChatService(ScreenChat.this).sendStanza(new ContactFlagStanza(getChatService(ScreenChat.this).getTargetJid(),false));

                        }
                    });
        }
    }

    static NgnHistorySMSEvent getHistoryEvent(ScreenChat c){
        return c.lastSmsEvent;
    }

    static void updateInputState(ScreenChat c, boolean show){
        c.scrollListTo(show);
    }

    /**
     * Waiting-room receivers: an "everyone in waiting" entry with status 1, then each participant
     * in the waiting room.
     */
    private MCUMeetingParticipantList buildWaitingParticipants(){
        MCUMeetingParticipantList res = new MCUMeetingParticipantList();
        NgnContact nc = new NgnContact(getString(com.pelnerio.facepro.R.string.str_everyone_in_waiting),getString(com.pelnerio.facepro.R.string.str_everyone_in_waiting));
        MCUMeetingParticipant p = new MCUMeetingParticipant(nc);
        p.setStatus(1);
        res.addParticipant(p);

        MCUMeetingParticipantList d = this.participantList;
        for (MCUMeetingParticipant e : d.getData()){
            if (e.isInWaitingRoom()){
                res.addParticipant(e);
            }

        }

        return res;
    }

    private void confirmLeaveChat(){
        final AvCallSession sessn = CallSessionHandler.getActiveSession();
        boolean roomMatches = false;
        if (sessn != null){
            if (sessn.isRecordingDisabled()){
                String title = sessn.getRoomName();
                // The session counts as this chat's room only if its room name contains the part
                // of the target JID before '@'. Only then is the group chat removed, once the
                // user confirms. The leave dialog is shown in every case.
                if (title != null && title.contains(StringParts.getPartBeforeAt(this.chatManager.getTargetJid()))){
                    roomMatches = true;
                }
            }

        }
        final boolean deleteGroup = roomMatches;
        // The leave listener is built with the session found above. When the room matches, the
        // group record is deleted before that listener runs.
        final DialogInterface.OnClickListener leaveListener = new LeaveGroupClickListener(this, false,sessn);
        openDialog(com.pelnerio.facepro.R.string.confirm,
                getString(com.pelnerio.facepro.R.string.do_you_want_to_leave_chat),
                com.pelnerio.facepro.R.string.string_yes_dialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (deleteGroup) {
                            NotificationEngine.getInstance().getGroupChatDirectory().deleteGroupChat(getChatService(ScreenChat.this).getTargetJid());
                        }
                        leaveListener.onClick(dialog, which);
                    }
                },
                com.pelnerio.facepro.R.string.string_no_dialog, null);
    }

    static ChatSession getChatService(ScreenChat c){
        return c.chatManager;
    }
    static void refreshBottomBar(ScreenChat c){
        c.checkLocationSettings();
    }

    /**
     * ChatSettings change bundles. Only the current chat's "changenotice" action is handled, and
     * it puts the notice text on leaveView.
     */
    private void handleChangeNotice(Bundle args){
        String receiverJid = args.getString("jid");
        if (receiverJid.equals(this.chatManager.getTargetJid())){
            String intent = args.getString("action");
            switch (intent){
                case "changenotice":
                    final String notice = args.getString("notice");
                    // The leave view is updated on the UI thread because this handler may be
                    // called from another thread.
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getLeaveView(ScreenChat.this).setText(notice);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Matches the send/attach button to the input. Text gives send mode. An empty field gives
     * attach mode, with an icon chosen by footerView's visibility. The listener then follows the
     * id, as in afterTextChanged.
     */
    private void updateActionButton(){
        if (this.isSendMode()){
            this.attachButton.setImageResource(2131231308);
            this.attachButton.setId(com.pelnerio.facepro.R.id.view_action_1);
        }else {
            if (footerView.getVisibility() == View.VISIBLE){
                this.attachButton.setImageResource(2131231145);
            }else {
                this.attachButton.setImageResource(2131231499);
            }
            this.attachButton.setId(com.pelnerio.facepro.R.id.view_action_2);
        }
        if (this.attachButton.getId() == com.pelnerio.facepro.R.id.view_action_1){
            this.attachButton.setOnClickListener(actionClickListener);
        }else if (this.attachButton.getId() == com.pelnerio.facepro.R.id.view_action_2){
            this.attachButton.setOnClickListener(attachClickListener);
        }
    }

    static ListView getMessageList(ScreenChat c){
        return c.messageList;
    }
    static void refreshRoster(ScreenChat c){
        c.resetHighlights();
    }

    /**
     * Shows the connection banner for a state string from onResume or from a state broadcast.
     * "available" hides it. Connecting (yellow), disconnected and no network (red) show it and
     * clear the adapter's pending marks. "state_connected" shows it green and hides it two seconds
     * later. Unknown strings change nothing.
     */
    private void handleConnectionState(String data){
        AppLog.debug("@CONNECTION STATE >> handleConnectionState >> state = " + data.toUpperCase());
        if ("available".equals(data)){
            this.statusBannerView.setVisibility(View.GONE);
            if (chatAdapter != null){
                this.chatAdapter.notifyDataSetChanged();
            }
        }else if ("state_connecting".equals(data)){
            if (this.statusBannerView.getVisibility() == View.GONE){
                this.statusBannerView.setVisibility(View.VISIBLE);
            }
            this.statusBannerView.setText(com.pelnerio.facepro.R.string.text_connecting);
            this.statusBannerView.setBackgroundColor(Color.rgb(0xff, 0xcc, 0x00));
            this.statusBannerView.setTextColor(Color.WHITE);
            if (chatAdapter != null){
                this.chatAdapter.clearPending();
            }
        }else if ("state_connecting_nok".equals(data)){
            if (this.statusBannerView.getVisibility() == View.GONE){
                this.statusBannerView.setVisibility(View.VISIBLE);
            }
            this.statusBannerView.setText(com.pelnerio.facepro.R.string.disconnected);
            this.statusBannerView.setBackgroundColor(Color.RED);
            this.statusBannerView.setTextColor(Color.BLACK);
            if (chatAdapter != null){
                this.chatAdapter.clearPending();
            }
        }else if ("state_connected".equals(data)){
            if (this.statusBannerView.getVisibility() == View.GONE){
                this.statusBannerView.setVisibility(View.VISIBLE);
            }
            this.statusBannerView.setText(com.pelnerio.facepro.R.string.connected);
            this.statusBannerView.setBackgroundColor(Color.GREEN);
            this.statusBannerView.setTextColor(Color.WHITE);
            if (chatAdapter != null){
                this.chatAdapter.notifyDataSetChanged();
            }
            // Hides the status banner two seconds after the connection is back
            TimerTask timerTask = new TimerTask(){
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getConnectionStatusView(ScreenChat.this).setVisibility(View.GONE);
                        }
                    });
                }
            };

            // A new Timer is created for each connected event. Its task runs off the UI thread and
            // posts the hide back.
            Timer timer = new Timer();
            timer.schedule(timerTask,2000);
        }else if ("state_connecting_no_network".equals(data)){
            if (this.statusBannerView.getVisibility() == View.GONE){
                this.statusBannerView.setVisibility(View.VISIBLE);
            }
            this.statusBannerView.setText(com.pelnerio.facepro.R.string.no_network_access);
            this.statusBannerView.setBackgroundColor(Color.RED);
            this.statusBannerView.setTextColor(Color.BLACK);
            if (chatAdapter != null){
                this.chatAdapter.clearPending();
            }
        }
    }
    /**
     * Shows or hides the push-to-talk banner. The "conference ongoing" text is set unless the
     * active call's room name contains this chat's JID part. A tap attaches the session that was
     * found when the banner was shown.
     */
    private void showPttInvite(boolean data){
        final LinearLayout layout = (LinearLayout)this.findViewById(com.pelnerio.facepro.R.id.screen_chat_layout_pttinvite);
        if (!data){
            layout.setVisibility(View.GONE);
        }else {
            layout.setVisibility(View.VISIBLE);
            TextView text = (TextView)layout.findViewById(com.pelnerio.facepro.R.id.screen_chat_tv_ptt_invite);
            final AvCallSession callSession = CallSessionHandler.getActiveSession();
            if (callSession != null){
                boolean match = false;
                if (callSession.isRecordingDisabled()){
                    String title = callSession.getRoomName();
                    if (title != null && title.contains(StringParts.getPartBeforeAt(this.chatManager.getTargetJid()))){
                        match = true;
                    }
                }
                if (!match){
                    text.setText(com.pelnerio.facepro.R.string.ptt_conference_ongoing);
                }
            }else {
                text.setText(com.pelnerio.facepro.R.string.ptt_conference_ongoing);
            }

            text.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    requestAttachSipSession(ScreenChat.this, callSession);
                }
            });
        }
    }

    static LocationService.SourceService getLocationSource(ScreenChat c){
        return c.locationSource;
    }
    static void dispatchFile(ScreenChat c, int data, String info){
        c.sendMessageFile(data,info);
    }

    // Handles text, a single file or several files shared into the chat, only once
    private void processPendingShare() {
        // callActive guards against running twice: it is set before work is queued, and each
        // queued task clears it when done.
        if (this.callActive){
            return;
        }
        this.callActive = true;
        if (!TextUtils.isEmpty(this.lastKeyword)){
            this.chatManager.runTask(new Runnable() {
                @Override
                public void run() {
                    // Text that is a valid URL is treated as a picked file: it goes through
                    // onActivityResult as request 20, with the URL as data.
                    if (URLUtil.isValidUrl(getLastKeyword(ScreenChat.this))){
                        Intent intent = new Intent();
                        intent.setData(Uri.parse(getLastKeyword(ScreenChat.this)));
                        ScreenChat.this.onActivityResult(20, RESULT_OK, intent);
                    }else {
                        getInputField(ScreenChat.this).setText(getLastKeyword(ScreenChat.this));
                    }
                    setCallActive(ScreenChat.this, false);
                }
            });
            return;
        }
        // A single shared file goes through dispatchFile as pick source 20, so it meets the
        // dangerous-file and size checks.
        if (fileUri != null){
            this.chatManager.runTask(new Runnable() {
                @Override
                public void run() {
                    String path = ImAttachmentHelper.getPathFromUri(ScreenChat.getImageUri(ScreenChat.this));
                    dispatchFile(ScreenChat.this,20,path);
                    setCallActive(ScreenChat.this, false);
                }
            });
        }else if (fileUris != null){
            this.chatManager.runTask(new Runnable() {
                @Override
                public void run() {
                    // Several files are sent one by one without size checks. A URI without a
                    // resolvable path shows a toast and is skipped.
                    for (Object a : getFileUris(ScreenChat.this)){
                        Uri b = (Uri) a;
                        String path = ImAttachmentHelper.getPathFromUri(b);
                        if (!TextUtils.isEmpty(path)){
                            LocationPayload c = new LocationPayload();
                            c.type = ChatUtils.detectMessageType(path);
                            c.path = path;
                            sendMediaItem(c);
                        }else {
                            Toast.makeText(getChatContext(ScreenChat.this),com.pelnerio.facepro.R.string.multimedia_process_can_not_get_file_path,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                    setCallActive(ScreenChat.this, false);
                }
            });
        }
    }

    private void openPreview(int data,String type,String location){
        launchPreview(data,type,location,null);
    }

    static void refreshFooter(ScreenChat c){
        c.updateActionButton();
    }

    /**
     * Enables, disables or hides the input according to the room's rules. Input is disabled when
     * the room is muted and the user is not an admin, or while isLocating is set and the room bars
     * waiting-room chat. The private-chat bar is hidden when asked, in a one-to-one chat, or while
     * bottomBarHidden is set. A non-admin in a host-only room with no chairman of status 0 also
     * gets a disabled input showing "none". Otherwise everything is enabled.
     */
    private void updateInputBar(boolean isHided){
        if (this.groupChat == null){
            AppLog.info("SC @hideUIBottomBar group chat NULL ");
        }else {
            AppLog.info("SC @hideUIBottomBar isHided ? " + isHided + " isMuteChat ? " + this.groupChat.isMuteChat()+ ", getRoomPermission ? " + this.groupChat.getRoomPermission()+
                    " youAreAdmin ? " + this.isAdmin + " #2 ? " + (this.isLocating && !this.groupChat.isAllowChatInWaitingRoom()));
        }

        if (this.groupChat != null && ((this.groupChat.isMuteChat() && !this.isAdmin) || (this.isLocating && !this.groupChat.isAllowChatInWaitingRoom()))){
            this.findViewById(com.pelnerio.facepro.R.id.vgPrivateChat).setVisibility(View.GONE);
            this.inputField.setText("");
            this.inputField.setEnabled(false);
            this.inputField.setHint(com.pelnerio.facepro.R.string.chat_temporarily_prohibited);
            this.inputField.clearFocus();
            this.emojiButton.setEnabled(false);
            this.attachButton.setEnabled(false);
            actionPanel.close();
            ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(this.inputField.getApplicationWindowToken(), 0);
        }else if (isHided || isPrivateMode() || this.bottomBarHidden){
            this.privateChatBar.setVisibility(View.GONE);
        }else {
            if (!this.isAdmin && this.groupChat != null && this.groupChat.isChatHostOnly()){
                // Counts chairmen with status 0. With two chairmen of status 1, the count is 0 and
                // chatting is blocked.
                int hostCount = 0;
                MCUMeetingParticipantList targets = buildChairmanList();
                for (MCUMeetingParticipant e : targets.getData()){
                    if (e.getStatus() == 0){
                        hostCount++;
                    }
                }
                if (hostCount == 0){
                    countText.setText(getString(com.pelnerio.facepro.R.string.none));
                    this.inputField.setText("");
                    this.inputField.setEnabled(false);
                    this.inputField.setHint(com.pelnerio.facepro.R.string.disallowed);
                    this.inputField.clearFocus();
                    this.emojiButton.setEnabled(false);
                    this.attachButton.setEnabled(false);
                    actionPanel.close();
                    ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(this.inputField.getApplicationWindowToken(), 0);
                    return;
                }
            }
            this.privateChatBar.setVisibility(View.VISIBLE);
            this.inputField.setHint(com.pelnerio.facepro.R.string.string_enter_here);
            this.inputField.setEnabled(true);
            this.inputField.requestFocus();
            this.emojiButton.setEnabled(true);
            this.attachButton.setEnabled(true);
        }
    }

    /**
     * Opens the preview screen. The MIME type goes along only for source 20, and the location only
     * when one is given. The result returns as request 1114 and is sent with its caption.
     */
    private void launchPreview(int data,String type,String location, String args){
        Intent intent = new Intent(this,ScreenVideoPreview.class);
        intent.putExtra("file_path",type);
        if (data == 20){
            intent.putExtra("mime",args);
        }
        if (location != null){
            intent.putExtra("location",location);
        }
        startActivityForResult(intent,1114);
    }

    static MCUMeetingParticipantList getParticipantList(ScreenChat c){
        return c.participantList;
    }

    static void refreshParticipants(ScreenChat c){
        c.rebindChat();
    }

    /**
     * Fills the room chat permission sheet. The tinted check icon marks the current permission,
     * chosen in the order chat all, group only, host only, otherwise mute all. Radio listeners are
     * attached after the initial check, so setting it up saves nothing. The waiting-room row shows
     * only while the call's audio stream is stopped, and toggling it saves the group.
     */
    private void setupSettingsSheet() {
        this.checkIcon = getDrawable(2131231269).mutate();
        checkIcon.setColorFilter(ContextCompat.getColor(this, com.pelnerio.facepro.R.color.app_main_color), PorterDuff.Mode.SRC_ATOP);

        this.meetingSettingsBinding.hideImage.setOnClickListener(new View.OnClickListener(){
           @Override
           public void onClick(View v) {
               getBottomSheet(ScreenChat.this).setState(BottomSheetBehavior.STATE_HIDDEN);
           }
       });

        if (this.groupChat.isAllowChatAll()){
            this.meetingSettingsBinding.chatAllRadio.setChecked(true);
            this.meetingSettingsBinding.chatAllRadio.setCompoundDrawablesWithIntrinsicBounds(null, null, checkIcon, null);
        }else if (this.groupChat.isChatGroupOnly()){
            this.meetingSettingsBinding.groupOnlyRadio.setChecked(true);
            this.meetingSettingsBinding.groupOnlyRadio.setCompoundDrawablesWithIntrinsicBounds(null, null, checkIcon, null);
        }else if (this.groupChat.isChatHostOnly()){
            this.meetingSettingsBinding.hostOnlyRadio.setChecked(true);
            this.meetingSettingsBinding.hostOnlyRadio.setCompoundDrawablesWithIntrinsicBounds(null, null, checkIcon, null);
        }else {
            this.meetingSettingsBinding.muteAllRadio.setChecked(true);
            this.meetingSettingsBinding.muteAllRadio.setCompoundDrawablesWithIntrinsicBounds(null, null, checkIcon, null);
        }

        this.meetingSettingsBinding.chatAllRadio.setOnCheckedChangeListener(this);
        this.meetingSettingsBinding.groupOnlyRadio.setOnCheckedChangeListener(this);
        this.meetingSettingsBinding.hostOnlyRadio.setOnCheckedChangeListener(this);
        this.meetingSettingsBinding.muteAllRadio.setOnCheckedChangeListener(this);

        this.meetingSettingsBinding.waitingRoomSettingLayout.setVisibility(this.sipSession.isAudioStreamStopped() ? View.VISIBLE : View.GONE);
        this.meetingSettingsBinding.checkBox.setChecked(this.groupChat.isAllowChatInWaitingRoom());
        this.meetingSettingsBinding.waitingRoomAllowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSettingsBinding(ScreenChat.this).checkBox.toggle();
                getGroupChat(ScreenChat.this).setWaitingRoomPermission(getSettingsBinding(ScreenChat.this).checkBox.isChecked());
                NotificationEngine.getInstance().getGroupChatDirectory().saveGroupChat(getGroupChat(ScreenChat.this));
            }
        });
    }
    static RuntimePermissionHandler.PermissionCallback getPermissionHandler(ScreenChat c){
        return c.permissionCallback;
    }

    static void promptLeave(ScreenChat c){
        c.confirmLeaveChat();
    }
    private static NgnHistorySMSEvent pendingScrollEvent;
    private CheckBox muteChatCheckBox;
    private CheckBox allowChatAllCheckBox;
    private CheckBox hostOnlyCheckBox;
    private CheckBox waitingRoomCheckBox;
    ArrayList selectedItems;
    private boolean isStarted;
    private View.OnClickListener headerClickListener;
    private View.OnClickListener itemClickListener;
    private boolean isInWaitingRoom;

    /**
     * Sets up who the user's group messages go to, when MeetingApi.isApiVersionAtLeast61 is true;
     * otherwise only the mute check runs. It needs a call session and a participant list, works
     * out whether the user chairs the room or is waiting, and blocks input where room rules forbid
     * chatting. Admins can address everyone, everyone waiting, or one contact. Non-admins in a
     * host-only room talk to a chairman. In open rooms the stored receiver is used.
     */
    private void initChatPermissionUI(NgnGroupChat groupChat) {
        if (!MeetingApi.isApiVersionAtLeast61()) {
            updateInputBar(groupChat.isMuteChat());
            return;
        }
        // Without a call session or a participant list there is no room state to show.
        if (sipSession == null || participantList == null) return;

        ImageView ivRoomPermission = findViewById(R.id.ivRoomPermission);
        View vgPrivateChat = findViewById(R.id.vgPrivateChat);
        vgPrivateChat.setVisibility(View.VISIBLE);

        Drawable drawable = getDrawable(R.drawable.expander_open_holo_light);
        drawable.setColorFilter(getColor(R.color.app_main_color), PorterDuff.Mode.SRC_ATOP);
        ImageView ivIcon = findViewById(R.id.ivIcon);
        ivIcon.setImageDrawable(drawable);

        this.countText = findViewById(R.id.tvPrivate);
        receiverView = findViewById(R.id.tvReceiver);
        receiverView.setTextColor(getColor(R.color.app_main_color));

        this.groupChat = groupChat;
        chatPermissionValue = groupChat.getRoomPermission();
        String chatTarget = groupChat.getReceiverId();
        String everyoneText = getString(R.string.str_everyone);
        String everyoneInWaitingText = getString(R.string.str_everyone_in_waiting);
        List<NgnContact> adminStaffs = ChatUtils.getAdminContacts(groupChat);

        // Finds the local user's own entry, to learn whether they chair the room or are in its
        // waiting room.
        for (MCUMeetingParticipant item : participantList.getData()) {
            NgnContact contact = item.getContact();
            AppLog.debug("SC @initChatPermissionUI " + contact.getUserId() + " isInChairmanGroup ? " + item.isInChairmanGroup() + " isInWaitingRoom ? " + item.isInWaitingRoom());
            if (contact.getUserId().equals(getEngine().getCurrentUserId())) {
                isAdmin = item.isInChairmanGroup();
                isInWaitingRoom = item.isInWaitingRoom();
            }
        }

        AppLog.debug("SC @initChatPermissionUI targetReceiver = " + chatTarget + " chatPermissionValue = " + chatPermissionValue + " isAdmin ? " + this.isAdmin + ", isMuteChat ? " + this.groupChat.isMuteChat());

        // The settings sheet is hidden each time this runs.
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);

        if ((groupChat.isMuteChat() && !isAdmin) || (isInWaitingRoom && !groupChat.isAllowChatInWaitingRoom())) {
            updateInputBar(true);
            return;
        }

        // Admin: an empty or "everyone" receiver sends normally, with the contacts who have not
        // joined as exceptions. "Everyone in waiting" sends privately to the waiting room. Any
        // other id is a single private contact.
        if (isAdmin) {
            setupSettingsSheet();
            ivRoomPermission.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(chatTarget) || everyoneText.equals(chatTarget)) {
                receiverView.setText(everyoneText);
                this.countText.setVisibility(View.GONE);
                chatManager.setPrivateState("normal");
                chatManager.setContactsWithType(buildUnjoinedContacts(), "sfexception");
            } else if (everyoneInWaitingText.equals(chatTarget)) {
                receiverView.setText(everyoneInWaitingText);
                this.countText.setVisibility(View.VISIBLE);
                chatManager.setPrivateState("waiting");
                chatManager.setContactsWithType(getWaitingRoomContacts(), "sfprivate");
            } else {
                // The stored receiver id is resolved to a contact only when no contact is selected
                // yet.
                if (this.contact == null) {
                    this.contact = NotificationEngine.getInstance().getContactService().findContactById(chatTarget);
                }
                // The private state becomes "waiting" when either the user or the chosen contact
                // is in the waiting room.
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
                receiverView.setText(this.contact.getDisplayName());
                this.countText.setVisibility(View.VISIBLE);
            }
        } else {
            ivRoomPermission.setVisibility(View.GONE);
            // Host-only room, non-admin: the first chairman becomes the receiver, or the first
            // admin when no chairman is known. With fewer than two chairmen there is nothing to
            // choose, so the receiver text is greyed.
            if (groupChat.isChatHostOnly()) {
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
                receiverView.setText(this.contact.getDisplayName());
                if (chairmanList.getData().size() < 2) {
                    receiverView.setTextColor(getColor(R.color.disabled_gray));
                }
            } else if (groupChat.isAllowChatAll() || groupChat.isChatGroupOnly()) {
                // Open and group-only rooms: the same choice as in the admin case, everyone or one
                // stored receiver.
                if (TextUtils.isEmpty(chatTarget) || everyoneText.equals(chatTarget)) {
                    receiverView.setText(everyoneText);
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
                    receiverView.setText(this.contact.getDisplayName());
                    this.countText.setVisibility(View.VISIBLE);
                }
            }
        }

        // Reached only when chatting is allowed; the blocked case returned above.
        updateInputBar(false);

        ivRoomPermission.setOnClickListener(v -> getBottomSheet(ScreenChat.this).setState(BottomSheetBehavior.STATE_EXPANDED));

        // Opens the receiver picker, reading the roles again at tap time. A non-admin in a
        // host-only room with fewer than two chairmen cannot change the receiver. Waiting users
        // choose among the chairmen. Admins with the audio stream stopped see the joined and the
        // waiting lists separately. Everyone else gets buildParticipantList. The choice returns as
        // request 1115.
        receiverView.setOnClickListener(v -> {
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
            if (!isAdminOne && getCurrentChat(ScreenChat.this).isChatHostOnly() && chairmanList.getData().size() < 2) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_waiting_participant", isWaitingOne);
            bundle.putBoolean("is_admin", isAdminOne);
            if (isWaitingOne) {
                bundle.putSerializable("participants", chairmanList);
            } else {
                if (isAdminOne && getSipSession(ScreenChat.this).isAudioStreamStopped()) {
                    bundle.putSerializable("joined_participants", getOnlineList(ScreenChat.this));
                    bundle.putSerializable("waiting_participants", getWaitingParticipants(ScreenChat.this));
                } else {
                    bundle.putSerializable("participants", getSelectedParticipants(ScreenChat.this));
                }
            }
            Intent intent = new Intent(ScreenChat.this, ScreenSelectPrivateContact.class);
            intent.putExtras(bundle);
            ScreenChat.this.startActivityForResult(intent, 1115);
        });
    }

    // Tells the user that the picked file has the wrong type and offers to pick again.
    private void showWrongFileTypeDialog(final int type) {
        // Names the type the source expects: video for 12, 15 and 19, photo for 11, location for
        // 16, file for 20, and empty otherwise. Yes reopens the matching capture screen or picker.
        // Sources without a case, such as 20, only close the dialog.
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
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            return;
                        }
                        switch (type) {
                            case 11:
                                getAttachmentHelper(ScreenChat.this)
                                        .openCamera(5, "WATERMARK_FOR_MESSAGE", ScreenChat.this.activityResultLauncher);
                                break;
                            case 12:
                                getAttachmentHelper(ScreenChat.this).captureVideo(ScreenChat.this.activityResultLauncher);
                                break;
                            case 15:
                            case 19:
                                getAttachmentHelper(ScreenChat.this).pickVideo();
                                break;
                            case 16:
                                getAttachmentHelper(ScreenChat.this).openMapForService(getLocationSource(ScreenChat.this));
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
     * Builds the attachment panel; its item ids match the cases of onActionClick. Items 12, 13, 15
     * and 17 are always offered, while 14 and 16 depend on account and build settings. System
     * notification chats get nothing more. Groups may get 21, and one-to-one chats get 18 and 20
     * unless media is restricted. Needs chatManager and contactDirectory to be set.
     */
    private void initAttachmentMenu() {
        ChatActionMenu.Builder builder = new ChatActionMenu.Builder(this,
                (LinearLayout) findViewById(R.id.rootScreenChat), inputField);
        builder.addItem(12).addItem(13).addItem(15);
        if (UserAccount.getInstance().isExtraAttachmentEnabled()) {
            builder.addItem(14);
        }
        if (!NgnProject.isLocationUnavailable() && !UserAccount.getInstance().isLocationDisabled()) {
            builder.addItem(16);
        }
        builder.addItem(17);
        if (!isSystemNotification) {
            if (chatManager.isGroup()) {
                if (AppContext.isGroupAttachmentEnabled()) {
                    builder.addItem(21);
                }
            } else {
                if (!AppContext.isAttachmentDisabled() && !UserAccount.getInstance().isMediaRestricted()) {
                    builder.addItem(18);
                }
                if (!UserAccount.getInstance().isMediaRestricted()
                        && !contactDirectory.isRestricted(StringParts.getPartBeforeAt(chatManager.getTargetJid()))) {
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
     * Creates a new adapter and scroll listener for the list. The adapter is activated only when
     * every required permission is granted; otherwise it stays inactive until onAllowed activates
     * it for storage.
     */
    private void initMessageList() {
        String[] missingPermissions = checkRequiredPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        ChatAdapter adapter = chatAdapter = new ChatAdapter(this, chatManager);
        if (missingPermissions == null) {
            adapter.activate();
        }
        chatAdapter.setActionListener(eventHandler);
        messageList.setAdapter(chatAdapter);
        // onLoadMore continues stored paging from the current row count. onBottomChanged tracks
        // isAtBottom and hides the new-message banner. Reaching the first row asks IMService for
        // older server history when it has more and is not connecting.
        scrollListener = new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItems) {
                if (!isLoadingHistory(ScreenChat.this)) {
                    ScreenChat chat = ScreenChat.this;
                    chat.loadMessagesPage(getChatAdapter(chat).getCount());
                }
            }

            @Override
            public void onBottomChanged(boolean atBottom) {
                if (!isLoadingHistory(ScreenChat.this)) {
                    ScreenChat chat = ScreenChat.this;
                    chat.isAtBottom = atBottom;
                    if (atBottom) {
                        getNewMessageView(chat).setVisibility(View.GONE);
                        if (getComposingView(ScreenChat.this).getVisibility() == View.INVISIBLE) {
                            ((View) getNewMessageView(ScreenChat.this).getParent()).setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                // Reaching the top of the list asks the service for older history.
                if (isHistoryEnabled(ScreenChat.this) && !isLoadingHistory(ScreenChat.this)
                        && firstVisibleItem == 0 && !IMService.getInstance().isConnecting()) {
                    ScreenChat.this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            IMService.getInstance().loadMoreHistory(getHistoryCallback(ScreenChat.this));
                        }
                    });
                }
            }
        };
        setListPosition(0);
        // The scroll listener is attached 100 ms later, so the initial jump to row 0 by
        // setListPosition happens before it listens.
        messageList.postDelayed(new Runnable() {
            @Override
            public void run() {
                getMessageList(ScreenChat.this).setOnScrollListener(getEndlessScrollListener(ScreenChat.this));
            }
        }, 100L);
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
     * Sets up the participant grid with one column fewer than UiHelper.getColumnCount gives. Taps
     * do nothing while isGroupChat is set. In a one-to-one chat the first item opens the picker
     * that starts a group, and every other item opens the contact's details.
     */
    private void initParticipantGrid(MCUMeetingParticipantList list) {
        int columns = UiHelper.getColumnCount(this) - 1;
        gridView.setNumColumns(columns);
        ParticipantGridAdapter adapter = participantAdapter = new ParticipantGridAdapter(this, list, columns, !isPrivateMode(), false);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                if (isInGroupMode(ScreenChat.this)) {
                    return;
                }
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
     * Forwards a message. Several users get a new group; one user gets a chat with the default
     * suffix added; an empty list forwards nothing. The screen closes in every case.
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
     * Removes messageReceiver if it is registered. The field is cleared, so a second call does
     * nothing.
     */
    void unregisterMessageReceiver() {
        if (messageReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
    }

    /**
     * Adds a row on the UI thread. Every type except 7 raises the endless scroll offset by one so
     * paging stays in step. An outgoing row is followed by a scroll to the bottom once the list
     * has laid it out.
     */
    void addMessageToList(final NgnHistorySMSEvent event) {
        HistoryServiceImpl.logHistory("CHAT", "@addMessageToList "
                + event.getMessageInDetails());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.getImType() != 7) {
                    getEndlessScrollListener(ScreenChat.this).addScrollOffset(1);
                }

                getChatAdapter(ScreenChat.this).addEvent(event);
                if (EventDirection.isOutgoing(event)) {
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

    /**
     * Removes the four receivers that registerReceivers created and clears their fields, so a
     * later registerReceivers creates them again.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        if (receiver != null) {
            manager.unregisterReceiver(receiver);
            receiver = null;
        }
        if (roomChangeReceiver != null) {
            manager.unregisterReceiver(roomChangeReceiver);
            roomChangeReceiver = null;
        }
        if (fileSendIntentReceiver != null) {
            manager.unregisterReceiver(fileSendIntentReceiver);
            fileSendIntentReceiver = null;
        }
        if (rejoinFinishReceiver != null) {
            manager.unregisterReceiver(rejoinFinishReceiver);
            rejoinFinishReceiver = null;
        }
    }

    void unregisterUpdateReceiver() {
        if (localReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
            localReceiver = null;
        }
    }

    /**
     * Replaces or adds the row for an updated event on the UI thread, then redraws the list. The
     * scroll offset grows by one, as for new rows.
     */
    void refreshMessage(final NgnHistorySMSEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getEndlessScrollListener(ScreenChat.this).addScrollOffset(1);

                getChatAdapter(ScreenChat.this).addOrUpdateEvent(event);
                getChatAdapter(ScreenChat.this).notifyDataSetChanged();
            }
        });
    }

    /**
     * Turns a path and a caption into a message and stores it. new Handler() binds to the calling
     * thread's Looper, so callers need one, and the work runs on that thread later. A location URI
     * (type 5) also supplies the preview picture and the coordinates, and the caption becomes the
     * title.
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
                packet.text = caption;
                packet.mime = mime;
                packet.thumb = thumb;

                // Location messages carry their preview and coordinates as query parameters.
                if (packet.type == 5) {
                    final Uri uri = Uri.parse(path);
                    packet.picturePath = uri.getQueryParameter("picture");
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
     * Stores a ready payload as a new message, posted to the calling thread's Looper as in
     * appendMediaItem.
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
    private BroadcastReceiver receiver;
    private BroadcastReceiver fileSendIntentReceiver;
    private BroadcastReceiver rejoinFinishReceiver;
    BroadcastReceiver roomChangeReceiver;
    private View noticeContainer;
    private CheckBox optionBox;
    private ParticipantGridAdapter adapter;
    private NgnContact privateContact;
    private int screenHeight;
    private boolean isRoomJoined;
    private boolean isHistoryLoaded;
    private boolean hasResumed;

    /**
     * Registers four local receivers, each only if it is not registered yet, so repeated onResume
     * calls do not duplicate them. They stay registered through onPause and are removed in
     * onDestroy.
     */
    void registerReceivers() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    // Message, presence and status broadcasts go to their handlers; sync
                    // broadcasts are received and ignored.
                    if (ChatEngine.MESSAGE_ACTION.equals(action)) {
                        onMessageBroadcast(intent);
                    } else if (ChatEngine.PRESENCE_ACTION.equals(action)) {
                        handlePresenceIntent(intent);
                    } else if (ChatEngine.SYNC_ACTION.equals(action)) {

                    } else if (ChatEngine.STATUS_ACTION.equals(action)) {
                        checkFriendRequest();
                    } else if (ChatEngine.MEMBER_ACTION.equals(action)) {
                        // Member changes of this room: "join" rebinds the grid, and other actions
                        // are ignored.
                        String room = intent.getStringExtra("from");
                        AppLog.debug("SCREENCHAT @receiveBroadcast with messageReceiver, room = " + room + ", partnerId = " + ScreenChat.getChatService(ScreenChat.this).getTargetJid());
                        if (room.equals(ScreenChat.getChatService(ScreenChat.this).getTargetJid())) {
                            String act = intent.getStringExtra("action");
                            String id = intent.getStringExtra("id");
                            AppLog.debug("SCREENCHAT @receiveBroadcast with messageReceiver, act = " + act + ", addMemberId = " + id);
                            if (act.equals("join")) {
                                ScreenChat.refreshParticipants(ScreenChat.this);
                            }
                        }
                    } else if (ChatEngine.CHAT_STATE_ACTION.equals(action)) {
                        // Chat states count only in a one-to-one chat, when they come from the
                        // partner and not from the user's own account.
                        String cid = intent.getStringExtra("from");
                        final String mid = intent.getStringExtra("messageID");
                        final String state = intent.getStringExtra("state");
                        final String mid_from = NotificationEngine.getInstance().getUserIdentity();
                        if (cid != null && mid != null && state != null) {
                            if (ScreenChat.getChatService(ScreenChat.this).isGroup() == false) {
                                if (StringParts.getPrefixBeforeSlash(ScreenChat.getChatService(ScreenChat.this).getTargetJid()).equals(ChatUtils.toBareJid(cid))) {
                                    if (!StringParts.getPrefixBeforeSlash(cid).equals(mid_from)) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (state.equals(ChatEngine.STATE_COMPOSING)) {

                                                    ContactDirectory ncm = ScreenChat.getContactDirectory(ScreenChat.this);
                                                    NgnContact nc = ncm.findContact(StringParts.getPrefixBeforeSlash(ScreenChat.getChatService(ScreenChat.this).getTargetJid()));
                                                    ScreenChat.getMemberNumberView(ScreenChat.this).setText(getString(R.string.x_is_composing, UiHelper.ellipsize(nc.getDisplayName())));
                                                    ScreenChat.getMemberNumberView(ScreenChat.this).setVisibility(View.VISIBLE);
                                                    ((View) ScreenChat.getMemberNumberView(ScreenChat.this).getParent()).setVisibility(View.VISIBLE);
                                                    draftText = mid;

                                                    // hide the indicator unless a newer composing state arrived meanwhile
                                                    (new Handler()).postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (mid.equals(draftText)) {
                                                                ScreenChat.getMemberNumberView(ScreenChat.this).setText("");
                                                                ScreenChat.getMemberNumberView(ScreenChat.this).setVisibility(View.INVISIBLE);
                                                                if (ScreenChat.getComposingView(ScreenChat.this).getVisibility() == View.GONE)
                                                                    ((View) ScreenChat.getMemberNumberView(ScreenChat.this)
                                                                            .getParent()).setVisibility(View.INVISIBLE);
                                                            }
                                                        }
                                                    }, 3500);

                                                } else if (state.equals(ChatEngine.STATE_PAUSED)) {
                                                    ScreenChat.getMemberNumberView(ScreenChat.this).setText("");
                                                    ScreenChat.getMemberNumberView(ScreenChat.this).setVisibility(View.INVISIBLE);
                                                    if (ScreenChat.getComposingView(ScreenChat.this).getVisibility() == View.GONE)
                                                        ((View) ScreenChat.getMemberNumberView(ScreenChat.this).getParent()).setVisibility(View.INVISIBLE);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } else if (ChatEngine.ROOM_EVENT_ACTION.equals(action)) {
                        final String act = intent.getStringExtra("action");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String bannedInfo = "You was banned and can not keep receiving messages from this group";
                                String kickedInfo = "You was kicked out of this group, please rejoin again if want to keep receiving messages";
                                if ("banned".equals(act)) {
                                    Toast.makeText(AppContext.getContext(), bannedInfo, Toast.LENGTH_LONG).show();
                                    ScreenChat.getInputText(ScreenChat.this).setHint("");
                                    ScreenChat.getInputText(ScreenChat.this).setEnabled(false);
                                    ScreenChat.getChatService(ScreenChat.this).leaveChat();

                                } else if ("kicked".equals(act)) {
                                    Toast.makeText(AppContext.getContext(), kickedInfo, Toast.LENGTH_LONG).show();
                                    ScreenChat.getInputText(ScreenChat.this).setHint("");
                                    ScreenChat.getInputText(ScreenChat.this).setEnabled(false);
                                    ScreenChat.getChatService(ScreenChat.this).leaveChat();
                                }
                            }
                        });

                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ChatEngine.MESSAGE_ACTION);
            intentFilter.addAction(ChatEngine.PRESENCE_ACTION);
            intentFilter.addAction(ChatEngine.SYNC_ACTION);
            intentFilter.addAction(ChatEngine.STATUS_ACTION);
            intentFilter.addAction(ChatEngine.MEMBER_ACTION);
            intentFilter.addAction(ChatEngine.ROOM_EVENT_ACTION);
            intentFilter.addAction(ChatEngine.CHAT_STATE_ACTION);
            intentFilter.addAction(ChatEngine.STATE_COMPOSING);

            LocalBroadcastManager
                    .getInstance(this)
                    .registerReceiver(receiver, intentFilter);
        }

        if (roomChangeReceiver == null) {
            roomChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Activity activity = (Activity) ScreenChat.getChatContext(ScreenChat.this);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String room = intent.getStringExtra("room");
                            AppLog.debug("room = " + room + ", partnerId = " + ScreenChat.getChatService(ScreenChat.this).getTargetJid());
                            if (!TextUtils.isEmpty(room) && room.equals(ScreenChat.getChatService(ScreenChat.this).getTargetJid())) {
                                String name = intent.getStringExtra("group");
                                String notice = intent.getStringExtra("notice");

                                if (!TextUtils.isEmpty(name)) {
                                    actionBar.setTitle(name);
                                    if (isKeyboardVisible) {
                                        UiHelper.showToast(AppContext.getContext(), R.string.title_is_updated, Toast.LENGTH_LONG);
                                        getTitleEditText(ScreenChat.this).setText(actionBar.getTitle());
                                        applyTitleEditable(ScreenChat.this, false, getEditButton(ScreenChat.this));
                                    } else {
                                        actionBar.setTitle(name);
                                        getTitleEditText(ScreenChat.this).setText(name);
                                    }
                                }
                                if (!TextUtils.isEmpty(notice)) {
                                    getNoticeText(ScreenChat.this).setText(notice);
                                    getRedDotView(ScreenChat.this).setVisibility(View.VISIBLE);
                                    getNoticeContainer(ScreenChat.this).setVisibility(View.VISIBLE);
                                }
                            }

                        }
                    });
                }
            };

            final IntentFilter intentFilter = new IntentFilter(ChatStartingTask.roomChangeAction);
            intentFilter.addAction(ChatStartingTask.roomNoticeChangeAction);
            LocalBroadcastManager
                    .getInstance(this)
                    .registerReceiver(roomChangeReceiver, intentFilter);
        }

        if (fileSendIntentReceiver == null) {
            fileSendIntentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (action.equals(ChatEngine.FILE_SEND_ACTION)) {
                        onFileSendIntent(intent);
                    }
                }

            };

            final IntentFilter intentFilter = new IntentFilter(ChatEngine.FILE_SEND_ACTION);
            LocalBroadcastManager
                    .getInstance(this)
                    .registerReceiver(fileSendIntentReceiver, intentFilter);
        }

        if (rejoinFinishReceiver == null) {
            rejoinFinishReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getBooleanExtra("finish", false)) {
                        refreshParticipants(ScreenChat.this);
                    }
                }
            };

            LocalBroadcastManager
                    .getInstance(this)
                    .registerReceiver(rejoinFinishReceiver, new IntentFilter(IMService.REJOIN_FINISH_ACTION));
        }

    }

    public void sendMessage(String message) {
        if (TextUtils.isEmpty(message) || message.trim().length() == 0) {
            return;
        }
        message = message.trim();
        HistoryServiceImpl.logHistory("CHAT", "@sendMessage " + message);
        // The sent event is also added to historyManager, then the input is cleared.
        NgnHistorySMSEvent smsEvent = chatManager.sendTextMessageTo(message, pendingCaption);
        historyManager.addMessage(smsEvent);
        inputField.setText("");
    }

    @Override
    protected void handleActivityResult(ActivityResult result) {
        int requestCode = -1;
        if (result.getData() != null) {
            requestCode = result.getData().getIntExtra("KEY_REQUEST_CODE", -1);
        }
        if (requestCode != -1) {
            onActivityResult(requestCode, result.getResultCode(), result.getData());
        }
    }

    @Override
    public void onActionClick(ChatActions.Action action) {
        autoScroll = true;
        if (pendingArgs == null) {
            pendingArgs = new Bundle();
        }
        switch (action.actionId) {
            case 12:
            case 14: {
                pendingArgs.putInt("action", action.actionId);
                RuntimePermissionHandler.requestPermissions(9, ScreenChat.this, pendingArgs, permissionCallback, PermissionUtils.CAMERA_STORAGE_PERMISSIONS);
                return;
            }
            case 17: {
                if (!UserAccount.getInstance().isSendFileEnabled()) {
                    UiHelper.showToast(this, R.string.notify_user_permission_send_file, Toast.LENGTH_LONG);
                    return;
                }
            }
            case 13: {
                pendingArgs.putInt("action", action.actionId);
                RuntimePermissionHandler.requestPermissions(9, ScreenChat.this, pendingArgs, permissionCallback, PermissionUtils.STORAGE_PERMISSIONS);
                return;
            }
            case 15: {
                actionPanel.showVoiceRecorder();
                return;
            }
            case 16: {
                actionPanel.dismiss();
                RuntimePermissionHandler.requestPermissionsNoBundle(8, this, permissionCallback, PermissionUtils.LOCATION_PERMISSIONS);
                return;
            }
            case 18: {
                openFileChooser();
                return;
            }
            case 19: {
                actionPanel.dismiss();
                startActivityForResult(ScreenContactPicker.createIntent(this, false), 17);
                return;
            }
            case 20: {
                actionPanel.dismiss();
                ScreenUserAddContact.open(this, ChatUtils.toBareJid(chatManager.getTargetJid()));
                return;
            }
            case 21: {
                handleCallSession(CallSessionHandler.getActiveSession());
                return;
            }
            case 22: {
                startActivityForResult(ScreenContactPicker.createIntent(this, true), 1111);
                return;
            }
            case 23: {
                ScreenScheduleChat.open(this, ChatUtils.toBareJid(chatManager.getTargetJid()));
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (resultCode != Activity.RESULT_OK) return;

        if (requestCode == 1115) {
            privateContact = (NgnContact) result.getExtras().getSerializable("select_contact");
            AppLog.debug("SC @onActivityResult currentPrivateContact ? " + (privateContact == null));
            if (groupChat != null) {
                AppLog.debug("SC @onActivityResult currentPrivateContact ? " + privateContact.getUserId());
                groupChat.setReceiverId(privateContact.getUserId());
                contact = privateContact;
                getEngine().getGroupChatService().update(groupChat);
                initChatPermissionUI(groupChat);
            }
        } else if (requestCode == 1111) {
            ArrayList<String> selectedUsers = result.getExtras().getStringArrayList("selected_contacts");
            if (chatManager.isGroup()) {
                chatManager.inviteFriends(selectedUsers);
            } else {
                if (!selectedUsers.contains(ChatUtils.toBareJid(this.chatManager.getTargetJid()))) {
                    selectedUsers.add(ChatUtils.toBareJid(this.chatManager.getTargetJid()));
                }
                openChat(this, selectedUsers);
            }
        } else if (requestCode == 1113) {
            String sid = result.getExtras().getString("chatId", "");
            List<String> l = new ArrayList<>();
            if (TextUtils.isEmpty(sid)) l = result.getExtras().getStringArrayList("selected_contacts");
            NgnHistorySMSEvent e = chatManager.forwardEvent(editingEvent, sid);
            forwardToChats(sid, l, e);
        } else if (requestCode == chatRequestCode) {
            ArrayList<String> tmp = result.getExtras().getStringArrayList("selected_contacts");
            List<NgnContact> currentMembers = new ArrayList<>();
            for (Object m : participantAdapter.getParticipants()) {
                currentMembers.add(((MCUMeetingParticipant) m).getContact());
            }
            if (chatManager.isGroup()) {
                chatManager.inviteMissingMembers(tmp, currentMembers);
            }
        } else if (requestCode == 17) {
            ArrayList<String> tmp = result.getExtras().getStringArrayList("selected_contacts");
            List<NgnContact> cardContacts = NotificationEngine.getInstance().getContactService().getContactsByIds(tmp.toArray(new String[0]));
            for (NgnContact nc : cardContacts) {
                String file = attachmentHelper.getContactCardPath(nc);
                if (TextUtils.isEmpty(file)) {
                    Toast.makeText(context, R.string.multimedia_process_can_not_get_file_path, Toast.LENGTH_SHORT).show();
                    return;
                }
                handleMediaPick(requestCode, file);
            }
        } else if (requestCode == 11) {
            List<String> paths = result.getStringArrayListExtra("camera_results");
            Log.e("monmon", "SC " + paths);
            if (paths.size() == 1) {
                sendMessageFile(requestCode, paths.get(0));
            } else {
                for (String s : paths) {
                    LocationPayload lp = new LocationPayload();
                    lp.type = ChatUtils.detectMessageType(s);
                    lp.path = s;
                    sendMediaItem(lp);
                }
            }
        } else if (requestCode == 981) {
            Log.e("monlocation", "onActivityResult resultCode = " + resultCode);
            if (resultCode == RESULT_OK) {
                attachmentHelper.openMapForService(locationSource);
            } else {
                UiHelper.showToast(context, R.string.update_info_failed, Toast.LENGTH_SHORT);
            }
        } else if (requestCode == 1114) {
            String mediaPath = result.getStringExtra("file_path");
            String location = result.getStringExtra("location");
            String caption = result.getStringExtra("caption");
            String mime = result.getStringExtra("mime");
            if (!TextUtils.isEmpty(location)) {
                mediaPath = ChatUtils.buildLocationUri(location, null, mediaPath);
            }
            LocationPayload lp = new LocationPayload();
            lp.type = ChatUtils.detectMessageType(mediaPath);
            lp.path = mediaPath;
            lp.mime = mime;
            lp.text = caption.trim();
            sendMediaItem(lp);
        } else {
            if (result.getExtras() != null && result.getExtras().containsKey("KEY_REQUEST_CODE")) {
                int code = result.getIntExtra("KEY_REQUEST_CODE", -1);
                String path = result.getStringExtra("path");
                String stt = result.getStringExtra("stt_value");
                AppLog.info(getLogPrefix() + " @onActivityResult code = " + code + ", requestCode = " + requestCode + ", resultCode = " + resultCode + ", path = " + path + ", stt_value = " + stt);
                if (requestCode == 1116) {
                    if (!TextUtils.isEmpty(path)) {
                        MediaPlayer mp = MediaPlayer.create(this, Uri.parse(path));
                        int duration = mp.getDuration();
                        float seconds = (float) (duration + 500) / 1000;
                        mp.release();
                        if (seconds < 2) {
                            Toast.makeText(context, getString(R.string.warning_audio_file_too_short), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        LocationPayload lp = new LocationPayload();
                        lp.type = 3;
                        lp.path = path;
                        lp.duration = (int) seconds;
                        sendMediaItem(lp);
                    } else if (!TextUtils.isEmpty(stt)) {
                        sendMessage(stt);
                    }
                }
                return;
            }
            String path = attachmentHelper.resolveResultPath(requestCode, result);
            if (!(!AppFlags.scopedStorage || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // copy the picked content into the app's own storage
                try {
                    InputStream in = getContentResolver().openInputStream(result.getData());
                    File src = new File(path);
                    File dst = new File(AppContext.getCacheDirectory().getAbsolutePath() + "/" + src.getName());
                    OutputStream os = new FileOutputStream(dst);
                    MediaFileHelper.copyStream(in, os);
                    path = dst.getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sendMessageFile(requestCode, path);
        }
    }

    @Override
    public void onBackPressed() {
        actionPanel.dismiss();
        if (slidingMenu != null && slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
        } else {
            super.onBackPressed();
            if (getId().equals(ScreenChat.class.getCanonicalName())) {
                AvCallSession callSession = AvCallSession.findActiveSession();
                if (callSession != null && !callSession.isRemoteSharing()) {
                    callSession.setCameraPaused(true);
                    callSession.setConnecting(false);
                }
            }
            BurnManager.getInstance().burnNow();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            buttonView.setCompoundDrawablesWithIntrinsicBounds(null, null, checkIcon, null);
            if (buttonView.getId() == meetingSettingsBinding.chatAllRadio.getId()) chatPermissionValue = 3;
            else if (buttonView.getId() == meetingSettingsBinding.groupOnlyRadio.getId()) chatPermissionValue = 2;
            else if (buttonView.getId() == meetingSettingsBinding.hostOnlyRadio.getId()) chatPermissionValue = 1;
            else if (buttonView.getId() == meetingSettingsBinding.muteAllRadio.getId()) chatPermissionValue = 0;
            groupChat.setRoomPermission(chatPermissionValue);
            NotificationEngine.getInstance().getGroupChatService().update(groupChat);
        } else buttonView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }
    private boolean pendingScroll;
    private boolean isSystemNotification;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == 11) {
            chatAdapter.sendEvent(editingEvent);
        } else if (itemId == 12) {
            chatAdapter.downloadEvent(editingEvent);
        } else {
            switch (itemId) {
                case -1: {
                    Toast.makeText(context, "Cancel Upload", 0).show();
                    chatAdapter.cancelSend(editingEvent);
                    editingEvent.setStatus(NgnHistoryEvent.StatusType.Cancelled);
                    editingEvent.setUploadPercent(-1);
                    chatAdapter.replaceEvent(editingEvent);
                    ImHistoryManager.getInstance().updateMessage(editingEvent);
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
                    // The remote party of the long-pressed event is passed to the forward screen.
                    intent.putExtra("KEY_MY_GROUP_ID_WHEN_FORWARDING", editingEvent.getRemoteParty());
                    startActivityForResult(intent, 1113);
                    break;
                }
                case 2: {
                    chatAdapter.cancelSend(editingEvent);
                    chatAdapter.removeEvent(editingEvent);
                    chatAdapter.setEditMode(false);
                    ImHistoryManager.getInstance().deleteMessage(editingEvent);
                    break;
                }
                case 3:
                    showMessageInfo();
                    break;
                case 4: {
                    ScreenMMMessages.sharedEvents = chatAdapter.getEvents();
                    Intent intent = new Intent(this, ScreenMMMessages.class);
                    intent.putExtra("sender", editingEvent.getSender());
                    startActivity(intent);
                    break;
                }
                case 5: {
                    Set set = new TreeSet<>();
                    set.add(editingEvent.getUniqueId());
                    ScreenScheduledEventExplorer.CancelScheduleDialog scheduleDialog = new ScreenScheduledEventExplorer.CancelScheduleDialog(this, set);
                    scheduleDialog.setOnConfirmed(new Runnable() {
                        @Override
                        public void run() {
                            getImHandler(ScreenChat.this).cancelMessage(editingEvent.getUniqueId());
                            Toast.makeText(getChatContext(ScreenChat.this), getString(R.string.scheduled_message_cancelled), 0).show();
                        }
                    });
                    scheduleDialog.show();
                    break;
                }
                case 6: {
                    // Text messages get translated, media messages get saved to local storage
                    String localPath = editingEvent.getLocalPath();
                    if (editingEvent.getImType() != 1 && editingEvent.getImType() != 0) {
                        if (editingEvent.getImType() == 2) {
                            if (!TextUtils.isEmpty(localPath)) {
                                if (!new File(localPath).exists()) {
                                    localPath = editingEvent.getRemoteUrl();
                                }
                            } else {
                                localPath = editingEvent.getRemoteUrl();
                            }
                            DateFormat format = new SimpleDateFormat("yyyyMMdd");
                            String targetPath = AppContext.getImageDir().getAbsolutePath() + "/" + String.format("IMG_%s_%s.jpg", format.format(new Date(System.currentTimeMillis())).toString(), editingEvent.getUniqueId());
                            MediaFileHelper.saveImageToGallery(context, localPath, targetPath);
                            break;
                        }
                        if (editingEvent.getImType() != 4 && editingEvent.getImType() != 10) {
                            break;
                        }
                        if (TextUtils.isEmpty(localPath)) {
                            chatAdapter.downloadEvent(editingEvent);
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
                        // The extension is the text after the last dot of the file name.
                        // Example: "clip.mp4" gives "mp4", and "doc.jpeg" gives "jpeg".
                        String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
                        DateFormat format = new SimpleDateFormat("yyyyMMdd");
                        String targetName = String.format(prefix + "_%s_%s.%s", format.format(new Date(System.currentTimeMillis())).toString(), editingEvent.getUniqueId(), extension);
                        MediaFileHelper.saveMediaFile(localPath, targetDir.getAbsolutePath(), targetName, editingEvent.getUniqueId(), editingEvent.getImType());
                        break;
                    }
                    if (UserAccount.getInstance().isServerTranslationEnabled()) {
                        chatAdapter.translateWithServer(editingEvent);
                        break;
                    }
                    chatAdapter.translateWithNaver(editingEvent);
                    break;
                }
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        chatAdapter.setEditMode(false);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_MENU) {
            return super.onKeyDown(keyCode, event);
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

        bottomSheet = BottomSheetBehavior.from(binding.sheetChatSettings.containerLayout);
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);

        meetingSettingsBinding = binding.sheetChatSettings;

        AvCallSession activeSession = AvCallSession.findActiveSession();
        sipSession = activeSession;
        if (!(activeSession == null)) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        context = this;

        actionBar = getSupportActionBar();
        actionBar.setIcon(android.R.color.transparent);

        SDKInitializer.initialize(NgnApplication.getContext());

        SDKInitializer.setCoordType(CoordType.GCJ02);

        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);

        chatService = ChatSettings.getInstance();
        chatService.addObserver(this);

        attachmentHelper = new ImAttachmentHelper(this);

        Display defaultDisplay = getWindowManager().getDefaultDisplay();

        screenWidth = defaultDisplay.getWidth();
        displayHeight = defaultDisplay.getHeight();

        CallObservable.getInstance().addObserver(this);

        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            boolean isNewGroup = isPartnerListExtra(intentExtras);

            Bundle extras = new Bundle();
            extras.putInt("code", 0);
            extras.putBoolean("clear", true);
            extras.putBoolean("owner", isNewGroup);

            String peerJid;
            if (isNewGroup) {
                peerJid = ChatUtils.withAltSuffix(ChatUtils.generateTimestampName());
            } else {
                peerJid = intentExtras.getString("chat.partnerid");
            }
            this.isSystemNotification = peerJid.contains("system_notification");
            this.chatManager = new ChatSession(peerJid);
            this.chatManager.setExtras(extras);
            initLayout();
            refreshChatMode();
            currentPartnerId = peerJid;
            autoScroll = false;
            if (!hasShareMessageExtra(intentExtras)) {
                pendingScroll = intentExtras.getBoolean("chat.sharemediamessage", false);
            }
            readSharedContent(intentExtras);
            if (intentExtras.get("meeting_participants_list") instanceof MCUMeetingParticipantList) {
                participantList = (MCUMeetingParticipantList) intentExtras.getSerializable("meeting_participants_list");
            }
            processIntent();
            ChatStartingTask chatStartingTask = createChatTask(this, peerJid, "");

            if (isNewGroup) {
                chatStartingTask.setMembers(intentExtras.getStringArrayList("chat.partnerid"));
            }
            chatStartingTask.setExtras(extras);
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
            contextMenu.add(1, 5, 0, getString(R.string.cancel_scheduling));
        }

        chatAdapter.setEditMode(true);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        Log.e("compat", "SC @onCreateOptionsMenu");
        if (chatManager == null) {
            return super.onCreateOptionsMenu(menu);
        }

        MenuInflater menuInflater = getMenuInflater();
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

                boolean triggerFlag = RoomInfoCache.getInstance().isFlagged(chatManager.getTargetJid());
                footerView.setVisibility(triggerFlag ? View.VISIBLE : View.GONE);
            }

            findItem.setIcon(2131231172);

            if (!UserAccount.getInstance().isPrivateDeployment() && !isCallRestricted() && !chatManager.isGroup() && !AppContext.isChatOnlyMode() && !isSystemNotification) {
                MenuItem callItem = menu.findItem(R.id.menuCall);

                callItem.setVisible(true);

                callItem.getIcon().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
            updateInputBar(false);
        } else {

            menuInflater.inflate(R.menu.menu_screen_search, menu);

            slidingMenu.setSlidingEnabled(false);

            MenuItem searchItem = menu.findItem(R.id.action_search);
            if (searchItem != null) {
                searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
                searchView.setInputType(144);
                styleSearchView();
                MenuItemCompat.expandActionView(searchItem);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    public boolean onQueryTextChange(String query) {
                        if (TextUtils.isEmpty(query)) {
                            return false;
                        }
                        if (query.length() > 0) {
                            initialSearch = query;
                            getUiHandler(ScreenChat.this).removeCallbacks(getInitRunnable(ScreenChat.this));
                            getUiHandler(ScreenChat.this).postDelayed(getInitRunnable(ScreenChat.this), (long) getPendingIndex(ScreenChat.this));
                        }
                        return true;
                    }

                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }
                });

                MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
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
        ChatSession session = this.chatManager;
        if (!(session == null)) {
            AppLog.debug("ScreenChat onDestroy with " + session.getTargetJid());
        }
        CallObservable.getInstance().deleteObserver(this);
        this.chatService.deleteObserver(this);
        // historyManager is used without a null check. It must have been set before the screen is
        // destroyed.
        this.historyManager.deleteObserver(this);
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
        unregisterReceivers();
        currentPartnerId = null;
        this.geoCoder.destroy();
        ChatAdapter messageAdapter = this.chatAdapter;
        if (messageAdapter != null) {
            messageAdapter.releaseViews();
        }
        ParticipantGridAdapter gridAdapter = this.participantAdapter;
        if (gridAdapter != null) {
            gridAdapter.releaseHolders();
        }
        this.permissionCallback = null;
    }

    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
        if (reverseGeoCodeResult == null || reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
            AppLog.info("BAIDUMAPTRACK @onGetReverseGeoCodeResult FAIL " + (reverseGeoCodeResult == null ? "null" : reverseGeoCodeResult.error.name()));
            return;
        }
        LatLng location = reverseGeoCodeResult.getLocation();
        ChatUtils.buildLocationUri(location.latitude + "," + location.longitude, null, null);
        String trim = reverseGeoCodeResult.getAddress().replaceAll("\\s+", " ").trim();
        if (!TextUtils.isEmpty(trim)) {
            LocationPayload locationPayload = new LocationPayload();
            locationPayload.type = 5;
            locationPayload.latLng = location.latitude + "," + location.longitude;
            locationPayload.address = trim;
            sendMediaItem(locationPayload);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLog.info("SCREENCHAT @onNewIntent");
        // The new shared content is read from the new extras before processIntent runs, so it
        // replaces the content from creation.
        setIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            lastSmsEvent = null;
            fileUri = null;
            fileUris = null;
            lastKeyword = null;
            readSharedContent(extras);
        }
        processIntent();
    }

    private void readSharedContent(Bundle extras) {
        if (hasShareMessageExtra(extras)) {
            lastSmsEvent = (NgnHistorySMSEvent) extras.getSerializable("chat.sharemessage");
        } else {
            Object sharedExtra = extras.get("chat.sharemessage");
            if (sharedExtra instanceof Uri) {
                fileUri = (Uri) sharedExtra;
            } else if (sharedExtra instanceof ArrayList) {
                fileUris = extras.getParcelableArrayList("chat.sharemessage");
            } else {
                lastKeyword = extras.getString("chat.sharemessage");
            }
        }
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
            if (this.getId().equals(ScreenChat.class.getCanonicalName())) {
                AvCallSession findActiveSession = AvCallSession.findActiveSession();
                if (findActiveSession != null && !findActiveSession.isRemoteSharing()) {
                    findActiveSession.setCameraPaused(true);
                    findActiveSession.setConnecting(false);
                }
            }

            finish();

            BurnManager.getInstance().burnNow();

            return true;
        } else {

            if (menuItem.getItemId() == R.id.action_down) {
                navigateSearch(true);
            } else if (menuItem.getItemId() == R.id.action_up) {
                navigateSearch(false);
            } else if (menuItem.getItemId() == R.id.menuCall) {
                startMeetingOrCall();
            }
            return true;
        }
    }

    protected void onPause() {
        chatAdapter.clearObservers();

        hideSoftInput(inputField, true);
        historyManager.markAllSeen(chatManager.getTargetJid());
        saveChatState();
        chatManager.onClose();

        MediaPlayer player = chatAdapter.getPlayer();
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        String trim = inputField.getText().toString();
        if (!TextUtils.isEmpty(trim) && !getString(R.string.chat_locked_hint).equals(trim)) {
            this.historyManager.saveDraft(this.chatManager.getTargetJid(), trim);
        }

        unregisterMessageReceiver();
        unregisterUpdateReceiver();
        actionPanel.hide();
        historyManager.deleteObserver(this);
        super.onPause();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 9 || requestCode == 8 || requestCode == 10) {
            RuntimePermissionHandler.onRequestPermissionsResult(this, requestCode, this.pendingArgs, permissions, grantResults);
        }
    }

	private static String chatTitle;
	private static boolean isListUpToDate = true;

	private        NgnHistorySMSEvent dummyUnused;
	private        boolean                finishOnStop;
	private View containerView;
	private boolean                    ignoreIncoming;
	private boolean                    hasPendingAction;
    private CheckBox burnCheckBox;

	@Override
	protected void onResume() {
		super.onResume();
		registerReceivers();
		ImHistoryManager.currentChatJid  = chatManager.getTargetJid();

		AppLog.debug("ScreenChat: " + "@CONNECTION STATE >> onResume >> isNetworkAvailable = " + NetworkUtils.checkNetworkAvailable(context, false));
		int ntwVal = 0;
		if (NetworkUtils.checkNetworkAvailable(context, false)) {
			AppLog.debug("ScreenChat: " + "(connected,connecting) = " + IMService.getInstance().isConnected() + "," + IMService.getInstance().isConnecting());
			if (IMService.getInstance().isConnected())     ntwVal = 1;
			else if (IMService.getInstance().isConnecting()) ntwVal = 2;
			if(ntwVal==1) handleConnectionState("available");
			else if(ntwVal==2) handleConnectionState("state_connecting");
		} else handleConnectionState("state_connecting_no_network");

		int unseenCount = historyManager.getUnseenCount(chatManager.getTargetJid());
		historyManager.addObserver(this);
		historyManager.markAllSeen(chatManager.getTargetJid());

		// The list is built when this screen has none yet, and rebuilt when a static flag marks it
		// stale or unseen messages arrived while away; unseenCount is read before markAllSeen,
		// otherwise it would always be zero here.
		if (chatAdapter == null || !isListUpToDate || unseenCount > 0) {
			initMessageList();
			loadMessagesPage(0);
			isListUpToDate = true;
			loadInitialMessages();
		}
		if (!TextUtils.isEmpty(ImAttachmentHelper.getPendingPath())) {
			Intent intent = new Intent();
			onActivityResult(19, Activity.RESULT_OK, intent);
		}
		if (!chatManager.isGroup()) {
			AsyncTaskHelper.executeParallel(new ContactCheckTask(), new Void[0]);
		}

		if (contentProcessor == null)
			contentProcessor = new MessageContentProcessor();

		updateActionButton();
		updateActionButton();

		//Disable chat input if deactivate
		int code = chatManager.getCode();
		if (code == 301) {
			inputField.setEnabled(false);
			inputField.setHint("");
			chatManager.deactivate();
		} else if (code == 307) {
			inputField.setEnabled(false);
			inputField.setHint("");
			chatManager.deactivate();
		}

		String draftText = historyManager.takeDraftContent(chatManager.getTargetJid());
		if (!TextUtils.isEmpty(draftText))
			inputField.setText(draftText);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (finishOnStop)
			finish();
	}

	@Override
	public void update(Observable observable, Object data) {
        ChatSession.writeBurnLog("SCREEN_CHAT update() from: " + observable.getClass().getName());

		if (data instanceof Bundle){
            ChatSession.writeBurnLog("SCREEN_CHAT update() Bundle = " + StringUtil.bundleToString((Bundle) data));
        }

        if (observable instanceof CallObservable) {
            Bundle bundle = (Bundle) data;
            if (bundle == null) return;
            String state = bundle.getString("STATE");
            String chatID = bundle.getString("CONFERENCE_ID");
            String targetUserID;
            if (!chatManager.isGroup()) {
                targetUserID = StringParts.getPartBeforeAt(chatManager.getTargetJid());
            } else {
                targetUserID = StringParts.getPartBeforeAt(chatManager.getTargetJid());
            }

            if ("CONFERENCE_TERMINATED".equals(state) && chatID.equalsIgnoreCase(targetUserID)) {
                finish();
            }
            else if ("PERMISSION_CHAT".equals(state) || "WAITING_ROOM_STATE_CHANGED".equals(state) ) {
                refreshParticipants();
            }
            else if ("ROLE_CHANGED".equals(state)) {
                String newRole = bundle.getString("NEW_ROLE");
                for (final MCUMeetingParticipant mcuMeetingParticipant : participantList.getData()) {
                    if (mcuMeetingParticipant.getContact().getUserId().equals(UserAccount.getInstance().getContact().getUserId())) {
                        if ("normal".equals(newRole)) {
                            mcuMeetingParticipant.setCoChairman(false);
                            mcuMeetingParticipant.setCurrentChairman(false);
                        } else if ("co_chairman".equals(newRole)) {
                            mcuMeetingParticipant.setCoChairman(true);
                            mcuMeetingParticipant.setCurrentChairman(false);
                        } else if ("chairman".equals(newRole)) {
                            mcuMeetingParticipant.setCoChairman(false);
                            mcuMeetingParticipant.setCurrentChairman(true);
                        }
                        break;
                    }
                }
                refreshParticipants();
            }
            else if ("ROOM_MANAGER_CHANGED".equals(state)) {
                if (participantList == null) {
                    return;
                }
                String roomManager = bundle.getString("KEY_ROOM_MANAGER");
                if (TextUtils.isEmpty(roomManager)) {
                    finish();
                } else {
                    for (MCUMeetingParticipant mcuMeetingParticipant : participantList.getData()) {
                        mcuMeetingParticipant.setCoChairman(false);
                    }
                    String[] roomManagerList = roomManager.split(",");
                    for (String item : roomManagerList) {
                        if (!TextUtils.isEmpty(item)) {
                            for (MCUMeetingParticipant mcuMeetingParticipant : participantList.getData()) {
                                if (mcuMeetingParticipant.getContact().getUserId().equals(item)) {
                                    mcuMeetingParticipant.setCoChairman(true);
                                }
                            }
                        }
                    }
                    refreshParticipants();
                }
            } else if ("PARTICIPANT_STATE_CHANGED".equals(state)) {
                if (participantList != null) {
                    MCUMeetingParticipant updatingParticipant = (MCUMeetingParticipant) bundle.getSerializable("KEY_VALUE");
                    participantList.removeParticipantByNorlevanId(updatingParticipant.getContact().getUserId());
                    participantList.addParticipant(updatingParticipant);
                    ChatSession.writeBurnLog("BURN user id = " + updatingParticipant.getContact().getUserId()
                            + ", status = " + updatingParticipant.getStatus()
                            + ", current private = " + (contact == null ? "NULL" : contact.getUserId())
                            + ", group chat ? " + (groupChat != null ? groupChat.getId() : "NUlL"));
                    if ((updatingParticipant.getStatus() != 0 &&  contact != null) &&  updatingParticipant.getContact().getUserId().equals(contact.getUserId())) {
                        contact = null;
                        groupChat.setReceiverId("");
                        getEngine().getGroupChatService().updateGroupChat(groupChat);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ScreenChat.setGroupChat(ScreenChat.this, ScreenChat.getCurrentChat(ScreenChat.this));
                            }
                        });
                    }
                    else if (updatingParticipant.isInChairmanGroup()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ScreenChat.setGroupChat(ScreenChat.this, ScreenChat.getCurrentChat(ScreenChat.this));
                            }
                        });
                    }
                }
            } else if ("EVENT_FORCE_CLOSE_CHAT_SCREEN".equals(state)) {
                this.finishOnStop = true;
            }
        } else if (observable instanceof ChatSettings) {
            Bundle bundle = (Bundle) data;
            String jid = bundle.getString("jid");
            ChatSession.writeBurnLog("BURN jid = " + jid);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChatSession.writeBurnLog("BURN jid now on UI = " + chatService.isBurn(jid));
                    ScreenChat.getBurnBox(ScreenChat.this).setChecked(chatService.isBurn(jid));
                }
            });
            handleChangeNotice(bundle);
        } else if (data != null) {
            if (data instanceof Integer) {
                if (((Integer) data) > 0)
                    showPttInvite(true);
                else showPttInvite(false);
                return;
            }
            Bundle changeEvt = (Bundle) data;

            ChatSession.writeBurnLog("SCREEN_CHAT check key: add=" + changeEvt.containsKey("add") + ", update=" + changeEvt.containsKey("update") + ", delete=" + changeEvt.containsKey("delete"));

            if (changeEvt.containsKey("add")) {
                final NgnHistorySMSEvent historyEvent =
                        (NgnHistorySMSEvent) changeEvt.getSerializable("add");

                ChatSession.writeBurnLog("SCREEN_CHAT receeived: " + historyEvent.getMessageInDetails() + " Status = " + historyEvent.getStatus().name());
                if (!ignoreIncoming && (NgnHistoryEvent.StatusType.Draft != historyEvent.getStatus())) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            if (historyEvent.getRemoteParty().equalsIgnoreCase(ScreenChat.getChatSession(ScreenChat.this).getTargetJid())) {
                                    if (historyEvent.getImType() == 9 || historyEvent.getImType() == 7) {
                                        addMessageToList(historyEvent);
                                    } else {
                                        addMessageToList(historyEvent);
                                        if (!isFinishing() && !ScreenChat.isInGroupMode(ScreenChat.this))
                                            ImHistoryManager.getInstance().markAllSeen(historyEvent.getRemoteParty());
                                    }
                            }
                            if (!isAtBottom && historyEvent.getRemoteParty().equals(ScreenChat.getCurrentPartnerId())) {
                                ScreenChat.getNewMessageView(ScreenChat.this).setVisibility(View.VISIBLE);
                                ((View) ScreenChat.getNewMessageView(ScreenChat.this).getParent()).setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            } else if (changeEvt.containsKey("update")) {
                final NgnHistorySMSEvent updated =
                        (NgnHistorySMSEvent) changeEvt.getSerializable("update");
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (updated.getRemoteParty().equalsIgnoreCase(ScreenChat.getChatSession(ScreenChat.this).getTargetJid())) {
                            refreshMessage(updated);
                        }
                    }
                });
            } else if (changeEvt.containsKey("delete")) {
                final NgnHistorySMSEvent deleted =
                        (NgnHistorySMSEvent) changeEvt.getSerializable("delete");

                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (ScreenChat.getChatAdapter(ScreenChat.this) != null) {
                            ScreenChat.getChatAdapter(ScreenChat.this).removeEvent(deleted);
                        }
                    }
                });
            }
        }
    }

	public void handleForwardOrSearch(String action, List items, NgnHistorySMSEvent messageToForward) {
		historyManager.deleteObserver(this);
		if (TextUtils.isEmpty(action)) {
			forwardMessage(items, messageToForward);
		} else {
			searchInChat(action, messageToForward);
		}
	}

	void showShareDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(2131231336);
		builder.setTitle(getString(R.string.share_via));
		final List<Pair<String, String>> items = new ArrayList<Pair<String, String>>();
		items.add(new Pair<String, String>("email", getString(R.string.string_send_email)));

		// Sharing by SMS is not offered for image, video and file messages
		if (editingEvent.getImType() != 4 &&  editingEvent.getImType() != 2 &&  editingEvent.getImType() != 5)
			items.add(new Pair<String, String>("sms", getString(R.string.string_sms)));
		LayoutInflater inflater = this.getLayoutInflater();
		final ListAdapter adapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				if (convertView == null)
					view = inflater.inflate(R.layout.view_action_item, null);
				else view = convertView;
				Pair<String, String> item = items.get(position);
				ImageView icon = (ImageView) view.findViewById(R.id.iv);
				if (item.first.toString().equals("email"))
					icon.setImageResource(2131231115);
				else if (item.first.toString().equals("sms"))
					icon.setImageResource(R.drawable.sms);
				TextView title = (TextView) view.findViewById(R.id.tv);
				title.setText(item.second.toString());
				return view;
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public int getCount() {
				return items.size();
			}
		};
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(
					DialogInterface dialog,
					int which) {
				String action = ((Pair<String, String>) adapter.getItem(which)).first.toString();
				if (action.equals("sms")) {
					Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
					smsIntent.putExtra("sms_body", editingEvent.getContent());
					try {
						startActivity(smsIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (action.equals("email")) {
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
					emailIntent.putExtra(Intent.EXTRA_TEXT, editingEvent.getContent());

					if (!NgnStringUtils.isEmptyString(editingEvent.getLocalPath())) {
						File imageFile = new File(editingEvent.getLocalPath());
						if (imageFile.exists() && imageFile.canRead()) {
							emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
						}
					}
					emailIntent.setData(Uri.parse("mailto:"));
					Intent chooser = null;
					emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					try {
						chooser = Intent.createChooser(emailIntent, getString(R.string.string_choose_email_client));
						startActivity(chooser);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		builder.show();

	}

	public void scheduleAutoErase() {
		if (ChatEngine.isBurnModeEnabled()) {
			AutoEraseTask task = new AutoEraseTask(chatAdapter.getEvents());
			DelayedRunner.getInstance().runAfterDelay(task);
			chatAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

    private class GeocodeTask extends AsyncTask {
        String lat, lng;

        public GeocodeTask(String lat, String lng) {
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return resolveAddress((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleAddress((String) result);
        }

        protected String resolveAddress(String... params) {
            String address = reverseGeocode(lat, lng);
            if (!TextUtils.isEmpty(address)) {
                return address;
            }
            return "";
        }

        protected void handleAddress(String address) {
            if (!TextUtils.isEmpty(address)) {
                LocationPayload item = new LocationPayload();
                item.type = 5;
                item.latLng = lat + "," + lng;
                sendMediaItem(item);
            }
        }

        private String reverseGeocode(String lat, String lng) {
            String addressLocation = "";
            try {
                Geocoder gcd = new Geocoder(ScreenChat.getChatContext(ScreenChat.this), Locale.getDefault());
                List<Address> addresses = gcd.getFromLocation(Double.parseDouble(lat), Double.parseDouble(lng), 1);
                if (addresses.size() > 0) {
                    Address address = addresses.get(0);
                    String country = address.getCountryName();
                    String fullAddress = address.getAddressLine(0);
                    for (int i = 1; i < address.getMaxAddressLineIndex(); i++) {
                        fullAddress += ", " + address.getAddressLine(i);
                    }
                    addressLocation = TextUtils.isEmpty(country) ? fullAddress : fullAddress + ", " + country;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return addressLocation;
        }
    }

    private class ContactCheckTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return checkContactAvailable((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleContactCheck((Boolean) result);
		}

		protected Boolean checkContactAvailable(final Void... params) {
			String contactID = StringParts.getPartBeforeAt(ScreenChat.getChatSession(ScreenChat.this).getTargetJid());
			if (ScreenChat.getContactDirectory(ScreenChat.this).findContact(contactID).getDisplayName().equals(contactID))
				return MeetingApi.checkUserExists(contactID);
			else return Boolean.TRUE;
		}

        protected void handleContactCheck(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                openDialog(R.string.string_alert, R.string.alert_contact_not_available, R.string.string_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, R.string.string_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        }
    }

    // Accessors that the inner classes and the helper classes of this screen call.
    static ImAttachmentHelper getAttachmentHelper(ScreenChat chat) {
        return chat.attachmentHelper;
    }

    static ChatActionMenu getChatActionMenu(ScreenChat chat) {
        return chat.actionPanel;
    }

    static TextView getConnectionStatusView(ScreenChat chat) {
        return chat.statusView;
    }

    static NgnGroupChat getCurrentChat(ScreenChat chat) {
        return chat.groupChat;
    }

    static EndlessScrollListener getEndlessScrollListener(ScreenChat chat) {
        return chat.scrollListener;
    }

    static TextView getNoticeText(ScreenChat chat) {
        return chat.noticeText;
    }

    static ParticipantGridAdapter getParticipantAdapter(ScreenChat chat) {
        return chat.participantAdapter;
    }

    static View.OnTouchListener getMicPermissionTouchListener(ScreenChat chat) {
        return chat.micPermissionTouchListener;
    }

    static TextView getMemberNumberView(ScreenChat chat) {
        return chat.memberNumberView;
    }

    static boolean isInGroupMode(ScreenChat chat) {
        return chat.isGroupChat;
    }

    static CheckBox getBlockBox(ScreenChat chat) {
        return chat.blockBox;
    }

    static Context getChatContext(ScreenChat chat) {
        return chat.context;
    }

    static ChatSession getChatSession(ScreenChat chat) {
        return chat.chatManager;
    }

    static void setChatSession(ScreenChat chat, ChatSession value) {
        chat.chatManager = value;
    }

    static MultiAutoCompleteTextView getInputText(ScreenChat chat) {
        return chat.inputField;
    }

    static CheckBox getMuteBox(ScreenChat chat) {
        return chat.muteNotificationBox;
    }

    static View getNoticeContainer(ScreenChat chat) {
        return chat.noticeContainer;
    }

    static MeetingSettingsBinding getSettingsBinding(ScreenChat chat) {
        return chat.meetingSettingsBinding;
    }

    static EditText getTitleEditText(ScreenChat chat) {
        return chat.titleEditText;
    }

    static TextView getLeaveView(ScreenChat chat) {
        return chat.leaveView;
    }

    static CheckBox getTranslateBox(ScreenChat chat) {
        return chat.autoTranslationBox;
    }

    static boolean isLoadingHistory(ScreenChat chat) {
        return chat.isLoadingHistory;
    }

    static void setGroupChat(ScreenChat chat, NgnGroupChat value) {
        chat.groupChat = value;
    }

    static int getFirstVisibleIndex(ScreenChat chat) {
        return chat.getFirstVisibleIndex();
    }

    static int getLastVisibleIndex(ScreenChat chat) {
        return chat.getLastVisibleIndex();
    }

    static void requestLocation(ScreenChat chat) {
        chat.requestLocation();
    }

    void refreshParticipants() {
        refreshParticipants(this);
    }

    public static String getCurrentChatJid() {
        return currentPartnerId;
    }

    public static String getCurrentRemoteId() {
        return currentPartnerId;
    }

    // --- Members the screen's parts call that no part declared ---

    /** Opens the chat with a user or room, as ScreenChat.openChat does. */
    public static void open(Activity activity, String jid) {
        openChat(activity, jid);
    }

    public static void startChat(Activity activity, String jid) {
        openChat(activity, jid);
    }

    static void forwardToChat(ScreenChat chat, String jid, NgnHistorySMSEvent event) {
        openChatWithShare(chat, jid, event);
    }

    /** Several receivers: a new group chat with them gets the message. */
    static void forwardToChat(ScreenChat chat, List users, NgnHistorySMSEvent event) {
        openChatWithShare(chat, new ArrayList(users), event);
    }

    /** The forward screen returns one chat id, or else the contacts picked. */
    private void forwardToChats(String chatId, List<String> users, NgnHistorySMSEvent event) {
        if (TextUtils.isEmpty(chatId)) {
            forwardMessage(users, event);
        } else {
            forwardToChat(this, chatId, event);
            finish();
        }
    }

    private void searchInChat(String keyword, NgnHistorySMSEvent event) {
        searchMessages(this, keyword);
    }

    static View getAttachPanel(ScreenChat chat) {
        return chat.findViewById(R.id.viewHold2Talk);
    }

    static View getNoticePanel(ScreenChat chat) {
        return chat.findViewById(R.id.top_panel);
    }

    static ConnectionCallback getHistoryCallback(ScreenChat chat) {
        return chat.chatRoomMonitor;
    }

    static boolean isHistoryEnabled(ScreenChat chat) {
        return IMService.getInstance().hasMoreHistory();
    }

    static void setConnectionActive(ScreenChat chat, boolean loading) {
        chat.isLoadingHistory = loading;
    }

    static boolean isMenuOpen(ScreenChat chat) {
        return chat.slidingMenu != null && chat.slidingMenu.isMenuShowing();
    }

    static void setMicPermissionGranted(ScreenChat chat, boolean granted) {
        chat.hasRecordPermission = granted;
    }

    /** Storage was granted: the share the screen was opened with goes on. */
    static void resumeStorageAction(ScreenChat chat) {
        chat.processPendingShare();
    }

    /** Only a 1:1 chat's first grid item (the partner) is not the edit entry of the room. */
    static boolean isChatEditable(ScreenChat chat) {
        return chat.chatManager.isGroup();
    }

    /** The partner of a 1:1 chat: the grid's first item starts a group with more people. */
    static void handleFirstItemClick(ScreenChat chat) {
        chat.startActivityForResult(ScreenContactPicker.createIntent(chat, true), 1111);
    }

    private boolean hasActiveGroup() {
        return groupChat != null && chatManager != null && chatManager.isGroup();
    }

    private boolean isPrivateMode() {
        return chatManager != null && !chatManager.isGroup();
    }

    private boolean isCallRestricted() {
        return UserAccount.getInstance().isMediaRestricted();
    }

    private boolean isSendMode() {
        return inputField != null && !TextUtils.isEmpty(inputField.getText());
    }

    private void attachSipSession(AvCallSession session) {
        sipSession = session;
    }

    private void applyMenuState() {
        setupListeners();
        invalidateOptionsMenu();
    }

    /** The first page is shown from its newest message. */
    private void loadInitialMessages() {
        messageList.setSelection(chatAdapter.getCount() - 1);
    }

    private void applyZoomRatio() {
        messageList.setSelection(chatAdapter.getCount() - 1);
    }

    private void setListPosition(int position) {
        messageList.setSelection(position);
    }

    /** Picks any file to send (pick source 20). */
    private void openFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 20);
    }

    /** The shared content the screen was opened with is sent to this chat. */
    private void processIntent() {
        if (chatManager != null) {
            handleSharedContent(chatManager.getTargetJid());
        }
    }

    /** The system notifications are no XMPP chat: nothing to start, only the stored messages. */
    private boolean shouldDeferStart() {
        return isSystemNotification;
    }

    private void startDeferred(String jid) {
        bindData(jid);
        loadMessagesPage(0);
    }

    private void saveChatState() {
        if (chatManager != null && inputField != null && !TextUtils.isEmpty(inputField.getText())) {
            historyManager.saveDraft(chatManager.getTargetJid(), inputField.getText().toString());
        }
    }

    private void showMessageInfo() {
        openDialog(R.string.notice, editingEvent.getMessageInDetails(), R.string.string_yes_dialog, null,
                R.string.string_no_dialog, null);
    }

    /** A message stored for this chat shows in the list, unless its row is there (a room sends one's own back). */
    private void onMessageBroadcast(Intent intent) {
        NgnHistorySMSEvent event = (NgnHistorySMSEvent) intent.getSerializableExtra("Message");
        if (event != null && chatManager != null
                && ChatUtils.formatAddress(event.getRemoteParty()).equalsIgnoreCase(chatManager.getTargetJid())
                && chatAdapter.getEvents().stream().noneMatch(row -> event.getUniqueId().equals(((NgnHistorySMSEvent) row).getUniqueId()))) {
            addMessageToList(event);
        }
    }

    /** A file handed to the screen by broadcast ("path", pick source "type") is sent. */
    private void onFileSendIntent(Intent intent) {
        String path = intent.getStringExtra("path");
        if (!TextUtils.isEmpty(path)) {
            handleMediaPick(intent.getIntExtra("type", 20), path);
        }
    }

    private void handleSendIntent(Intent intent) {
        lastKeyword = intent.getStringExtra(Intent.EXTRA_TEXT);
        fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        callActive = false;
        processPendingShare();
    }

    private void handlePickIntent(Intent intent) {
        handleMediaPick(20, attachmentHelper.resolveResultPath(20, intent));
    }

    private void handleCameraIntent(Intent intent) {
        onActivityResult(11, RESULT_OK, intent);
    }
}
