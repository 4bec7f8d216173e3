package com.pelnerio.norlevan.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.MutableLiveData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.ChatActionMenu;
import com.pelnerio.norlevan.customview.circleimageview.CircularImageView;
import com.pelnerio.norlevan.customview.slidingmenu.SlidingMenu;
import com.pelnerio.norlevan.im.ChatAdapter;
import com.pelnerio.norlevan.im.ChatEngine;
import com.pelnerio.norlevan.im.ChatSession;
import com.pelnerio.norlevan.im.ConnectionCallback;
import com.pelnerio.norlevan.im.ImAttachmentHelper;
import com.pelnerio.norlevan.im.ImHistoryManager;
import com.pelnerio.norlevan.im.PushConstants;
import com.pelnerio.norlevan.maps.LocationService;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.mcu.MCUSettingsStore;
import com.pelnerio.norlevan.mcu.PTTConference;
import com.pelnerio.norlevan.runtimepermission.RuntimePermissionHandler;
import com.pelnerio.norlevan.screen.ui.ParticipantAdapter2;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.StringUtils2;
import app.ar.ChatUtils;
import app.ar.IdSetRegistry;
import app.chat.EndlessScrollListener;
import app.conference.CallSessionHandler;
import app.event.ChatActionListener;
import app.event.ChatEvents;
import app.dorvoria.RoomInfoCache;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import app.support.ChatSupport;
import app.util.AsyncTaskHelper;
import app.util.MediaFileHelper;
import app.util.StringParts;
import app.util.UiHelper;
import permissions.PermissionUtils;

/**
 * Chat screen for a single contact or a group chat.
 */
public class ScreenChat extends BaseScreen implements
        ChatEvents.ChatEventListener, ChatActionListener, Observer,
        OnGetGeoCoderResultListener, CompoundButton.OnCheckedChangeListener {
    private static boolean autoScroll = true;
    public static MutableLiveData chatLiveData = new MutableLiveData<>();
    public static int chatRequestCode = 6789;
    private NgnHistorySMSEvent lastSmsEvent;
    private ImAttachmentHelper chatStore;
    private Context mContext;
    private GeoCoder geoCoder;
    private Drawable checkIcon;
    private BottomSheetBehavior bottomSheet;
    ActionBar actionBar;
    private ListView messageList;
    private EndlessScrollListener scrollListener;
    private View footerView;
    private TextView timeView;
    private int selectedPosition;
    private TextView mediaInfoView;
    private View bottomBar;
    private View chatRootView;
    private View inputBar;
    private ChatActionMenu actionPanel;
    Drawable savedBackground;
    KeyListener savedKeyListener;
    private ScrollView scrollView;
    BroadcastReceiver localReceiver;
    private SlidingMenu slidingMenu;
    private CircularImageView avatarView;
    MenuItem menuItem;
    private TextView typingIndicator;
    private TextView durationView;
    private TextView sizeView;
    private View headerView;
    private EditText titleView;
    private CheckBox optionCheckBox;
    private CheckBox settingCheckBox;
    private ChatAdapter mChatAdapter;
    private ChatSession chatManager;
    private CheckBox burnBox;
    private Bundle pendingArgs;
    private ParticipantAdapter2 chatView;
    private boolean callActive;
    private TextView extraInfoView;
    private Uri fileUri;
    private NgnContact contact;
    private ArrayList fileUris;
    private final int requestCodeCamera;
    private String lastKeyword;
    long lastActionTime;
    String pendingText;
    int currentPage;
    // 0, 1 or 2; see isModeNormal(), isModeOne() and isModeTwo()
    private int chatMode;
    private LocationService.SourceService locationSource;
    private boolean sheetOpened;
    private boolean sheetPinned;
    private ConnectionCallback chatRoomMonitor;
    int firstVisibleItem;
    int visibleItemCount;
    boolean isKeyboardVisible;
    private SubjectUpdatedListener subjectListener;
    private boolean isSearchMode;
    private boolean isDataChanged;
    boolean isChatActive;
    private RuntimePermissionHandler.PermissionCallback permissionCallback;
    private ChatSupport chatSupport;
    private ImHistoryManager draftStore;
    private boolean isActive;

    private void bindCameraUseCases() {
        if (chatManager.isGroup()) {
            List<MCUMeetingParticipant> currentMembers = chatView.getParticipants();
            int count = currentMembers.size();
            // When the grid shows an "add" tile, that tile is in the participant list, so it is
            // taken out of the member count.
            if (chatView.isAddItemShown()) count--;

            // A group already above the limit gets a toast and no picker. When the count equals
            // the limit, the picker still opens with a remaining allowance of 0.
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
                    // Every member key goes into participantKeys, empty ones included. Only
                    // members with a non-empty key become initial picker selections.
                    participantKeys.add(member.getContact().getKey());
                    if (!TextUtils.isEmpty(member.getContact().getKey())) {
                        initialMembers.add(member.getContact());
                    }
                }
            }

            contactPickerIntent.putExtra("init_contacts", initialMembers);
            // The limit passed here overrides the one set by createIntentWithLimit. It counts the
            // preselected members, plus one, presumably for the user. For example, a limit of 9
            // with 3 initial members gives 7.
            contactPickerIntent.putExtra("limitation", AppContext.getGroupChatLimit() + 1 - initialMembers.size());
            startActivityForResult(contactPickerIntent, chatRequestCode);
        } else {
            // A one-to-one chat has room for the limit minus the current partner. The result comes
            // back under request code 1111 rather than chatRequestCode.
            Intent contactPickerIntent = ScreenContactPicker.createIntentWithLimit(this, true, AppContext.getGroupChatLimit() - 1);
            startActivityForResult(contactPickerIntent, 1111);
        }
    }

    private void showCallOptions() {
        this.openDialog(R.string.options, new String[]{getString(R.string.string_voice_call), getString(R.string.string_video_call)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int selectedItem) {
                String[] requiredPerms = selectedItem == 1 ?
                        ConferenceConfiguration.primaryLabels :
                        ConferenceConfiguration.secondaryLabels;

                String[] missingPerms = checkRequiredPermissions(requiredPerms);

                // Item 1 (video) maps to action code 1 and item 0 (voice) to 2. Both the code and
                // the target are stored before the permission check, so the call can resume once
                // permissions are granted.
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

    static TextView getTimeView(ScreenChat chat) {
        return chat.timeView;
    }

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

    private boolean hasShareMessageExtra(final Bundle args) {
        return args.get("chat.sharemessage") instanceof NgnHistorySMSEvent;
    }

    static TextView getMediaInfoView(ScreenChat chat) {
        return chat.mediaInfoView;
    }

    private void setTitleFromContact(NgnContact contact) {
        final String title = contact.getDisplayName();
        actionBar.setTitle(title);
    }

    private boolean isConferenceActive() {
        return CallSessionHandler.getActiveSession() != null;
    }

    static TextView getSizeView(ScreenChat chat) {
        return chat.sizeView;
    }

    private void bindGroupTitle(NgnGroupChat chat) {
        String memCount = "";
        if (isActive) {
            MCUMeetingParticipantList members = buildGroupParticipants(chat);
            int count = members.size();
            // When the built list is empty, the member count comes from the chat itself. If that
            // is also 0, the subtitle shows the loading text.
            count = count > 0 ? members.getData().size() : ChatUtils.countMembers(chat);

            memCount = count > 0 ? getString(R.string.string_group_chat_number_participants, count) : getString(R.string.loading);
        }

        String title = chat != null ? chat.getName() : "";
        // A group without a name gets a generated description as its title.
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

    private boolean isSingleChatMode() {
        return isModeNormal() && !isConferenceActive();
    }

    static void setDataChanged(ScreenChat chat, boolean dataChanged) {
        chat.isDataChanged = dataChanged;
    }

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

    private void bindTwoParticipantHeader(NgnContact contact) {
        MCUMeetingParticipantList members = buildTwoParticipants(contact);

        // The header is set up only when the list holds more than one entry, that is, both sides
        // of the conversation. Otherwise the header views keep whatever they showed before.
        if (members.size() > 1) {
            if (chatView == null) {
                setupParticipantGrid(members);
            } else {
                chatView.replaceParticipants(buildTwoParticipants(contact));
            }

            UiHelper.setAvatarImage(mContext, contact, avatarView);
            titleView.setText(contact.getDisplayName());
            durationView.setText(UiHelper.getContactDisplayName(contact));
            typingIndicator.setText(getResources().getString(R.string.number_members, 2));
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

    private void bindGroupParticipants(NgnGroupChat group) {
        MCUMeetingParticipantList members = buildGroupParticipants(group);
        if (members.size() > 0) {

            if (chatView == null) {
                setupParticipantGrid(members);
            } else {
                chatView.replaceParticipants(members);
            }

            int count = members.getData().size();
            String chatTitle = TextUtils.isEmpty(group.getName()) ? ChatUtils.describeGroupChat(group) : group.getName();

            typingIndicator.setText(getResources().getString(R.string.number_members, count));
            // While the keyboard is visible, an unnamed group shows an empty title rather than the
            // generated description.
            titleView.setText(isKeyboardVisible && TextUtils.isEmpty(group.getName()) ? "" : chatTitle);

            String mem = RoomInfoCache.getInstance().getNotice(group.getId());
            sizeView.setText(TextUtils.isEmpty(mem) ? getString(R.string.string_default_notice) : mem);

            isChatActive = true;
            slidingMenu.setSlidingEnabled(false);
        }
    }

    private void loadMessagesPage(final int pageIndex) {
        // Page 0 clears the adapter first, so reloading from the start does not duplicate
        // messages.
        if (pageIndex == 0) {
            mChatAdapter.getItems().clear();
        }

        final List data = draftStore.loadPage(chatManager.getTargetJid(), pageIndex);
        if (data.size() > 0) {
            mChatAdapter.addItems(data);
            // Earlier messages are inserted above the current ones. The selection is moved down by
            // the number of new items so the visible rows stay in place.
            messageList.setSelection(messageList.getFirstVisiblePosition() + data.size());
        }
        if (pageIndex == 0 && isSingleChatMode()) {
            applyZoomRatio();
        }
    }

    static ParticipantAdapter2 getChatView(ScreenChat chat) {
        return chat.chatView;
    }

    static void setLastSmsEvent(ScreenChat chat, NgnHistorySMSEvent event) {
        chat.lastSmsEvent = event;
    }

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

    private void startWatermarkCamera() {
        // The USB receiver is left registered while an AV call is active.
        if (AvCallSession.findActiveSession() == null) {
            unregisterUsbReceiverBS();
        }
        chatStore.openCamera(5, "WATERMARK_FOR_MESSAGE", activityResultLauncher);
    }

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
        if (!isAllowedAttachment(true, pickSource, filePath))
            return;

        // Sources 12, 15 and 19 are the video sources and take the else branch. Every other
        // accepted source goes through location, direct-send and size handling here.
        if (pickSource != 15 && pickSource != 12 && pickSource != 19) {
            if (filePath.startsWith("location://")) {
                final Uri uri = Uri.parse(filePath);
                // The location URI must carry a "latlng" query of the form "lat,lng". If it is
                // missing, split fails on null, and a value with no comma fails at loc[1].
                final String[] loc = uri.getQueryParameter("latlng").split(",");
                final String address = uri.getQueryParameter("address");
                final LatLng latLng = new LatLng(Double.parseDouble(loc[0]), Double.parseDouble(loc[1]));
                // Without an address, a reverse geocode lookup starts through the Baidu geocoder
                // or the Google task, chosen by the active location source. With any other source
                // nothing is sent.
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

            // Source 17 is sent as it is, with no size check and no preview.
            if (pickSource == 17) {
                appendMediaItem(filePath, "", null, null);
                return;
            }

            // Integer division by 1000 twice turns the byte length into whole megabytes, rounded
            // down. A 2,500,000-byte file counts as 2, so a file is refused only when it is at
            // least one full unit over the limit.
            final int fileSize = (int) (new File(filePath).length() / 1000L / 1000L);
            final int messageType = ChatUtils.detectMessageType(filePath);
            final String mimeType = UiHelper.guessMimeType(getActivityContext(), filePath);

            if (pickSource != 11) {
                // The hard limit is applied before the confirmation threshold. A file over it is
                // refused outright and never reaches the "send large file?" prompt; pick source 11
                // skips both checks.
                final int maxSize = PushConstants.queueCapacity;
                if (fileSize > maxSize) {
                    openDialog(R.string.notice, getString(R.string.string_send_very_large_video, maxSize), R.string.string_back, null);
                    mScreenDialog.setCancelable(false);
                    return;
                }
            }

            if (pickSource != 11) {
                // Files above this size but within the hard limit need the user's confirmation.
                // The method returns here, so only a positive answer in the dialog sends or
                // previews the file.
                final int largeSize = PushConstants.batchSize;
                if (fileSize > largeSize) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                if (pickSource == 20) {
                                    if (messageType != 2 && messageType != 4) {
                                        appendMediaItem(filePath, "", mimeType, null);
                                    } else {
                                        accessLaunchPreview(ScreenChat.this, pickSource, filePath, null, mimeType);
                                    }
                                } else {
                                    accessOpenPreview(ScreenChat.this, pickSource, filePath, null);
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

            // For source 20, message types 2 and 4 open a preview and all other types are sent at
            // once. This mirrors the branch inside the confirmation listener above.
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
            // Source 19 clears the helper's stored pending path before the file is measured.
            if (pickSource == 19) {
                ImAttachmentHelper.clearPendingPath();
            }

            final int fileSize = (int) (new File(filePath).length() / 1000L / 1000L);
            final int messageType = ChatUtils.detectMessageType(filePath);
            final String mimeType = UiHelper.guessMimeType(getApplicationContext(), filePath);

            // The video path has the same two thresholds as above. Here message type 4 goes to the
            // preview, and any other type is appended directly.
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
                                    accessOpenPreview(ScreenChat.this, pickSource, filePath, null);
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

    private void handlePresenceIntent(Intent intent) {
        final String from = intent.getExtras().getString("from");
        final String type = intent.getExtras().getString("type");
        final boolean isLeave = intent.getExtras().getBoolean("isLeave");
        final boolean finish = intent.getExtras().getBoolean("finish");
        final String partnerId = ChatUtils.formatAddress(from);
        AppLog.debug("SCREENCHAT @receivePresenceStatus  with (from,type,isLeave,finish,partnerId) = " + from + "," + type + "," + isLeave + "," + finish + "," + partnerId);
        // valueOf throws for an unknown or missing type, so the "type" extra must name a
        // Presence.Type constant.
        final Presence.Type presenceType = Presence.Type.valueOf(type);
        // startsWith is used because "from" may carry a resource suffix after the target JID.
        if (from.startsWith(chatManager.getTargetJid())
                && presenceType == Presence.Type.subscribe) {
            showFriendRequestDialog(true);
        }

        // Leave handling compares the normalized address, not the raw "from" value.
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

    private void checkFriendRequest() {
        IdSetRegistry idSetRegistry = IdSetRegistry.getInstance();
        if (!chatManager.isGroup() && idSetRegistry.hasId(chatManager.getTargetJid())) {
            showFriendRequestDialog(true);
        }
    }

    private void handlePttIntent(Intent intent) {
        final boolean offline = intent.getBooleanExtra("offline", false);
        if (offline) {
            return;
        }

        final String from = intent.getStringExtra("from");
        final String body = intent.getStringExtra("body");
        // Only PTT messages that come from this account itself are handled; offline deliveries are
        // ignored as well.
        if (ChatUtils.isSelf(from) == false) {
            return;
        }

        // The command is the part of the body before the first PTT delimiter. JOIN and
        // PARTICIPANTS show the invite the same way INVITE does.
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

    private void updatePttState() {
        // A stored MCU setting for the target shows the PTT invite whether or not the user is in
        // the room.
        if (StringUtils2.isEmpty(MCUSettingsStore.getInstance().get(StringParts.getPrefixBeforeSlash(chatManager.getTargetJid()))) == false) {
            showPttInvite(true);

        } else {
            if (chatManager.isSelfInRoom()) {
                showPttInvite(true);
            } else {
                showPttInvite(false);
            }
        }
    }

    private void handleSharedContent(final String participantId) {
        bindData(participantId);

        // The shared event is forwarded on the session's task runner. It is cleared only after it
        // has been dispatched, so it is sent once.
        if (lastSmsEvent != null) {
            chatManager.runTask(new Runnable() {
                @Override
                public void run() {
                    final String path = TextUtils.isEmpty(getHistoryEvent(ScreenChat.this).getLocalPath()) ? "" : getHistoryEvent(ScreenChat.this).getLocalPath();
                    final String content = TextUtils.isEmpty(getHistoryEvent(ScreenChat.this).getContent()) ? "" : getHistoryEvent(ScreenChat.this).getContent();
                    final String mimeType = TextUtils.isEmpty(getHistoryEvent(ScreenChat.this).getFileMime()) ? "" : getHistoryEvent(ScreenChat.this).getFileMime();
                    final String image = TextUtils.isEmpty(getHistoryEvent(ScreenChat.this).getImageThumbnail()) ? "" : getHistoryEvent(ScreenChat.this).getImageThumbnail();

                    final int pickerType = getHistoryEvent(ScreenChat.this).getImType();
                    // Types 0 and 1 are resent as text. Types 2, 3, 4 and 10 are copied to the new
                    // participant as events. Type 5 is rebuilt as a location URI from the event's
                    // info and local path.
                    switch (pickerType) {
                        case 1:
                        case 0:
                            sendMessage(content);
                            break;

                        case 2:
                        case 4:
                        case 3:
                        case 10:
                            NgnHistorySMSEvent event = getChatService(ScreenChat.this).copyEvent(getHistoryEvent(ScreenChat.this), participantId);
                            processHistoryEvent(ScreenChat.this, event);
                            break;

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
                    ScreenChat.setLastSmsEvent(ScreenChat.this, null);
                }
            });
        }

        if (checkRequiredPermissions(PermissionUtils.STORAGE_PERMISSIONS) == null) {
            processPendingShare();
        } else {
            // The permission request is made only if there is something pending to share. Action
            // 777 in the args tells the callback to resume the share after permission is granted.
            if (!TextUtils.isEmpty(lastKeyword) || fileUri != null || fileUris != null) {
                if (pendingArgs == null) {
                    pendingArgs = new Bundle();
                }
                pendingArgs.putInt("action", 777);
                RuntimePermissionHandler.requestPermissions(9, this, pendingArgs, permissionCallback, PermissionUtils.STORAGE_PERMISSIONS);
            }
        }
    }

    static ChatActionMenu getActionPanel(ScreenChat chat) {
        return chat.actionPanel;
    }

    static void accessStartWatermarkCamera(ScreenChat chat) {
        chat.startWatermarkCamera();
    }
}
