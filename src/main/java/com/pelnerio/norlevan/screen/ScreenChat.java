package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.MutableLiveData;
import account.AccountManager;
import app.chat.EndlessScrollListener;
import app.chat.EventDirection;
import chatui.ChatActionListener;
import chatui.ChatEvents;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.pelnerio.norlevan.customview.ChatActionMenu;
import com.pelnerio.norlevan.customview.ExpandableGridView;
import com.pelnerio.norlevan.customview.circleimageview.CircularImageView;
import com.pelnerio.norlevan.customview.slidingmenu.SlidingMenu;
import com.pelnerio.norlevan.im.BurnManager;
import com.pelnerio.norlevan.im.ChatAdapter;
import com.pelnerio.norlevan.im.ChatEngine;
import com.pelnerio.norlevan.im.ChatSession;
import com.pelnerio.norlevan.im.ConnectionCallback;
import com.pelnerio.norlevan.im.ImAttachmentHelper;
import com.pelnerio.norlevan.im.ImHistoryManager;
import com.pelnerio.norlevan.im.MessageContentProcessor;
import com.pelnerio.norlevan.maps.LocationService;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.model.FileInfo;
import com.pelnerio.norlevan.runtimepermission.RuntimePermissionHandler;
import com.pelnerio.norlevan.screen.ui.ParticipantAdapter2;
import com.pelnerio.norlevan.service.ChatSettings;
import app.binding.MeetingSettingsBinding;
import app.binding.ScreenChatBinding;
import helpers.DialogUtils;
import helpers.FileDirs;
import messages.MessageUtils;
import permissions.PermissionUtils;
import services.ContactService;
import utils.AppDefaults;
import utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jxmpp.jid.EntityFullJid;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.sip.AvCallSession;

/**
 * One chat conversation screen. It acts as the listener for chat events, chat actions, observed
 * updates, geocoder results and checkbox changes, so all of these callbacks arrive on this same
 * instance.
 */
public class ScreenChat extends BaseScreen implements ChatEvents.ChatEventListener, ChatActionListener, Observer,
        OnGetGeoCoderResultListener, CompoundButton.OnCheckedChangeListener {
    private static String currentPartnerId;
    private static boolean isFirstLoad = true;
    private static NgnHistorySMSEvent pendingEvent;
    // Receives the touch events of the record button while it is held
    public static MutableLiveData chatLiveData = new MutableLiveData<>();
    public static int chatRequestCode = 6789;
    private NgnHistorySMSEvent lastSmsEvent;
    private ImAttachmentHelper chatStore;
    private BroadcastReceiver messageReceiver;
    private Context chatContext;
    private BroadcastReceiver fileSendReceiver;
    private MCUMeetingParticipantList participantList;
    private BroadcastReceiver finishReceiver;
    private AvCallSession sipSession;
    private GeoCoder geoCoder;
    private Drawable defaultBackground;
    private ScreenChatBinding binding;
    private MeetingSettingsBinding meetingSettingsBinding;
    private BottomSheetBehavior bottomSheet;
    ActionBar actionBar;
    private ListView messageList;
    private MultiAutoCompleteTextView inputField;
    private ImageView attachButton;
    private EndlessScrollListener scrollListener;
    private ImageView micButton;
    private View chatRootView;
    private TextView titleView;
    private int screenWidth;
    private TextView headerView;
    private TextView countText;
    private View bottomBar;
    private View footerView;
    private View toolbarView;
    private ChatActionMenu actionPanel;
    Drawable checkIcon;
    KeyListener digitsKeyListener;
    private ScrollView scrollView;
    BroadcastReceiver localReceiver;
    private SlidingMenu slidingMenu;
    private CircularImageView avatarView;
    MenuItem searchMenuItem;
    private ImageView callButton;
    MenuItem editMenuItem;
    private ImageView emojiButton;
    SearchView searchView;
    MessageContentProcessor contentProcessor;
    private TextView durationView;
    private TextView sizeView;
    private TextView timeView;
    private TextView titleText;
    private TextView mediaInfoView;
    private TextView contactNameView;
    private TextView statusView;
    private View privateChatBar;
    private EditText messageEditText;
    private CheckBox forwardBox;
    private CheckBox burnBox;
    private ChatAdapter chatAdapter;
    private CheckBox privateBox;
    private ChatSession chatSession;
    private CheckBox receiptBox;
    private Bundle pendingArgs;
    private ParticipantAdapter2 chatView;
    private boolean isGroupChat;
    private ExpandableGridView gridView;
    private TextView typingView;
    private boolean historyLoaded;
    public ChatSettings chatSettings;
    private TextView memberCountView;
    private Uri fileUri;
    ArrayList highlightedPositions;
    private NgnContact contact;
    private ArrayList fileUris;
    private NgnGroupChat groupChat;
    private final int requestCodeCamera;
    private final int requestCodeGallery;
    private final int requestCodeFile;
    private final int requestCodeContact;
    private final int requestCodeVoice;
    private String lastKeyword;
    boolean isAtBottom;
    long lastTouchTime;
    String draftText;
    int searchIndex;
    int matchCount;
    private int currentIndex;
    private LocationService.SourceService locationSource;
    int highlightIndex;
    private boolean isLoadingHistory;
    private boolean isHistoryComplete;
    private ConnectionCallback chatRoomMonitor;
    int galleryRequestCode;
    int cameraRequestCode;
    boolean isKeyboardVisible;
    private SubjectUpdatedListener subjectListener;
    private boolean isSearchMode;
    String initialSearch;
    private boolean isEditMode;
    private View.OnTouchListener micTouchListener;
    private View.OnClickListener actionClickListener;
    private View.OnClickListener attachClickListener;
    private View.OnTouchListener touchListenerB;
    boolean canPlayAudio;
    private int unreadPosition;
    private boolean isAutoScroll;
    private boolean isEditing;
    public NgnHistorySMSEvent editingEvent;
    private boolean isTyping;
    private String pendingCaption;
    boolean isChatActive;
    private Handler uiHandler;
    private int pendingIndex;
    private Runnable initRunnable;
    private EventDirection.Callback eventHandler;
    private RuntimePermissionHandler.PermissionCallback mPermissionCallback;
    private boolean isAdmin;
    private boolean isLocating;
    private int chatPermissionValue;
    private ContactService contactService;
    private ImHistoryManager draftStore;
    private boolean isActive;

    /**
     * Sets every default and builds every listener up front. Each anonymous listener captures this
     * screen, so all of them are ready before any lifecycle callback can fire.
     */
    public ScreenChat() {
        // These request codes are fixed values. The voice code 1116 is also used as a literal when
        // the voice screen is launched from the record button, so the two must stay equal.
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
        // Watches the chat room connection and mirrors its state onto the screen.
        chatRoomMonitor = new ConnectionCallback() {
            @Override
            public void onConnected() {
                setConnectionActive(ScreenChat.this, true);
            }

            @Override
            public void onDisconnected() {
                // On disconnect it fetches the next page of stored messages, using the adapter's
                // current count as the offset. The list is only appended to when that page is
                // non-empty.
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
        // Shows a new room subject as the action bar title.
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
        // Only ACTION_DOWN asks for the microphone permission, with request code 10. The listener
        // returns true so the whole gesture is consumed.
        micTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motion) {
                if (motion.getAction() == MotionEvent.ACTION_DOWN) {
                    ScreenChat chat = ScreenChat.this;
                    RuntimePermissionHandler.requestPermission(10, chat, getPermissionHandler(chat), PermissionUtils.AUDIO_STORAGE_PERMISSIONS);
                }
                return true;
            }
        };
        // Sends the current input text. Clicks are ignored while the chat service is inactive.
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
        // Switches between the attachment panel and the text input. The button icon shows what
        // tapping it again will bring back: the keyboard icon while the panel is open, the camera
        // icon while typing.
        attachClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing while the chat service is inactive, so the panel cannot be opened
                // for a chat that cannot send.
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
        // Record button listener. While isTouching is set, every touch event is forwarded to
        // chatLiveData. A long hold also opens the voice chat screen after holdDelayMs.
        touchListenerB = new View.OnTouchListener() {
            private final long holdDelayMs = 500L;
            private Timer holdTimer = new Timer();
            private boolean isTouching = true;

            @Override
            public boolean onTouch(View view, MotionEvent motion) {
                // Forwarding happens before ACTION_UP clears the flag. This way observers still
                // receive the release event, and only the events after it are dropped.
                if (isTouching) {
                    chatLiveData.postValue(motion);
                }
                if (motion.getAction() == MotionEvent.ACTION_UP) {
                    isTouching = false;
                }
                // While the service is inactive the event is not consumed (false), and no hold
                // timer is started.
                if (!getChatService(ScreenChat.this).isActive()) {
                    return false;
                }
                // A new press re-enables forwarding for the next gesture.
                if (motion.getAction() == MotionEvent.ACTION_DOWN) {
                    isTouching = true;
                    // Opens the voice chat screen once the button has been held
                    holdTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ScreenChat.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Audio that is playing is stopped before the voice screen
                                    // takes over.
                                    getChatAdapter(ScreenChat.this).stopPlayback();
                                    Intent intent = new Intent(ScreenChat.this, ScreenVoiceChat.class);
                                    intent.putExtra("KEY_REQUEST_CODE", 1116);
                                    ScreenChat.this.activityResultLauncher.launch(intent);
                                }
                            });
                        }
                    }, holdDelayMs);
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
        // pendingIndex starts at 600.
        pendingIndex = 600;
        // Runs the initial search with initialSearch. If there are matches, it jumps to the first
        // one.
        initRunnable = new Runnable() {
            @Override
            public void run() {
                ScreenChat chat = ScreenChat.this;
                performSearch(chat, chat.initialSearch);
                if (ScreenChat.this.highlightedPositions.size() > 0) {
                    ScreenChat chat1 = ScreenChat.this;
                    chat1.highlightIndex = 0;
                    // The scroll is posted to the list so it runs after layout. Only then are the
                    // first and last visible positions meaningful.
                    getMessageList(chat1).post(new Runnable() {
                        @Override
                        public void run() {
                            ScreenChat chat = ScreenChat.this;
                            scrollAndHighlight(chat, (Integer) chat.highlightedPositions.get(chat.highlightIndex),
                                    getFirstVisibleIndex(ScreenChat.this), getLastVisibleIndex(ScreenChat.this));
                        }
                    });
                }
            }
        };
        eventHandler = new EventDirection.Callback() {
            @Override
            public void onLocationClick(NgnHistorySMSEvent event) {
                onMessageOpened(event);
                String[] coordinates = event.getInfo().split(",");
                if (coordinates != null && coordinates.length == 2) {
                    getAttachmentHelper(ScreenChat.this).showLocation(coordinates[0], coordinates[1]);
                    return;
                }
                AppUtils.showToast(com.pelnerio.facepro.R.string.string_server_error, Toast.LENGTH_SHORT);
            }

            @Override
            public void onMessageOpened(NgnHistorySMSEvent event) {
                event.setOpened(true);
                if (MessageUtils.isChatMessage(event) && event.getImType() != 6 && event.hasOpened()
                        && event.getStatus() == NgnHistoryEvent.StatusType.Incoming) {
                    // The seen receipt is sent only once; events already seen are skipped.
                    if (!event.isSeen()) {
                        ChatEngine.getInstance().markSeen(getChatService(ScreenChat.this).getTargetJid(), event);
                    }
                    if (event.needBurning()) {
                        BurnManager.getInstance().scheduleBurn(event);
                    }
                }
            }

            @Override
            public void onScrollRequested(NgnHistorySMSEvent event) {
                // Moves the selection forward by the adapter's full count from the first visible
                // row.
                getMessageList(ScreenChat.this)
                        .setSelection(getMessageList(ScreenChat.this).getFirstVisiblePosition()
                        + getChatAdapter(ScreenChat.this).getCount());
            }

            // Opens an image in the photo viewer with a shared-element transition.
            @Override
            public void onImageClick(NgnHistorySMSEvent event, View view) {
                String localPath = event.getLocalPath();
                // The local file is used only when storage is readable and a local path exists.
                // Otherwise the remote URL is shown, and then the message is not marked opened.
                if (getChatAdapter(ScreenChat.this).canReadStorage() && !TextUtils.isEmpty(localPath)) {
                    onMessageOpened(event);
                    // If the local file has been deleted, the user is told and the viewer falls
                    // back to the remote URL.
                    if (!new File(localPath).exists()) {
                        AppUtils.showToastText(ScreenChat.this.getBaseContext(),
                                getChatContext(ScreenChat.this)
                                .getString(com.pelnerio.facepro.R.string.string_notice_file_not_exists), Toast.LENGTH_SHORT);
                        localPath = event.getRemoteUrl();
                    }
                } else {
                    localPath = event.getRemoteUrl();
                }
                // The sender name is the current account name for outgoing messages and the
                // contact's display name for incoming ones.
                String senderName = EventDirection.isOutgoing(event) ? AccountManager.getInstance().getCurrentUser().getName()
                        : ScreenChat.this.getEngine().getContactService().getContactByJid(event.getSender()).getDisplayName();
                Intent intent = new Intent(getChatContext(ScreenChat.this), ScreenPhotoViewer.class);
                intent.putExtra("photo_uri", localPath);
                intent.putExtra("img_w", event.getImageWidth());
                intent.putExtra("img_h", event.getImageHeight());
                intent.putExtra("sender", senderName);
                intent.putExtra("uniqueid", event.getUniqueId());
                intent.putExtra("income", !EventDirection.isOutgoing(event));
                // The conversation's pictures are passed along so the viewer can page through
                // them.
                intent.putStringArrayListExtra("conversation_pictures", getChatAdapter(ScreenChat.this).getConversationPictures());
                String transitionName = ViewCompat.getTransitionName(view);
                ActivityOptionsCompat compat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) getChatContext(ScreenChat.this),
                        view, transitionName);
                ScreenChat.this.startActivity(intent, compat.toBundle());
            }

            @Override
            public void onAudioClick(NgnHistorySMSEvent event) {
                // Playback is refused while a call is active. Without a local path nothing happens
                // at all, not even marking the message opened.
                if (isInCall(ScreenChat.this)) {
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

            // Asks before importing a shared contact card.
            @Override
            public void onContactClick(NgnHistorySMSEvent event) {
                ScreenChat.this.openDialog(com.pelnerio.facepro.R.string.notice,
                        "Do you want to import this contact ?", com.pelnerio.facepro.R.string.string_yes_dialog,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File file = new File(event.getLocalPath());
                        // The import runs only for a file that exists and is non-empty.
                        if (file.exists() && file.length() > 0L) {
                            getAttachmentHelper(ScreenChat.this).importContact(file);
                        }
                    }
                }, com.pelnerio.facepro.R.string.string_no_dialog, null);
            }

            @Override
            public void onFileClick(NgnHistorySMSEvent event) {
                onMessageOpened(event);
                // With no local path, the file is looked for in the download directory under its
                // file name.
                File file = new File(event.getLocalPath() != null ? event.getLocalPath()
                        : FileDirs.getDownloadDir().getAbsolutePath() + "/" + event.getFileName());
                try {
                    ComponentActivity activity = ScreenChat.this;
                    // The open result comes back under request code 10.
                    activity.startActivityForResult(AppUtils.getOpenFileIntent(activity, file), 10);
                } catch (ActivityNotFoundException e) {
                    // No app can open the file: PDFs fall back to the built-in viewer
                    if (AppUtils.isPdfMime(event.getFileMime())) {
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

            // Resets the pending action to -1, so a later storage grant does not replay an earlier
            // attachment action. Only the storage code 9 leads to an actual request.
            @Override
            public void onPermissionRequired(int requestCode) {
                if (getPendingArgs(ScreenChat.this) == null) {
                    setPendingArgs(ScreenChat.this, new Bundle());
                }
                getPendingArgs(ScreenChat.this).putInt("action", -1);
                if (requestCode == 9) {
                    ScreenChat chat = ScreenChat.this;
                    RuntimePermissionHandler.requestPermissionWithBundle(requestCode, chat, getPendingArgs(chat),
                            getPermissionHandler(ScreenChat.this), PermissionUtils.STORAGE_PERMISSIONS);
                }
            }
        };
        // Request codes: 8 location, 9 storage, 10 microphone
        mPermissionCallback = new RuntimePermissionHandler.PermissionCallback() {
            @Override
            public void onDenied(RuntimePermissionHandler.PermissionRequest request, Activity activity, int requestCode,
                    String[] permissions, int[] grantResults, RuntimePermissionHandler.DENIED_REASON reason, Bundle bundle) {
                if (requestCode != 9 && requestCode != 10) {
                    if (requestCode == 8) {
                        AppUtils.showToastRes(getChatContext(ScreenChat.this),
                                com.pelnerio.facepro.R.string.notify_location_service_disabled, Toast.LENGTH_SHORT);
                    }
                } else {
                    ScreenChat.this.onPermissionDenied(permissions);
                }
            }

            @Override
            public void onShowRationale(RuntimePermissionHandler.PermissionRequest request, Activity activity, int requestCode,
                    String[] permissions, Bundle bundle) {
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
                // The dialog cannot be dismissed by tapping outside, so the request always ends in
                // either proceed or cancel.
                ScreenChat.this.mScreenDialog.setCancelable(false);
            }

            @Override
            public long onAllowed(Activity activity, int requestCode, String[] permissions, Bundle bundle) {
                if (requestCode == 9) {
                    getChatAdapter(ScreenChat.this).onStoragePermissionGranted();
                    if (bundle != null) {
                        int action = bundle.getInt("action", -1);
                        if (action == 17) {
                            getAttachmentHelper(ScreenChat.this).pickFile();
                        } else if (action == 13) {
                            getAttachmentHelper(ScreenChat.this).recordVideo(ScreenChat.this.activityResultLauncher);
                        } else if (action != 14) {
                            if (action == 12) {
                                ScreenFilePicker.startPicker(ScreenChat.this.getActivityContext(), 11, FileInfo.FileType.Image,
                                        5, false);
                            } else if (action == 777) {
                                resumeStorageAction(ScreenChat.this);
                            }
                        } else {
                            // The USB receiver is registered only when no call is active, because
                            // the call may hold the camera.
                            if (AvCallSession.getActiveSession() == null) {
                                ScreenChat.this.registerUsbReceiverBS();
                            }
                            int cameraChoice = ScreenChat.this.getEngine().getConfigService().getInt("WHICH_CAMERA_USE_TAKING_RECORD", AppDefaults.DEFAULT_RECORD_CAMERA);
                            // A USB camera is considered only for camera choice 1 or 2, with no
                            // active call, and when mCameraHelperBS exists and its R() is
                            // positive. Choice 2 asks the user to pick; every other path falls
                            // through to openCamera.
                            if ((cameraChoice == 1 || cameraChoice == 2) && AvCallSession.getActiveSession() == null) {
                                UVCCameraHelper mCameraHelperBS = ScreenChat.this.mCameraHelperBS;
                                if (mCameraHelperBS != null && mCameraHelperBS.R() > 0) {
                                    if (cameraChoice == 2) {
                                        // Let the user pick between the built-in and the USB camera
                                        Context context = ScreenChat.this;
                                        DialogUtils.showListDialog(context, 0,
                                                context.getString(com.pelnerio.facepro.R.string.text_camera),
                                                ScreenChat.this.getResources()
                                                .getStringArray(com.pelnerio.facepro.R.array.menu_camera_for_hq_photo),
                                                new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (which == 1) {
                                                    openUsbCamera(ScreenChat.this);
                                                } else if (which == 0) {
                                                    openCamera(ScreenChat.this);
                                                }
                                            }
                                        }, null, null);
                                        // Returns early so openCamera is not also called while the
                                        // choice dialog is open.
                                        return 0L;
                                    }
                                    openCamera(ScreenChat.this);
                                    return 0L;
                                }
                            }
                            openCamera(ScreenChat.this);
                        }
                    }
                } else if (requestCode == 8) {
                    // Without Google Play services, location is requested through the other
                    // provider.
                    if (!ImAttachmentHelper.isGoogleServiceAvailable(getChatContext(ScreenChat.this))) {
                        Log.e("monlocation", "onAllowed Google service is not exists");
                        requestLocationWithoutGoogle(ScreenChat.this);
                    } else {
                        requestLocation(ScreenChat.this);
                    }
                } else if (requestCode == 10) {
                    // Once the microphone is granted, the attachment panel starts handling record
                    // touches.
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
        // chatPermissionValue starts at 3.
        chatPermissionValue = 3;
        // The contact service is taken from the engine when the screen is created, so the engine
        // must already be available at that point.
        contactService = getEngine().getContactService();
        draftStore = ImHistoryManager.getInstance();
        isActive = true;
    }
}
