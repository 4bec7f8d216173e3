package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.ChatActionMenu;
import com.pelnerio.norlevan.customview.slidingmenu.SlidingMenu;
import com.pelnerio.norlevan.im.ChatAdapter;
import com.pelnerio.norlevan.im.ChatEngine;
import com.pelnerio.norlevan.im.ChatSession;
import com.pelnerio.norlevan.im.ChatStartingTask;
import com.pelnerio.norlevan.im.ImHistoryManager;
import com.pelnerio.norlevan.maps.LocationService;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.runtimepermission.RuntimePermissionHandler;
import com.pelnerio.norlevan.service.ChatSettings;
import chatui.ChatActionListener;
import chatui.ChatEventSource;
import app.ar.ChatUtils;
import contacts.ContactDirectory;
import app.dorvoria.MeetingGroups;
import app.dorvoria.RoomInfoCache;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import app.settings.UserAccount;
import app.util.AsyncTaskHelper;
import app.util.UiHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;

public class ScreenChat
extends BaseScreen
implements ChatEventSource.ChatEventListener,
ChatActionListener,
Observer,
OnGetGeoCoderResultListener,
CompoundButton.OnCheckedChangeListener {

	private View chatRootView, footerView, spacerView;
    private EditText titleEditText;
    private TextView countText, titleText, timeView, typingIndicator;
	private TextView durationView, noticeView , reportView;

	private ImageView editButton;
    private ImageView cancelButton;
    ActionBar actionBar;
	private ChatAdapter chatAdapter;
    private ChatSession chatSession;
	private ListView messageList;
	private ScrollView scrollView;
    SearchView searchView;

    public  ChatSettings   chatSettings;

    private CheckBox     translateBox, blockBox, burnBox, muteBox;
	boolean              isAtBottom;
	private boolean      isChatActive;
     int                    screenWidth, currentIndex;
	private ChatActionMenu actionPanel;

    private TextView   headerView, groupNameView;
	private ImageView  attachButton;
	private LocationService.SourceService locationSource;
	private ArrayList  fileUris;
    private Context    context;
    private NgnGroupChat    groupChat;
    private View bottomBar;

    private final int requestCodeCamera;
    private final int mediaRequestCode;
	private final int minItems;
	private final int maxItems;
	private final int contactRequestCode;

    private int unreadPosition;
	private int pendingIndex;
    private boolean canPlayAudio;
    boolean isEditingTitle;

    boolean isAutoScroll;
	private boolean isTyping;
	private boolean isLocking, isEditing;
    private SlidingMenu slidingMenu;

    public NgnHistorySMSEvent editingEvent;
    private AvCallSession sipSession;

    private Handler uiHandler;
    private  String pendingCaption;
    private ContactDirectory    contactDirectory;
    boolean isSearchMode;

    private MCUMeetingParticipantList participantList;
    private RuntimePermissionHandler.PermissionCallback permissionCallback;
    private boolean isLocating;
    String initialSearch;
    private static String currentPartnerId;
    MenuItem downItem;
    private View.OnTouchListener touchListener;
    private View.OnClickListener attachClickListener;

    private void setupListeners() {
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                getSlidingMenu(ScreenChat.this).setSlidingEnabled(true);
                updateInputState(ScreenChat.this, false);
            }
        });

        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                getSlidingMenu(ScreenChat.this).setSlidingEnabled(false);

                // The soft keyboard is hidden only when the menu is really closed at this point.
                boolean open = isMenuOpen(ScreenChat.this);
                if (!open) {
                    hideSoftInput(true);
                }

                // An unfinished title edit, or an emptied title, is reverted to the action bar
                // title when the menu closes.
                if (isEditingTitle || TextUtils.isEmpty(getTitleEditText(ScreenChat.this).getText().toString()))
                {
                    setEditState(ScreenChat.this, !isEditingTitle, getEditButton(ScreenChat.this));
                    ScreenChat.getTitleEditText(ScreenChat.this).setText(actionBar.getTitle());
                    isEditingTitle =false;
                }
            }
        });

        titleEditText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!isEditingTitle) {
                    UiHelper.showToast(v.getContext(), getChatSession(ScreenChat.this).getTargetJid(), 1);
                }

                return false;
            }
        });

        // The checkboxes get their stored values before their listeners are attached, so restoring
        // them does not write the settings back.
        muteBox.setChecked(chatSettings.isMuted(chatSession.getTargetJid()));
        blockBox.setChecked(chatSettings.isBlocked(chatSession.getTargetJid()));
        burnBox.setChecked(chatSettings.isBurn(chatSession.getTargetJid()));

        burnBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chatSettings.addBurn(getChatSession(ScreenChat.this).getTargetJid(), false);
                } else {
                    chatSettings.removeBurn(getChatSession(ScreenChat.this).getTargetJid(), false);
                }
            }
        });

        ((ViewGroup)burnBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("jid", getChatSession(ScreenChat.this).getTargetJid());
                showScreen(ScreenBurnMessageSettings.class, bundle);
            }
        });

        // The translate row stays in its default visibility and has no listener unless translation
        // is available for the account.
        if (UserAccount.getInstance().isTransAvailable()) {
            translateBox.setChecked(chatSettings.isAutoTranslation(chatSession.getTargetJid()));

            translateBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    chatSettings.setAutoTranslation(getChatSession(ScreenChat.this).getTargetJid(), isChecked);
                }
            });

            ((ViewGroup)translateBox.getParent()).setVisibility(View.VISIBLE);
            ((ViewGroup)translateBox.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getTranslateBox(ScreenChat.this).toggle();
                }
            });
        }

        ((ViewGroup)noticeView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNoticeBadge(ScreenChat.this).setVisibility(View.GONE);
                getNoticePanel(ScreenChat.this).setVisibility(View.GONE);
                // Opening the notice clears the per-room flag, so the badge stays hidden after
                // this visit.
                RoomInfoCache.getInstance().putFlag(getChatSession(ScreenChat.this).getTargetJid(), false);

                Bundle bundle = new Bundle();
                bundle.putString("jid", getChatSession(ScreenChat.this).getTargetJid());
                showScreen(ScreenGroupNotice.class, bundle);
            }
        });

        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshParticipants(ScreenChat.this);
            }
        });

        String reportUrl = NotificationEngine.getInstance().getPreferences().getString("report_url", "");

        // Without a report URL the view is hidden, but its click listener is still attached.
        if (TextUtils.isEmpty(reportUrl)) {
            reportView.setVisibility(View.GONE);
        }

        reportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String lang = getString(R.string.language_code);
                // The language code is appended as a query parameter, for example reportUrl +
                // "?lang=en".
                String url = reportUrl +"?lang=" + lang;
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(it);
            }
        });

        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the title asks about leaving only in group chats; in one-to-one chats it
                // does nothing.
                if (getChatSession(ScreenChat.this).isGroup()) {
                    promptLeave(ScreenChat.this);
                }
            }
        });

        muteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    chatSettings.removeMute(getChatSession(ScreenChat.this).getTargetJid());
                } else {
                    chatSettings.addMute(getChatSession(ScreenChat.this).getTargetJid());
                }
            }
        });

        ((ViewGroup)muteBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMuteBox(ScreenChat.this).toggle();
            }
        });

        blockBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    chatSettings.removeBlock(getChatSession(ScreenChat.this).getTargetJid());
                } else {
                    chatSettings.addBlock(getChatSession(ScreenChat.this).getTargetJid());
                }
            }
        });

        ((ViewGroup)blockBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBlockBox(ScreenChat.this).toggle();
            }
        });

        groupNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMenuMode(ScreenChat.this, true);

                invalidateOptionsMenu();

                if (null != getSlidingMenu(ScreenChat.this)) {
                    getSlidingMenu(ScreenChat.this).closeMenu();
                    getSlidingMenu(ScreenChat.this).setSlidingEnabled(false);
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // An empty title blocks both entering and leaving edit mode.
                if (TextUtils.isEmpty(getTitleEditText(ScreenChat.this).getText().toString()))
                {
                    return;
                }

                setEditState(ScreenChat.this, !isEditingTitle, (ImageView)v);

                // isEditingTitle still holds its value from before this click, so true here means
                // the user is confirming an edit. The flag is flipped only at the end.
                if (isEditingTitle && !TextUtils.isEmpty(getTitleEditText(ScreenChat.this).getText().toString())) {
                    final String text = ScreenChat.getTitleEditText(ScreenChat.this).getText().toString();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the subject change is rejected, a toast is shown but the edit
                            // state has already been switched back.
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

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling always ends editing and puts back the action bar title.
                setEditState(ScreenChat.this, !isEditingTitle, (ImageView)v);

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
        return scrn.isMediaPending();
    }

    public static final void openChat(Activity context, Object targetId) {
        openChatWith(context, targetId, null);
    }

    static ImageView getEditButton(ScreenChat scrn) {
       return scrn.editButton;
    }

    static boolean checkTextPending(ScreenChat scrn) {
        return scrn.isTextPending();
    }

    private static final void openChatWith(Activity context, Object targetId, Object shareData) {
        showChat(context, targetId, shareData, null);
    }

    static ArrayList getFileUris(ScreenChat scrn) {
        return scrn.fileUris;
    }

    static void refreshSelection(ScreenChat scrn, int checkedIndex) {
        scrn.refreshItems(checkedIndex);
    }

    /**
     * Routes a chat request by target type: a String opens a one-to-one ScreenChat directly, an
     * ArrayList of members first creates a group chat through ChatStartingTask. A null bundle is
     * replaced with an empty one so the keys below can always be written.
     */
    private static final void showChat(final Activity context, final Object targetId, final Object shareData, Bundle bundle) {
        if (null == bundle) {
            bundle = new Bundle();
        }

        boolean isGroupChat = false;

        // Any other target type adds no "chat.partnerid" key and leaves isGroupChat false.
        if (targetId instanceof String) {
            bundle.putString("chat.partnerid", (String) targetId);
        } else  if (targetId instanceof ArrayList) {
            isGroupChat = true;
            bundle.putStringArrayList("chat.partnerid", (ArrayList) targetId);
        }

        // Share data of any type other than Uri, ArrayList, String or NgnHistorySMSEvent is
        // dropped without error.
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
            // The group is created under a timestamp-based name with the alt suffix, not under a
            // name derived from its members.
            final ChatStartingTask task = new ChatStartingTask(context, ChatUtils.withAltSuffix(ChatUtils.generateTimestampName()));
            Bundle extra = new Bundle();
            extra.putInt("code", 0);
            extra.putBoolean("clear", true);
            extra.putBoolean("owner", true);
            task.setExtras(extra);
            task.setMembers((ArrayList)targetId);
            // The progress dialog is only requested while the calling activity is not finishing,
            // since a dialog cannot be shown on a finishing activity.
            task.setShowDialog(!context.isFinishing());
            task.setListener(new ChatStartingTask.ChatStartingListener() {
                @Override
                public void onChatStarted(final String chatId, int byWho) {
                    // A byWho of 0 means the chat could not be started; any other value counts as
                    // success.
                    if (byWho != 0) {
                        // The group record and its first outgoing event are added only when the
                        // chat id is not yet known locally, so a repeated callback for the same id
                        // does not add a duplicate group or message.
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

                        // When called from inside a chat screen, that screen is closed before the
                        // new group chat opens, so only one ScreenChat stays on the back stack.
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
            // The activity is only started when the bundle holds at least one key. A target of an
            // unsupported type with no share data and no caller bundle opens nothing.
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
     * Builds the member list for a group. When requireAll is true, an "everyone" entry is added
     * and the current user is skipped. A non-owner in a chairman-only group gets just "everyone"
     * plus the admins.
     */
    private MCUMeetingParticipantList buildMemberList(NgnGroupChat groupChat, boolean requireAll) {
        MCUMeetingParticipantList mcuList = new MCUMeetingParticipantList();

        List<NgnContact> members = ChatUtils.getGroupMemberContacts(groupChat);
        List<NgnContact> admins  = ChatUtils.getAdminContacts(groupChat);
        // The current user is appended to the list returned for the group, so that list is changed
        // in place.
        members.add(UserAccount.getInstance().getContact());

        boolean owner = false;
        for (NgnContact contact : admins) {
            // Owner here means the current user appears among the admins.
            if (contact.getUserId().equals(getEngine().getUserIdentity())) {
                owner =true;
                break;
            }
        }

        if (requireAll) {
            // The empty user id for "everyone" keeps it from matching the self-skip check below.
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

        // With requireAll false, self is kept in the list, so the caller gets every member
        // including the current user.
        for (NgnContact contact : members) {
            if (requireAll && contact.getUserId().equals(UserAccount.getInstance().getContact().getUserId()))  // ignore self
            { continue; }
            mcuList.addParticipant(new MCUMeetingParticipant(contact));
        }
        return mcuList;
    }

    /**
     * Reuses the on-screen row when the index is visible. Otherwise a detached row is built from
     * the adapter. For example, with first = 10 and 5 children, indices 10 to 14 map to children 0
     * to 4.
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
     * Nothing is asked when the list is empty; only a toast is shown.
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
                        // The last call event is read before all events are removed, so it can be
                        // written back afterwards and the call record survives the wipe.
                        NgnHistorySMSEvent lastCall = getLastCallEvent(ScreenChat.this);

                        chatAdapter.removeAllEvents();

                        if (null != lastCall && !checkTextPending(ScreenChat.this)) {
                            ImHistoryManager.getInstance().addMessage(lastCall);
                        }

                        // When media is pending, the screen closes after the wipe.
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
        scrn.handleChatCreated(chatJid);
    }

    /**
     * "Everyone" always comes first with status 0. After it come the chairmen in a chairman-only
     * group, or the other joined members otherwise.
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
     * Same as buildParticipantList, but always lists the joined members, whatever the group mode.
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
     * The task is created here but not started. On success it replaces the current session and
     * rebinds the adapter. For a group it also fetches room info in the background before
     * handleChatCreated runs.
     */
    private ChatStartingTask createChatTask(Activity activity, String name, final String jid) {
        final ChatStartingTask task = new ChatStartingTask(activity, name);
        task.setListener(new ChatStartingTask.ChatStartingListener() {
            @Override
            public void onChatStarted(final String chatJid, int byWho) {
                AppLog.debug("SCREENCHAT @getTask , chatJid = " + chatJid + ", code = " + byWho);

                if (byWho != 0) {
                    // The session is swapped before the adapter is updated so the adapter is bound
                    // to the new chat jid.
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
                                    // A jid that fails stringprep is only logged;
                                    // handleChatCreated still runs because the task always returns
                                    // TRUE.
                                    RoomInfoCache.getInstance().fetchRoomInfo(JidCreate.g(chatJid));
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

    public static final void openChatWithBundle(Activity activity, Object targetId, Object shareData, Bundle bundle) {
        showChat(activity, targetId, shareData, bundle);
    }

    static ContactDirectory getContactDirectory(ScreenChat screenChat) {
        return screenChat.contactDirectory;
    }

    static void routeCameraIntent(ScreenChat scrn, Intent it) {
        scrn.handleCameraIntent(it);
    }
}
