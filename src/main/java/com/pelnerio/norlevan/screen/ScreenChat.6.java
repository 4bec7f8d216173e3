package com.pelnerio.norlevan.screen;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelnerio.norlevan.customview.ChatActionMenu;
import com.pelnerio.norlevan.customview.ExpandableGridView;
import com.pelnerio.norlevan.im.ChatAdapter;
import com.pelnerio.norlevan.im.ChatSession;
import com.pelnerio.norlevan.im.ConnectionCallback;
import com.pelnerio.norlevan.im.ImAttachmentHelper;
import com.pelnerio.norlevan.im.MessageContentProcessor;
import com.pelnerio.norlevan.maps.LocationService;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.runtimepermission.RuntimePermissionHandler;
import com.pelnerio.norlevan.screen.ui.ParticipantAdapter2;
import app.binding.MeetingSettingsBinding;
import app.binding.ScreenChatBinding;
import app.chat.EventDirection;
import app.conference.CallSessionHandler;
import app.settings.ContactGroupManager;
import app.settings.ContactTask;
import directory.ContactDirectory;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import events.ChatActionListener;
import events.ChatEvents;
import message.LocationPayload;
import app.util.StringParts;
import app.ar.ChatUtils;
import app.ar.ContactFlagStanza;
import app.ar.IdSetRegistry;
import java.util.ArrayList;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;

/**
 * Chat screen: shows messages, the connection banner, the input bar's enabled state and the group
 * chat permission sheet. Many static accessors take the screen as an argument so anonymous inner
 * classes and other helpers can reach its private state.
 */
public class ScreenChat extends BaseScreen implements ChatEvents.ChatEventListener, ChatActionListener, Observer,
        OnGetGeoCoderResultListener, CompoundButton.OnCheckedChangeListener {

    private static NgnHistorySMSEvent cachedSmsEvent;
    private NgnHistorySMSEvent lastSmsEvent;
    private ImAttachmentHelper chatStore;
    private BroadcastReceiver fileSendReceiver;
    private MCUMeetingParticipantList participantList;
    private AvCallSession sipSession;
    private Drawable checkIcon;
    private ScreenChatBinding binding;
    private MeetingSettingsBinding chatController;
    private BottomSheetBehavior bottomSheet;
    private ListView messageList;
    private MultiAutoCompleteTextView inputField;
    private ImageView attachButton;
    private ImageView emojiButton;
    private TextView titleView;
    private View headerView;
    private View privateChatBar;
    private View footerView;
    private ChatActionMenu actionPanel;
    MessageContentProcessor contentProcessor;
    private TextView groupNameView;
    private TextView titleText;
    private View panelView;
    private EditText editField;
    private CheckBox firstCheckBox;
    private CheckBox secondCheckBox;
    private ChatAdapter chatAdapter;
    private CheckBox thirdCheckBox;
    private ChatSession chatManager;
    private CheckBox fourthCheckBox;
    private Bundle pendingArgs;
    private ParticipantAdapter2 chatView;
    private boolean checkingPermissions;
    private ExpandableGridView emoticonGrid;
    private TextView labelView;
    private boolean callActive;
    private TextView countText;
    private Uri fileUri;
    private ArrayList fileUris;
    private NgnGroupChat groupChat;
    private final int maxItems;
    private String lastKeyword;
    long lastTouchTime;
    String draftText;
    int pendingAction;
    private LocationService.SourceService locationSource;
    private boolean bottomBarHidden;
    private ConnectionCallback chatRoomMonitor;
    int cameraRequestCode;
    private View.OnClickListener actionClickListener;
    private View.OnClickListener attachClickListener;
    private Handler uiHandler;
    private int lastPosition;
    private Runnable initRunnable;
    private EventDirection.Callback eventHandler;
    private RuntimePermissionHandler.PermissionCallback permissionCallback;
    private boolean isAdmin;
    private boolean isLocating;
    private ContactDirectory contactDirectory;

    /**
     * Only isAdd == true shows anything; false is a no-op.
     */
    private void showFriendRequestDialog(final boolean isAdd) {
        if (isAdd) {
            String friendJid = ChatUtils.toBareJid(chatManager.getTargetJid());
            // getContact must return a contact for this bare JID, or getDisplayName throws.
            NgnContact contact = NotificationEngine.getInstance().getContactManager().getContact(friendJid);
            String friendName = contact.getDisplayName();
            final Context app = AppContext.getContext();
            openDialog(com.pelnerio.facepro.R.string.friend_request,
                    app.getString(com.pelnerio.facepro.R.string.friend_request_dialog_message, friendName),
                    com.pelnerio.facepro.R.string.string_yes_dialog,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With no network the dialog just closes. No contact task runs and no
                            // flag stanza is sent.
                            if(!isNetworkConnected()){
                                return;
                            }

                            ContactTask task = new ContactTask(app,1);
                            task.setShowProgress(false);
                            task.setListener(new ContactTask.Listener() {
                                @Override
                                public void onFailure(){

                                }

                                @Override
                                public void onSuccess(Object result){
                                    // A successful result may be null. In that case no meeting
                                    // contact is added.
                                    if(result != null){
                                        NgnContact c = (NgnContact) result;

                                        NotificationEngine.getInstance().getMeetingManager().addContact(c.getSipId(),c.getDisplayName());
                                    }
                                }
                            });

                            Bundle args = new Bundle();
                            args.putString("contact_id",friendJid);
                            // The contact is filed under the local name of the "Friends" group.
                            args.putString("contact_group",ContactGroupManager.toLocalGroupName("Friends"));
                            task.setArgs(args);
                            task.execute();

                            // Either answer removes the id from the registry and sends a
                            // ContactFlagStanza: true for yes, false for no.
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

    private MCUMeetingParticipantList buildWaitingParticipants(){
        MCUMeetingParticipantList res = new MCUMeetingParticipantList();
        // The first entry is a made-up contact whose id and display name are both the "everyone in
        // waiting" string. It stands for all waiting-room users, and real waiting members follow
        // it.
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
        if (sessn != null){
            if (sessn.isRecordingDisabled()){
                String title = sessn.getRoomName();
                // The session counts as this chat's room only if its room name contains the part
                // of the target JID before '@'. Only then is the group chat removed. The leave
                // dialog is shown in every case.
                if (title != null && title.contains(StringParts.getPartBeforeAt(this.chatManager.getTargetJid()))){
                    NotificationEngine.getInstance().getMeetingManager().removeGroupChat(this.chatManager.getTargetJid());
                }
            }

        }
        openDialog(com.pelnerio.facepro.R.string.confirm,
                getString(com.pelnerio.facepro.R.string.do_you_want_to_leave_chat),
                com.pelnerio.facepro.R.string.string_yes_dialog, new LeaveGroupClickListener(this, false,sessn),
                com.pelnerio.facepro.R.string.string_no_dialog, null);
    }

    static ChatSession getChatService(ScreenChat c){
        return c.chatManager;
    }
    static void refreshBottomBar(ScreenChat c){
        c.checkLocationSettings();
    }

    private void handleChangeNotice(Bundle args){
        String receiverJid = args.getString("jid");
        // Notices addressed to other chats are ignored. The switch only handles "changenotice". A
        // missing "jid" key would throw on equals.
        if (receiverJid.equals(this.chatManager.getTargetJid())){
            String intent = args.getString("action");
            switch (intent){
                case "changenotice":
                    final String notice = args.getString("notice");
                    // The title is updated on the UI thread because this handler may be called
                    // from another thread.
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getTitleText(ScreenChat.this).setText(notice);
                        }
                    });
                    break;
            }
        }
    }

    private void updateActionButton(){
        // The button's id is swapped to decide which listener is attached. In send mode it uses
        // actionClickListener; otherwise it uses attachClickListener, with the icon depending on
        // footer visibility.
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

    private void handleConnectionState(String data){
        // data must not be null, because toUpperCase runs before any check. Unknown states leave
        // the banner unchanged.
        AppLog.debug("@CONNECTION STATE >> handleConnectionState >> state = " + data.toUpperCase());
        if ("available".equals(data)){
            this.titleView.setVisibility(View.GONE);
            if (chatAdapter != null){
                this.chatAdapter.notifyDataSetChanged();
            }
        }else if ("state_connecting".equals(data)){
            if (this.titleView.getVisibility() == View.GONE){
                this.titleView.setVisibility(View.VISIBLE);
            }
            this.titleView.setText(com.pelnerio.facepro.R.string.text_connecting);
            this.titleView.setBackgroundColor(Color.rgb(0xff, 0xcc, 0x00));
            this.titleView.setTextColor(Color.WHITE);
            if (chatAdapter != null){
                // Pending adapter items are cleared on every non-connected state. They are only
                // refreshed when the state is available or connected.
                this.chatAdapter.clearPending();
            }
        }else if ("state_connecting_nok".equals(data)){
            if (this.titleView.getVisibility() == View.GONE){
                this.titleView.setVisibility(View.VISIBLE);
            }
            this.titleView.setText(com.pelnerio.facepro.R.string.disconnected);
            this.titleView.setBackgroundColor(Color.RED);
            this.titleView.setTextColor(Color.BLACK);
            if (chatAdapter != null){
                this.chatAdapter.clearPending();
            }
        }else if ("state_connected".equals(data)){
            if (this.titleView.getVisibility() == View.GONE){
                this.titleView.setVisibility(View.VISIBLE);
            }
            this.titleView.setText(com.pelnerio.facepro.R.string.connected);
            this.titleView.setBackgroundColor(Color.GREEN);
            this.titleView.setTextColor(Color.WHITE);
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

            // A new Timer is created for every connected event. If the state changes within two
            // seconds, the banner is still hidden afterwards.
            Timer timer = new Timer();
            timer.schedule(timerTask,2000);
        }else if ("state_connecting_no_network".equals(data)){
            if (this.titleView.getVisibility() == View.GONE){
                this.titleView.setVisibility(View.VISIBLE);
            }
            this.titleView.setText(com.pelnerio.facepro.R.string.no_network_access);
            this.titleView.setBackgroundColor(Color.RED);
            this.titleView.setTextColor(Color.BLACK);
            if (chatAdapter != null){
                this.chatAdapter.clearPending();
            }
        }
    }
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
                    // The default text is set only when no matching session exists. For a matching
                    // session the text view keeps whatever it already showed, and the click still
                    // relays that session.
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
                    // callSession may be null here. It is captured as it was when the invite was
                    // shown, not when it is clicked.
                    relaySipSession(ScreenChat.this, callSession);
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
        // The callActive flag makes this a one-shot step: once set, a second call does nothing
        // even while the first task is still running.
        if (this.callActive){
            return;
        }
        this.callActive = true;
        // Shared text wins over shared files. When lastKeyword is non-empty, any fileUri or
        // fileUris are not processed by this call.
        if (!TextUtils.isEmpty(this.lastKeyword)){
            this.chatManager.runTask(new Runnable() {
                @Override
                public void run() {
                    // A valid URL is passed on as if an activity returned it with request code 20.
                    // Any other text is only placed in the input field, not sent.
                    if (URLUtil.isValidUrl(getSharedText(ScreenChat.this))){
                        Intent intent = new Intent();
                        intent.setData(Uri.parse(getSharedText(ScreenChat.this)));
                        ScreenChat.this.onActivityResult(20, RESULT_OK, intent);
                    }else {
                        getInputField(ScreenChat.this).setText(getSharedText(ScreenChat.this));
                    }
                    setProcessing(ScreenChat.this, false);
                }
            });
            return;
        }
        if (fileUri != null){
            this.chatManager.runTask(new Runnable() {
                @Override
                public void run() {
                    String path = ImAttachmentHelper.getPathFromUri(ScreenChat.getImageUri(ScreenChat.this));
                    dispatchFile(ScreenChat.this,20,path);
                    setProcessing(ScreenChat.this, false);
                }
            });
        }else if (fileUris != null){
            this.chatManager.runTask(new Runnable() {
                @Override
                public void run() {
                    // Each URI whose path cannot be resolved gets a toast and is skipped. The rest
                    // of the list is still sent, one media item per file.
                    for (Object a : getFileUris(ScreenChat.this)){
                        Uri b = (Uri) a;
                        String path = ImAttachmentHelper.getPathFromUri(b);
                        if (!TextUtils.isEmpty(path)){
                            LocationPayload c = new LocationPayload();
                            c.messageType = ChatUtils.detectMessageType(path);
                            c.filePath = path;
                            sendMediaItem(c);
                        }else {
                            Toast.makeText(getChatContext(ScreenChat.this),com.pelnerio.facepro.R.string.multimedia_process_can_not_get_file_path,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                    setProcessing(ScreenChat.this, false);
                }
            });
        }
    }

    private void openPreview(int data,String type,String location){
        launchPreview(data,type,location,null);
    }

    static ImAttachmentHelper getChatStore(ScreenChat c){
        return c.chatStore;
    }

    static void refreshFooter(ScreenChat c){
        c.updateFooter();
    }

    private void updateInputBar(boolean isHided){
        if (this.groupChat == null){
            AppLog.info("SC @hideUIBottomBar group chat NULL ");
        }else {
            AppLog.info("SC @hideUIBottomBar isHided ? " + isHided + " isMuteChat ? " + this.groupChat.isMuteChat()+ ", getRoomPermission ? " + this.groupChat.getRoomPermission()+
                    " youAreAdmin ? " + this.isAdmin + " #2 ? " + (this.isLocating && !this.groupChat.isAllowChatInWaitingRoom()));
        }

        // The muted and waiting-room checks come first, so they take priority over every other
        // branch. A muted chat blocks non-admins only. Waiting-room blocking applies while
        // isLocating is set, unless the group allows waiting-room chat.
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
            // In host-only chats a non-admin can type only when at least one listed chairman has
            // status 0. With none, input is cleared and disabled and the method returns before the
            // bar is made visible.
            if (!this.isAdmin && this.groupChat != null && this.groupChat.isChatHostOnly()){
                int hostCount = 0;
                MCUMeetingParticipantList targets = buildChairmanList();
                for (MCUMeetingParticipant e : targets.getData()){
                    // Status 0 is what counts as an available host here. buildWaitingParticipants
                    // gives its synthetic entry status 1, so the same code is not counted there.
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
            // This is the only path that re-enables input after one of the blocking branches
            // disabled it.
            this.inputField.setEnabled(true);
            this.inputField.requestFocus();
            this.emojiButton.setEnabled(true);
            this.attachButton.setEnabled(true);
        }
    }

    private void launchPreview(int data,String type,String location, String args){
        Intent intent = new Intent(this,ScreenVideoPreview.class);
        intent.putExtra("file_path",type);
        // The mime extra is only attached for request code 20. The result returns under request
        // code 1114.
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
        c.refreshChatState();
    }

    private void setupSettingsSheet() {
        // mutate() keeps the colour filter from tinting other users of the same drawable.
        this.checkIcon = getDrawable(2131231269).mutate();
        checkIcon.setColorFilter(ContextCompat.getColor(this, com.pelnerio.facepro.R.color.app_main_color), PorterDuff.Mode.SRC_ATOP);

        this.chatController.hideImage.setOnClickListener(new View.OnClickListener(){
           @Override
           public void onClick(View v) {
               getBottomSheet(ScreenChat.this).setState(BottomSheetBehavior.STATE_HIDDEN);
           }
       });

        // Exactly one mode radio is marked, checked in this order: chat all, group only, host
        // only, then mute all as the fallback.
        if (this.groupChat.isAllowChatAll()){
            this.chatController.chatAllRadio.setChecked(true);
            this.chatController.chatAllRadio.setCompoundDrawablesWithIntrinsicBounds(null, null, checkIcon, null);
        }else if (this.groupChat.isChatGroupOnly()){
            this.chatController.groupOnlyRadio.setChecked(true);
            this.chatController.groupOnlyRadio.setCompoundDrawablesWithIntrinsicBounds(null, null, checkIcon, null);
        }else if (this.groupChat.isChatHostOnly()){
            this.chatController.hostOnlyRadio.setChecked(true);
            this.chatController.hostOnlyRadio.setCompoundDrawablesWithIntrinsicBounds(null, null, checkIcon, null);
        }else {
            this.chatController.muteAllRadio.setChecked(true);
            this.chatController.muteAllRadio.setCompoundDrawablesWithIntrinsicBounds(null, null, checkIcon, null);
        }

        // Listeners are attached after the initial setChecked calls, so setting up the sheet does
        // not fire onCheckedChanged.
        this.chatController.chatAllRadio.setOnCheckedChangeListener(this);
        this.chatController.groupOnlyRadio.setOnCheckedChangeListener(this);
        this.chatController.hostOnlyRadio.setOnCheckedChangeListener(this);
        this.chatController.muteAllRadio.setOnCheckedChangeListener(this);

        // The waiting-room option is shown only while the SIP session's audio stream is stopped.
        // sipSession and groupChat must both be non-null here.
        this.chatController.waitingRoomSettingLayout.setVisibility(this.sipSession.isAudioStreamStopped() ? View.VISIBLE : View.GONE);
        this.chatController.checkBox.setChecked(this.groupChat.isAllowChatInWaitingRoom());
        this.chatController.waitingRoomAllowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the checkbox first means the saved permission is its new state, and it
                // is saved on every tap.
                getSettingsBinding(ScreenChat.this).checkBox.toggle();
                getGroupChat(ScreenChat.this).setWaitingRoomPermission(getSettingsBinding(ScreenChat.this).checkBox.isChecked());
                NotificationEngine.getInstance().getMeetingManager().saveGroupChat(getGroupChat(ScreenChat.this));
            }
        });
    }
    static RuntimePermissionHandler.PermissionCallback getPermissionHandler(ScreenChat c){
        return c.permissionCallback;
    }

    static void promptLeave(ScreenChat c){
        c.confirmLeaveChat();
    }
}
