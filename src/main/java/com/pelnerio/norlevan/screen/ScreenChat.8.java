package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.ChatActionMenu;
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
import com.pelnerio.norlevan.maps.LocationService;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.runtimepermission.RuntimePermissionHandler;
import com.pelnerio.norlevan.screen.ui.ParticipantAdapter2;
import app.settings.UserAccount;
import app.binding.MeetingSettingsBinding;
import chataction.ChatActionAdapter;
import chataction.ChatActions;
import chataction.ChatEventListener;
import app.conference.CallSessionHandler;
import contacts.ContactDirectory;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import flags.AppFlags;
import media.LocationPayload;
import app.ar.ChatUtils;
import permissions.PermissionUtils;
import app.util.MediaFileHelper;
import app.util.StringParts;
import app.util.UiHelper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.services.impl.HistoryServiceImpl;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;

public class ScreenChat extends BaseScreen implements ChatActionAdapter.ChatActionListener, ChatEventListener, Observer, OnGetGeoCoderResultListener, CompoundButton.OnCheckedChangeListener {
    private static boolean autoScroll = true;
    private static NgnHistorySMSEvent lastSmsEvent2;
    public static int chatRequestCode = 6789;
    private ImAttachmentHelper chatStore;
    private BroadcastReceiver receiver;
    private Context context;
    private BroadcastReceiver receiver3;
    private MCUMeetingParticipantList participantList;
    private BroadcastReceiver fReceiver;
    private Drawable checkIcon;
    private MeetingSettingsBinding chatController;
    ActionBar actionBar;
    private MultiAutoCompleteTextView inputText;
    private ImageView attachButton;
    private View chatRootView;
    private ChatActionMenu actionPanel;
    BroadcastReceiver receiver2;
    private SlidingMenu slidingMenu;
    private TextView typingView;
    private TextView subtitleView;
    private TextView noticeView;
    private TextView groupNameView;
    private View noticeContainer;
    private CheckBox optionBox;
    private ChatAdapter chatAdapter;
    private CheckBox forwardBox;
    private ChatSession chatManager;
    private Bundle pendingArgs;
    private ParticipantAdapter2 adapter;
    private NgnContact privateContact;
    private NgnGroupChat groupChat;
    private final int screenWidth;
    private final int screenHeight;
    boolean isAtBottom;
    String draftText;
    private LocationService.SourceService locationSource;
    private boolean isRoomJoined;
    private boolean isHistoryLoaded;
    private ConnectionCallback chatRoomMonitor;
    boolean isKeyboardVisible;
    private boolean isLocating;
    public NgnHistorySMSEvent editingEvent;
    private boolean isEditing;
    private String pendingCaption;
    private RuntimePermissionHandler.PermissionCallback permissionCallback;
    private boolean hasResumed;
    private int chatPermissionValue;
    private ContactDirectory contactDirectory;
    private ImHistoryManager draftStore;

    /**
     * Each receiver is created and registered only while its field is null, so calling this again
     * does not register duplicates.
     */
    void registerReceivers() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (ChatEngine.MESSAGE_ACTION.equals(action)) {
                        ScreenChat.onMessageBroadcast(ScreenChat.this, intent);
                    } else if (ChatEngine.PRESENCE_ACTION.equals(action)) {
                        ScreenChat.onPresenceBroadcast(ScreenChat.this, intent);
                    } else if (ChatEngine.SYNC_ACTION.equals(action)) {

                    } else if (ChatEngine.STATUS_ACTION.equals(action)) {
                        ScreenChat.handleStatusCode(ScreenChat.this, 0);
                    } else if (ChatEngine.MEMBER_ACTION.equals(action)) {
                        String room = intent.getStringExtra("from");
                        AppLog.debug("SCREENCHAT @receiveBroadcast with messageReceiver, room = " + room + ", partnerId = " + ScreenChat.getChatService(ScreenChat.this).getPartnerId());
                        // Member changes from other rooms are ignored; only a "join" in the
                        // current room refreshes the member list.
                        if (room.equals(ScreenChat.getChatService(ScreenChat.this).getPartnerId())) {
                            String act = intent.getStringExtra("action");
                            String id = intent.getStringExtra("id");
                            AppLog.debug("SCREENCHAT @receiveBroadcast with messageReceiver, act = " + act + ", addMemberId = " + id);
                            if (act.equals("join")) {
                                ScreenChat.refreshMembers(ScreenChat.this);
                            }
                        }
                    } else if (ChatEngine.CHAT_STATE_ACTION.equals(action)) {
                        String cid = intent.getStringExtra("from");
                        final String mid = intent.getStringExtra("messageID");
                        final String state = intent.getStringExtra("state");
                        final String mid_from = NotificationEngine.getInstance().getUserIdentity();
                        if (cid != null && mid != null && state != null) {
                            // Typing indicators are shown only for one-to-one chats, only from the
                            // current partner, and never for this user's own resources.
                            if (ScreenChat.getChatService(ScreenChat.this).isGroupChat() == false) {
                                if (StringParts.stripResource(ScreenChat.getChatService(ScreenChat.this).getPartnerId()).equals(ChatUtils.toBareJid(cid))) {
                                    if (!StringParts.stripResource(cid).equals(mid_from)) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (state.equals(ChatEngine.STATE_COMPOSING)) {

                                                    ContactDirectory ncm = ScreenChat.getContactDirectory(ScreenChat.this);
                                                    NgnContact nc = ncm.findContact(StringParts.stripResource(ScreenChat.getChatService(ScreenChat.this).getPartnerId()));
                                                    ScreenChat.getTypingText(ScreenChat.this).setText(getString(R.string.x_is_composing, UiHelper.formatName(nc.getDisplayName())));
                                                    ScreenChat.getTypingText(ScreenChat.this).setVisibility(View.VISIBLE);
                                                    ((View) ScreenChat.getTypingText(ScreenChat.this).getParent()).setVisibility(View.VISIBLE);
                                                    draftText = mid;

                                                    // hide the indicator unless a newer composing state arrived meanwhile
                                                    (new Handler()).postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (mid.equals(draftText)) {
                                                                ScreenChat.getTypingText(ScreenChat.this).setText("");
                                                                ScreenChat.getTypingText(ScreenChat.this).setVisibility(View.INVISIBLE);
                                                                // The shared parent row stays visible while the
                                                                // subtitle is showing, so only the typing text is
                                                                // hidden then.
                                                                if (ScreenChat.getSubtitleView(ScreenChat.this).getVisibility() == View.GONE)
                                                                    ((View) ScreenChat.getTypingText(ScreenChat.this)
                                                                            .getParent()).setVisibility(View.INVISIBLE);
                                                            }
                                                        }
                                                    }, 3500);

                                                } else if (state.equals(ChatEngine.STATE_PAUSED)) {
                                                    ScreenChat.getTypingText(ScreenChat.this).setText("");
                                                    ScreenChat.getTypingText(ScreenChat.this).setVisibility(View.INVISIBLE);
                                                    if (ScreenChat.getSubtitleView(ScreenChat.this).getVisibility() == View.GONE)
                                                        ((View) ScreenChat.getTypingText(ScreenChat.this).getParent()).setVisibility(View.INVISIBLE);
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
                                // Both banned and kicked disable input and leave the room; only
                                // the toast text differs.
                                String bannedInfo = "You was banned and can not keep receiving messages from this group";
                                String kickedInfo = "You was kicked out of this group, please rejoin again if want to keep receiving messages";
                                if ("banned".equals(act)) {
                                    Toast.makeText(AppContext.getContext(), bannedInfo, Toast.LENGTH_LONG).show();
                                    ScreenChat.getInputText(ScreenChat.this).setHint("");
                                    ScreenChat.getInputText(ScreenChat.this).setEnabled(false);
                                    ScreenChat.getChatService(ScreenChat.this).leaveRoom();

                                } else if ("kicked".equals(act)) {
                                    Toast.makeText(AppContext.getContext(), kickedInfo, Toast.LENGTH_LONG).show();
                                    ScreenChat.getInputText(ScreenChat.this).setHint("");
                                    ScreenChat.getInputText(ScreenChat.this).setEnabled(false);
                                    ScreenChat.getChatService(ScreenChat.this).leaveRoom();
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
            // STATE_COMPOSING is added as an action too, but onReceive has no branch for it, so
            // such broadcasts are ignored.
            intentFilter.addAction(ChatEngine.STATE_COMPOSING);

            LocalBroadcastManager
                    .getInstance(this)
                    .registerReceiver(receiver, intentFilter);
        }

        if (receiver2 == null) {
            receiver2 = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Activity activity = (Activity) ScreenChat.getHostContext(ScreenChat.this);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String room = intent.getStringExtra("room");
                            AppLog.debug("room = " + room + ", partnerId = " + ScreenChat.getChatService(ScreenChat.this).getPartnerId());
                            // Room name or notice updates apply only when the broadcast room
                            // matches the current partner id exactly.
                            if (!TextUtils.isEmpty(room) && room.equals(ScreenChat.getChatService(ScreenChat.this).getPartnerId())) {
                                String name = intent.getStringExtra("group");
                                String notice = intent.getStringExtra("notice");

                                if (!TextUtils.isEmpty(name)) {
                                    actionBar.setTitle(name);
                                    // While the keyboard is up, the title edit is overwritten and
                                    // the user is told the title changed elsewhere.
                                    if (isKeyboardVisible) {
                                        UiHelper.showToast(AppContext.getContext(), R.string.title_is_updated, Toast.LENGTH_LONG);
                                        getTitleEdit(ScreenChat.this).setText(actionBar.getTitle());
                                        updateTitleDisplay(ScreenChat.this, false, getHeaderIcon(ScreenChat.this));
                                    } else {
                                        actionBar.setTitle(name);
                                        getTitleEdit(ScreenChat.this).setText(name);
                                    }
                                }
                                if (!TextUtils.isEmpty(notice)) {
                                    getNoticeText(ScreenChat.this).setText(notice);
                                    getChatRootView(ScreenChat.this).setVisibility(View.VISIBLE);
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
                    .registerReceiver(receiver2, intentFilter);
        }

        if (receiver3 == null) {
            receiver3 = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (action.equals(ChatEngine.FILE_SEND_ACTION)) {
                        ScreenChat.onFileSendIntent(ScreenChat.this, intent);
                    }
                }

            };

            final IntentFilter intentFilter = new IntentFilter(ChatEngine.FILE_SEND_ACTION);
            LocalBroadcastManager
                    .getInstance(this)
                    .registerReceiver(receiver3, intentFilter);
        }

        // Refreshes members only when the rejoin broadcast carries finish=true.
        if (fReceiver == null) {
            fReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getBooleanExtra("finish", false)) {
                        refreshMembers(ScreenChat.this);
                    }
                }
            };

            LocalBroadcastManager
                    .getInstance(this)
                    .registerReceiver(fReceiver, new IntentFilter(IMService.REJOIN_FINISH_ACTION));
        }

    }

    public void sendMessage(String message) {
        // Empty or whitespace-only input sends nothing and leaves the input field untouched.
        if (TextUtils.isEmpty(message) || message.trim().length() == 0) {
            return;
        }
        message = message.trim();
        HistoryServiceImpl.logHistory("CHAT", "@sendMessage " + message);
        // The sent event is also added to draftStore, then the input is cleared.
        NgnHistorySMSEvent smsEvent = chatManager.sendTextMessageTo(message, pendingCaption);
        draftStore.addMessage(smsEvent);
        inputText.setText("");
    }

    @Override
    protected void handleActivityResult(ActivityResult result) {
        // Only results whose data carries KEY_REQUEST_CODE are forwarded; anything without data or
        // that extra is dropped here.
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
        // Action ids not listed here do nothing, though pendingArgs is still created.
        switch (action.actionId) {
            case 12:
            case 14: {
                pendingArgs.putInt("action", action.actionId);
                RuntimePermissionHandler.requestWithArgs(9, ScreenChat.this, pendingArgs, permissionCallback, PermissionUtils.CAMERA_STORAGE_PERMISSIONS);
                return;
            }
            // Falls through to case 13 when file sending is allowed, so both actions request
            // storage permission with their own action id stored in pendingArgs.
            case 17: {
                if (!UserAccount.getInstance().isSendFileEnabled()) {
                    UiHelper.showToast(this, R.string.notify_user_permission_send_file, Toast.LENGTH_LONG);
                    return;
                }
            }
            case 13: {
                pendingArgs.putInt("action", action.actionId);
                RuntimePermissionHandler.requestWithArgs(9, ScreenChat.this, pendingArgs, permissionCallback, PermissionUtils.STORAGE_PERMISSIONS);
                return;
            }
            case 15: {
                actionPanel.showVoiceRecorder();
                return;
            }
            case 16: {
                actionPanel.dismiss();
                RuntimePermissionHandler.request(8, this, permissionCallback, PermissionUtils.LOCATION_PERMISSIONS);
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
                ScreenUserAddContact.open(this, ChatUtils.toBareJid(chatManager.getPartnerId()));
                return;
            }
            case 21: {
                handleCallSession(CallSessionHandler.getCurrentSession());
                return;
            }
            case 22: {
                startActivityForResult(ScreenContactPicker.createIntent(this, true), 1111);
                return;
            }
            case 23: {
                ScreenScheduleChat.open(this, ChatUtils.toBareJid(chatManager.getPartnerId()));
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Any result other than RESULT_OK is ignored for every request code, so the RESULT_OK
        // check under 981 always passes.
        if (resultCode != Activity.RESULT_OK) return;

        if (requestCode == 1115) {
            // The picked contact becomes the receiver only when a group chat is loaded; otherwise
            // it is just kept in privateContact.
            privateContact = (NgnContact) result.getExtras().getSerializable("select_contact");
            AppLog.debug("SC @onActivityResult currentPrivateContact ? " + (privateContact == null));
            if (groupChat != null) {
                AppLog.debug("SC @onActivityResult currentPrivateContact ? " + privateContact.getUserId());
                groupChat.setReceiverId(privateContact.getUserId());
                getEngine().getGroupChatService().update(groupChat);
                refreshGroupSettings();
            }
        } else if (requestCode == 1111) {
            ArrayList<String> selectedUsers = result.getExtras().getStringArrayList("selected_contacts");
            if (chatManager.isGroupChat()) {
                chatManager.addMembers(selectedUsers);
            } else {
                // In one-to-one chats the current partner is added to the selection once, so a new
                // group includes both sides.
                if (!selectedUsers.contains(ChatUtils.toBareJid(this.chatManager.getPartnerId()))) {
                    selectedUsers.add(ChatUtils.toBareJid(this.chatManager.getPartnerId()));
                }
                ScreenChat.handleSelectedContacts(this, selectedUsers);
            }
        } else if (requestCode == 1113) {
            String sid = result.getExtras().getString("chatId", "");
            List<String> l = new ArrayList<>();
            // A chatId forwards to one chat; without it the selected contact list is the target
            // instead.
            if (TextUtils.isEmpty(sid)) l = result.getExtras().getStringArrayList("selected_contacts");
            NgnHistorySMSEvent e = chatManager.createForwardEvent(editingEvent, sid);
            forwardToChats(sid, l, e);
        } else if (requestCode == chatRequestCode) {
            ArrayList<String> tmp = result.getExtras().getStringArrayList("selected_contacts");
            List<NgnContact> l2 = new ArrayList<>();
            // The current participants are passed with the new selection so the member update can
            // compare the two.
            for (MCUMeetingParticipant m : adapter.getParticipants()) {
                l2.add(m.getContact());
            }
            if (chatManager.isGroupChat()) {
                chatManager.updateMeetingMembers(tmp, l2);
            }
        } else if (requestCode == 17) {
            ArrayList<String> tmp = result.getExtras().getStringArrayList("selected_contacts");
            List<NgnContact> l2 = NotificationEngine.getInstance().getContactService().getContactsByIds(tmp);
            for (NgnContact nc : l2) {
                String file = chatStore.getContactCardPath(nc);
                // One contact without a card path stops the loop; cards already attached stay
                // sent.
                if (TextUtils.isEmpty(file)) {
                    Toast.makeText(context, R.string.multimedia_process_can_not_get_file_path, Toast.LENGTH_SHORT).show();
                    return;
                }
                attachFileResult(requestCode, file);
            }
        } else if (requestCode == 11) {
            List<String> paths = result.getStringArrayListExtra("camera_results");
            Log.e("monmon", "SC " + paths);
            // A single capture goes through the file path; several are sent as separate media
            // items.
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
                chatStore.openMapForService(locationSource);
            } else {
                UiHelper.showToast(context, R.string.update_info_failed, Toast.LENGTH_SHORT);
            }
        } else if (requestCode == 1114) {
            String mediaPath = result.getStringExtra("file_path");
            String location = result.getStringExtra("location");
            String caption = result.getStringExtra("caption");
            String mime = result.getStringExtra("mime");
            // A location turns the media path into a location URI before the message type is
            // detected.
            if (!TextUtils.isEmpty(location)) {
                mediaPath = ChatUtils.buildLocationUri(location, null, mediaPath);
            }
            LocationPayload lp = new LocationPayload();
            lp.type = ChatUtils.detectMessageType(mediaPath);
            lp.path = mediaPath;
            lp.mime = mime;
            // The caption extra must be present, since it is trimmed without a null check.
            lp.caption = caption.trim();
            sendMediaItem(lp);
        } else {
            // Results tagged with KEY_REQUEST_CODE end in this branch and never reach the file
            // path resolution below, even when requestCode is not 1116.
            if (result.getExtras() != null && result.getExtras().containsKey("KEY_REQUEST_CODE")) {
                int code = result.getIntExtra("KEY_REQUEST_CODE", -1);
                String path = result.getStringExtra("path");
                String stt = result.getStringExtra("stt_value");
                AppLog.info(getLogPrefix() + " @onActivityResult code = " + code + ", requestCode = " + requestCode + ", resultCode = " + resultCode + ", path = " + path + ", stt_value = " + stt);
                if (requestCode == 1116) {
                    if (!TextUtils.isEmpty(path)) {
                        MediaPlayer mp = MediaPlayer.create(this, Uri.parse(path));
                        int duration = mp.getDuration();
                        // Rounds to the nearest second before the length check: 1499 ms gives
                        // 1.999 and is rejected, 1500 ms gives 2.0 and is sent with duration 2.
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
            String path = chatStore.resolveResultPath(requestCode, result);
            // Copies into app cache unless scoped storage is off on pre-R; on TIRAMISU and later
            // the copy always runs. On failure the path from resolveResultPath is sent unchanged.
            if (!(!AppFlags.scopedStorage || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // copy the picked content into the app's own storage
                try {
                    InputStream in = getContentResolver().openInputStream(result.getData());
                    File src = new File(path);
                    File dst = new File(AppContext.getCacheDirectory().getAbsolutePath() + "/" + src.getName());
                    OutputStream os = new FileOutputStream(dst);
                    MediaFileHelper.copy(in, os);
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
        // Back closes an open sliding menu first and leaves the screen only when no menu is
        // showing.
        if (slidingMenu != null && slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
        } else {
            super.onBackPressed();
            // Leaving the chat screen pauses the camera of an active call unless the remote side
            // is sharing.
            if (getId().equals(ScreenChat.class.getCanonicalName())) {
                AvCallSession callSession = AvCallSession.findActiveSession();
                if (callSession != null && !callSession.isRemoteSharing()) {
                    callSession.setCameraPaused(true);
                    callSession.setConnecting(false);
                }
            }
            // Pending burn messages are processed whenever the screen is left, not when the menu
            // is only closed.
            BurnManager.getInstance().burnNow();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked options show checkIcon; the matched radio sets the room permission from 3 for
        // everyone down to 0 for mute all, and the group is saved.
        if (isChecked) {
            buttonView.setCompoundDrawablesWithIntrinsicBounds(null, null, checkIcon, null);
            if (buttonView.getId() == chatController.chatAllRadio.getId()) chatPermissionValue = 3;
            else if (buttonView.getId() == chatController.groupOnlyRadio.getId()) chatPermissionValue = 2;
            else if (buttonView.getId() == chatController.hostOnlyRadio.getId()) chatPermissionValue = 1;
            else if (buttonView.getId() == chatController.muteAllRadio.getId()) chatPermissionValue = 0;
            // An unmatched checked button keeps the previous chatPermissionValue and saves it
            // again.
            groupChat.setRoomPermission(chatPermissionValue);
            NotificationEngine.getInstance().getGroupChatService().update(groupChat);
        } else buttonView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

}
