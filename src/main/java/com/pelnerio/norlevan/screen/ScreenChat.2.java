package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.ExpandableGridView;
import com.pelnerio.norlevan.customview.circleimageview.CircularImageView;
import com.pelnerio.norlevan.customview.slidingmenu.SlidingMenu;
import com.pelnerio.norlevan.im.ChatAdapter;
import com.pelnerio.norlevan.im.ChatSession;
import com.pelnerio.norlevan.im.ConnectionCallback;
import com.pelnerio.norlevan.im.ImAttachmentHelper;
import com.pelnerio.norlevan.im.ImHistoryManager;
import com.pelnerio.norlevan.im.MessageContentProcessor;
import com.pelnerio.norlevan.maps.LocationService;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.mcu.PTTConference;
import com.pelnerio.norlevan.service.ServiceManager;
import app.ar.ChatUtils;
import app.databinding.shared.EmojiHelper;
import events.ChatActionListener;
import events.ChatEventSource;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import notification.SessionManager;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.StringUtils2;
import app.chat.EndlessScrollListener;
import permissions.PermissionUtils;
import ui.ChatDialog;
import ui.ChatPopup;
import app.util.NetworkUtils;
import app.util.StringParts;
import app.util.UiHelper;

public class ScreenChat extends BaseScreen implements ChatEventSource.ChatEventListener, ChatActionListener, Observer,
        OnGetGeoCoderResultListener, CompoundButton.OnCheckedChangeListener {

    private static String currentPartnerId;
    private final int mediaRequestCode;
    private final int contactRequestCode;
    private BroadcastReceiver fileSendReceiver;

    private BroadcastReceiver messageReceiver;
    private BroadcastReceiver finishReceiver;
    private MultiAutoCompleteTextView inputField;
    private ListView messageList;
    private ImageView attachButton;
    private ImageView emojiButton;
    KeyListener digitsKeyListener;
    Drawable defaultBackground;
    private boolean canPlayAudio;
    ArrayList highlightedPositions;
    int currentIndex;
    boolean isAtBottom;
    long lastTouchTime;

    public NgnHistorySMSEvent editingEvent;
    private ConnectionCallback chatRoomMonitor;
    private ChatAdapter chatAdapter;
    private ChatSession chatManager;
    MessageContentProcessor contentProcessor;
    private AvCallSession sipSession;
    boolean isKeyboardVisible;
    MenuItem firstMenuItem;
    private View footerView;
    private View inputBar;
    private EndlessScrollListener scrollListener;
    private ImAttachmentHelper chatStore;
    private ExpandableGridView gridView;
    private String lastKeyword;
    boolean isSearchMode;
    private boolean hasRecordPermission;
    private boolean isSettingsHidden;

    private boolean isAdmin;
    private int chatMode;
    private boolean isLocating;
    private LocationService.SourceService locationSource;
    private void chooseLocationSource() {
        if(ImAttachmentHelper.shouldUseGoogleMaps(context)) {
            locationSource = LocationService.SourceService.Google;
        } else {
            locationSource = LocationService.SourceService.Baidu;
        }
    }


    private GeoCoder geoCoder;
    private int chatPermissionValue;
    private View.OnClickListener attachClickListener;
    private View.OnTouchListener touchListenerB;

    private View.OnClickListener actionClickListener;
    private ScrollView scrollView;
    private View.OnTouchListener micTouchListener;
    private View bottomBar;
    private SlidingMenu slidingMenu;
    private EditText messageEditText;
    private TextView titleView;
    private TextView subtitleView;
    private CircularImageView avatarView;
    private CheckBox muteNotificationBox;
    private TextView headerView;
    private CheckBox burnBox;
    private CheckBox forwardBox;
    private CheckBox autoTranslationBox;
    private TextView typingIndicator;
    private TextView titleText;
    private TextView groupNameView;
    private ImageView callButton;
    private Bundle pendingArgs;
    private TextView durationView;
    private TextView sizeView;
    private TextView timeView;
    private View chatRootView;
    private ImageView micButton;
    private MCUMeetingParticipantList participantList;
    private Context context;
    private Drawable iconDrawable;
    private ChatPopup chatPopup;
    private ChatDialog chatDialog;
    private TextView reportView;
    private ArrayList itemList;
    private ImHistoryManager historyManager;

    static Bundle getPendingArgs(ScreenChat chat) {
        return chat.pendingArgs;
    }

    static void searchMessages(ScreenChat chat, String keyword) {
        chat.buildSearchResults(keyword);
    }

    static EndlessScrollListener getScrollListener(ScreenChat chat) {
        return chat.scrollListener;
    }

    static void applyTitleEditable(ScreenChat chat, boolean canTouch, ImageView imageView) {
        chat.setTitleEditable(canTouch, imageView);
    }

    private void updateMenuVisibility() {
        if (isRestrictedChat() || isSettingsHidden) {
            ((View) avatarView.getParent()).setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
            ((View) muteNotificationBox.getParent()).setVisibility(View.GONE);
            ((View) burnBox.getParent()).setVisibility(View.GONE);
            ((View) sizeView.getParent()).setVisibility(View.GONE);
            ((View) forwardBox.getParent()).setVisibility(View.GONE);
            return;
        }

        if (isContactChat()) {
            avatarView.setVisibility(View.VISIBLE);
            durationView.setVisibility(View.VISIBLE);
            callButton.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
            ((View) muteNotificationBox.getParent()).setVisibility(View.VISIBLE);
            ((View) burnBox.getParent()).setVisibility(View.VISIBLE);
            ((View) sizeView.getParent()).setVisibility(View.GONE);
            ((View) forwardBox.getParent()).setVisibility(View.VISIBLE);
        } else if (isGroupChatView()) {
            avatarView.setVisibility(View.GONE);
            durationView.setVisibility(View.GONE);
            callButton.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            ((View) muteNotificationBox.getParent()).setVisibility(View.VISIBLE);
            ((View) burnBox.getParent()).setVisibility(View.GONE);
            ((View) sizeView.getParent()).setVisibility(View.VISIBLE);
            ((View) forwardBox.getParent()).setVisibility(View.GONE);
        }
    }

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
            String address = ChatUtils.normalizeAddress(chatManager.getTargetJid());
            final PTTConference conference = new PTTConference(address);
            ScreenAV.startConference(this, conference);
        }
    }

    static ChatDialog getChatDialog(ScreenChat chat) {
        return chat.chatDialog;
    }

    static void requestChatInfoRefresh(ScreenChat chat) {
        chat.refreshChatInfo();
    }

    private void initLayout() {
        setupHeader();
        setupInputBar();
        setupSlidingMenu();
        chooseLocationSource();
    }


    private void finishWithChat(String partnerId, NgnHistorySMSEvent pendingEvent) {
        openChat(this, partnerId, pendingEvent);
        finish();
    }

    static ScrollView getScrollView(ScreenChat chat) {
        return chat.scrollView;
    }

    static void launchChat(Activity activity, Object first, Object second) {
        openChat(activity, first, second);
    }

    private void setupInputBar() {
        bottomBar = findViewById(R.id.bottom_bar);
        inputField = bottomBar.findViewById(R.id.chat_message_input_edt);
        inputField.requestFocus();
        inputField.setFocusable(true);
        inputField.setFocusableInTouchMode(true);
        inputField.setOnClickListener(view -> getChatActionMenu(this).hidePanels());

        inputField.setOnEditorActionListener((v, actionId, event) -> false);
        hasRecordPermission = checkRequiredPermissions(PermissionUtils.AUDIO_STORAGE_PERMISSIONS) == null;
        attachButton = bottomBar.findViewById(R.id.chat_action_send_or_ptt);
        footerView = bottomBar.findViewById(R.id.viewHold2Talk);
        // The hold-to-talk area behaves differently while the recording permissions are missing
        footerView.setOnTouchListener(hasRecordPermission ? touchListenerB : micTouchListener);

        inputField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable editText) {
                if (StringUtils2.isBlank(editText.toString())) {
                    if (!isInGroupMode(ScreenChat.this)) {
                        // Blank input in a one-to-one chat turns the action button back into the
                        // hold-to-talk/attach button; the id swap is what the listener selection
                        // below keys on, so the id and the image must change together.
                        getActionButton(ScreenChat.this).setImageResource(2131231499);
                        getActionButton(ScreenChat.this).setId(R.id.view_action_2);
                    }
                    // Chat state is only sent for one-to-one sessions; groups never get the
                    // composing/paused notification.
                    if (getChatService(ScreenChat.this) != null &&
                            !getChatService(ScreenChat.this).isGroup()) {
                        getChatService(ScreenChat.this).sendChatState(false);
                    }
                } else {
                    getActionButton(ScreenChat.this).setImageResource(2131231308);
                    getActionButton(ScreenChat.this).setId(R.id.view_action_1);

                    long curTime = System.currentTimeMillis();

                    // Throttles the "composing" state to at most one send per 2000 ms of typing,
                    // e.g. keystrokes at 0, 1500 and 2600 ms send only at 0 and 2600.
                    if (getChatService(ScreenChat.this) != null &&
                            !getChatService(ScreenChat.this).isGroup() &&
                            (curTime - lastTouchTime) > 2000) {
                        getChatService(ScreenChat.this).sendChatState(true);
                        // lastTouchTime is updated only when a state is actually sent, so the 2000
                        // ms window counts from the last send, not the last keystroke.
                        lastTouchTime = curTime;
                    }
                }
                // The click listener follows the button id set just above; view_action_1 (text
                // present) gets the send handler, view_action_2 the other one. An id outside these
                // two keeps whatever listener it had.
                if (getActionButton(ScreenChat.this).getId() == R.id.view_action_1)
                    getActionButton(ScreenChat.this).setOnClickListener(getSecondClickListener(ScreenChat.this));
                else if (getActionButton(ScreenChat.this).getId() == R.id.view_action_2)
                    getActionButton(ScreenChat.this).setOnClickListener(getFirstClickListener(ScreenChat.this));


                // Emoji spans are applied after every edit, so pasted or typed emoji codes render
                // inline immediately.
                EmojiHelper.addEmojiSpans(getApplicationContext(), editText);
            }
        });
        inputField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Touching the input jumps the list to its last message so the newest
                        // entries stay visible while the keyboard opens; with an empty adapter
                        // this asks for position -1.
                        getMessageList(ScreenChat.this).setSelection(getChatAdapter(ScreenChat.this).getCount() - 1);
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    default:
                        // Only down and up events request focus; every other motion is passed on
                        // untouched.
                        return false;
                }

                if (!v.hasFocus())
                    v.requestFocus();

                // Returning false leaves the touch to the text field itself so cursor placement
                // and selection still work.
                return false;
            }
        });

        // When Enter is set to send, a plain single-line text class is used so the keyboard offers
        // an action key instead of a newline.
        if (ServiceManager.getInstance().isEnterKeySend()) {
            inputField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        }
        inputField.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_ACTION_GO);
        inputField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (ServiceManager.getInstance().isEnterKeySend()) {
                    // Only the key-down half of Enter sends, so one press sends one message; the
                    // up event falls through and returns false.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        sendMessage(getInputText(ScreenChat.this).getText().toString());
                        return true;
                    }
                }
                return false;
            }
        });

        // The initial listener follows the id the button has in the layout, the same rule
        // afterTextChanged applies later.
        if (attachButton.getId() == R.id.view_action_1)
            attachButton.setOnClickListener(actionClickListener);
        else if (attachButton.getId() == R.id.view_action_2)
            attachButton.setOnClickListener(attachClickListener);

        emojiButton = findViewById(R.id.btnEmotion);
        emojiButton.setVisibility(NgnProject.isSgBuild ? View.GONE : View.VISIBLE);
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The emoji panel is not opened while the chat session is inactive.
                if (!getChatService(ScreenChat.this).isActive())
                    return;

                getChatActionMenu(ScreenChat.this).showEmojiPanel(getInputText(ScreenChat.this));
            }
        });


        buildMenuItems();
    }

    // Collects the list positions of plain text messages that contain the keyword
    private void buildSearchResults(String keyword) {
        ArrayList<Integer> temp = new ArrayList<Integer>();
        List<NgnHistorySMSEvent> data = chatAdapter.getEvents();
        for (int i=0; i<data.size(); i++) {
            String content = data.get(i).getContent();
            // Only content the processor classifies as 0 is searched; any other class is skipped.
            if(contentProcessor.classifyContent(content) != 0) {
                continue;
            }
            // The content is lowercased but the keyword is not, so the keyword has to be passed in
            // lowercase to match.
            if (!content.toLowerCase().contains(keyword)) {
                continue;
            }



            // Positions index the adapter's event list, in ascending order, and exclude any list
            // header views.
            temp.add(i);
        }

        // The result replaces the previous set as a whole; an empty list means no matches and
        // makes navigation a no-op.
        highlightedPositions = temp;
    }

    static ConnectionCallback getChatRoomMonitor(ScreenChat chat) {
        return chat.chatRoomMonitor;
    }

    private void navigateSearch(boolean isNext) {
        // Nothing to navigate without matches.
        if (highlightedPositions == null || highlightedPositions.size() <= 0)
            return;

        // currentIndex has to point into the match list; an out-of-range index stops navigation
        // instead of being clamped.
        if (currentIndex < 0 || currentIndex > highlightedPositions.size() - 1)
            return;

        // Posted to the list so scrolling runs after pending layout passes.
        messageList.post(new Runnable() {
            @Override
            public void run() {
                // With a single match both directions just re-show that match and currentIndex is
                // left alone.
                if (highlightedPositions.size() == 1) {
                    scrollAndHighlight(ScreenChat.this, (Integer) highlightedPositions.get(0),
                            getFirstVisibleIndex(ScreenChat.this), getLastVisibleIndex(ScreenChat.this));
                } else {
                    if (isNext) {
                        // Navigation stops at either end rather than wrapping around.
                        if (currentIndex == highlightedPositions.size() - 1)
                            return;

                        currentIndex++;
                    } else {
                        if (currentIndex == 0)
                            return;

                        currentIndex--;
                    }

                    scrollAndHighlight(ScreenChat.this, (Integer) highlightedPositions.get(currentIndex),
                            getFirstVisibleIndex(ScreenChat.this), getLastVisibleIndex(ScreenChat.this));
                }
            }
        });
    }

    private void setupHeader() {
        setupMessageList();
        View headerView = findViewById(R.id.main_linearLayout_principal1);
        subtitleView = findViewById(R.id.screenchat_tvComposing);
        timeView = findViewById(R.id.screenchat_tvNewMessage);
        highlightedPositions = new ArrayList<>();
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the new-message notice scrolls smoothly to the last row.
                if (getMessageList(ScreenChat.this) != null) {
                    getMessageList(ScreenChat.this).smoothScrollToPosition(getMessageList(ScreenChat.this).getCount() - 1);
                }
            }
        });

        titleView = headerView.findViewById(R.id.screen_chat_connection_status);
    }

    private void setTitleEditable(boolean canTouch, ImageView imageView) {
        messageEditText.setFocusable(canTouch);
        messageEditText.setFocusableInTouchMode(canTouch);
        messageEditText.setGravity(Gravity.CENTER);
        if (canTouch) {
            // For a group with no name set, the field is cleared so editing starts empty rather
            // than from a placeholder title.
            if (chatManager.isGroup()) {
                NgnGroupChat group = NotificationEngine.getInstance().getGroupManager().findGroupChat(chatManager.getTargetJid());
                if (group != null && TextUtils.isEmpty(group.getName())) {
                    messageEditText.getEditableText().clear();
                }
            }
            // Restores the background and key listener captured in setupSlidingMenu, undoing the
            // read-only state set in the else branch.
            messageEditText.setBackgroundDrawable(defaultBackground);
            messageEditText.setKeyListener(digitsKeyListener);
            messageEditText.setTypeface(Typeface.DEFAULT);
            if (callButton != null)
                callButton.setImageResource(2131230826);
            micButton.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams imageViewLayoutParams = (RelativeLayout.LayoutParams) callButton.getLayoutParams();
            // Passing 0 removes the right/end alignment so the button can sit left of the cancel
            // icon instead.
            imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
            imageViewLayoutParams.setMargins(0, 0, 15, 0);
            imageViewLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.ivCancel);
            callButton.setLayoutParams(imageViewLayoutParams);
        } else {
            micButton.setVisibility(View.GONE);
            messageEditText.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            // A null key listener makes the field read-only while keeping it visible as a bold
            // title.
            messageEditText.setKeyListener(null);

            messageEditText.setTextSize(16);
            messageEditText.setTypeface(null, Typeface.BOLD);
            int padding = UiHelper.dpToPixels(this, 10);
            // Bottom padding is only added for groups, matching their vertical centring below.
            messageEditText.setPadding(0, padding, padding, chatManager.isGroup() ? padding : 0);
            if (callButton != null)
                callButton.setImageResource(2131230827);
            ((RelativeLayout.LayoutParams) messageEditText.getLayoutParams())
                    .addRule(chatManager.isGroup() ? RelativeLayout.CENTER_VERTICAL : RelativeLayout.ALIGN_PARENT_LEFT, -1);
            ((RelativeLayout.LayoutParams) callButton.getLayoutParams())
                    .addRule(!chatManager.isGroup() ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.CENTER_VERTICAL, -1);
            RelativeLayout.LayoutParams imageViewLayoutParams = (RelativeLayout.LayoutParams) callButton.getLayoutParams();
            imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            imageViewLayoutParams.setMargins(0, 0, 0, 0);
            // Passing 0 clears the LEFT_OF rule set in editable mode, so the two modes can be
            // toggled repeatedly.
            imageViewLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
            callButton.setLayoutParams(imageViewLayoutParams);
        }
    }

    static View.OnTouchListener getTouchListenerB(ScreenChat chat) {
        return chat.touchListenerB;
    }

    private void addEndTimeEvent() {
        NotificationEngine engine = NotificationEngine.getInstance();
        NgnHistorySMSEvent event = null;
        NgnGroupChat group = engine.getGroupManager().findGroupChat(chatManager.getTargetJid());
        long endTime = 0;
        if (group != null)
            endTime = group.getEndMeetingTime();

        if (endTime > 0) {
            // A group end time above 0 takes precedence; the meeting record is consulted only when
            // no end time is stored.
            event = ChatSession.createFormattedTimeEvent(chatManager.getTargetJid(), endTime);
        } else {
            MCUMeeting meeting;
            meeting = engine.getMeetingManager().findMeeting(ChatUtils.normalizeAddress(chatManager.getTargetJid()));
            if (meeting != null && meeting.getStatus() == MCUMeeting.Status.History) {
                // Duration is in seconds and created time in milliseconds, e.g. created 1,000,000
                // ms with duration 90 gives 1,090,000 ms.
                endTime = meeting.getCreatedTime() + meeting.getDuration() * 1000;
                // A zero duration leaves endTime equal to the created time, and no end event is
                // added.
                if (endTime != meeting.getCreatedTime()) {
                    event = ChatSession.createFormattedTimeEvent(chatManager.getTargetJid(), endTime);
                }
            }
        }

        if (event != null)
            addMessageToList(event);
    }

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
        messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Header views take the first positions, so they are subtracted to get an adapter
                // index; long presses on a header are ignored.
                position = position - getMessageList(ScreenChat.this).getHeaderViewsCount();

                if (position < 0)
                    return false;

                editingEvent = getChatAdapter(ScreenChat.this).getItem(position);
                // Only non-media messages get a context menu; editingEvent is still set for media
                // items.
                if (!ChatUtils.isMediaType(editingEvent.getImType())) {
                    registerForContextMenu(view);
                }

                // Returning false lets the platform go on to show the context menu just
                // registered.
                return false;
            }
        });
    }

    static String getLastKeyword(ScreenChat chat) {
        return chat.lastKeyword;
    }

    private void setupSlidingMenu() {
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(1);
        slidingMenu.setTouchModeAbove(1);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(this, 1);
        slidingMenu.setMenu(R.layout.screen_chat_setting);
        // Sliding by gesture is turned off, so the settings menu only opens through code.
        slidingMenu.setSlidingEnabled(false);

        scrollView = (ScrollView) findViewById(R.id.scroll);
        avatarView = scrollView.findViewById(R.id.contact_item_avatar);
        messageEditText = scrollView.findViewById(R.id.contact_item_name);
        durationView = scrollView.findViewById(R.id.jid);
        // The visible-password variation disables suggestions and auto-correction on the name
        // field.
        messageEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // The original background and key listener are stored so setTitleEditable can restore them
        // after making the field read-only.
        defaultBackground = messageEditText.getBackground();
        digitsKeyListener = messageEditText.getKeyListener();
        callButton = scrollView.findViewById(R.id.ivUpdate);
        micButton = scrollView.findViewById(R.id.ivCancel);
        sizeView = scrollView.findViewById(R.id.tvNotice);
        chatRootView = scrollView.findViewById(R.id.meeting_red_dot);
        typingIndicator = scrollView.findViewById(R.id.tvMemberNumber);
        headerView = scrollView.findViewById(R.id.tvClearMessage);
        titleText = scrollView.findViewById(R.id.tvClearMessageAndLeave);
        groupNameView = scrollView.findViewById(R.id.tvSearchMessage);
        muteNotificationBox = scrollView.findViewById(R.id.cbMuteNotification);
        burnBox = scrollView.findViewById(R.id.cbBlockChatFriend);
        forwardBox = scrollView.findViewById(R.id.cbBurnMessage);
        autoTranslationBox = scrollView.findViewById(R.id.cbAutoTranslation);
        reportView = scrollView.findViewById(R.id.tvReport);

        gridView = (ExpandableGridView) findViewById(R.id.grid_view);
        if (isSettingsHidden) {
            ((View) gridView.getParent()).setVisibility(View.GONE);
        }
        // Must run after all the views above are looked up, since setTitleEditable and
        // updateMenuVisibility touch them directly.
        setTitleEditable(isKeyboardVisible, null);

        updateMenuVisibility();
        applyMenuState();
    }

    static TextView getSubtitleView(ScreenChat chat) {
        return chat.subtitleView;
    }

}
