/*
 * Plays an RTSP stream, taken from the launching intent, on a SurfaceView and, when a meeting id
 * is supplied, shows a group chat for that meeting beside it. The surface callback starts playback
 * once a surface exists and stops it when the surface goes away, and decoder format changes resize
 * the view to the video's aspect ratio. With a meeting id, onCreate resolves the meeting on a
 * background thread, and initIMChat registers this activity as an observer of the history manager,
 * builds the chat adapter and starts a ChatStartingTask. After that, update routes added, updated
 * and deleted history events into the list on the UI thread. On leaving, the chat is left, and the
 * local media files and the conversation are deleted if the current user is not one of the
 * meeting's participants.
 */
package com.pelnerio.molive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.ar.ChatUtils;
import app.chat.EndlessScrollListener;
import app.chat.EventDirection;
import app.chat.ui.ChatAdapter;
import app.meeting.api.MeetingApi;
import app.dorvoria.RoomInfoCache;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import app.util.AsyncTaskHelper;

import com.norlevan.rtsp.RtspClient;
import com.norlevan.rtsp.codec.VideoDecodeThread;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.ChatEngine;
import com.pelnerio.norlevan.im.ChatSession;
import com.pelnerio.norlevan.im.ChatStartingTask;
import com.pelnerio.norlevan.im.ImHistoryManager;
import com.pelnerio.norlevan.mcu.MCUMeeting;

import java.io.File;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.services.impl.HistoryServiceImpl;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;

/**
 * Acts as the Observer of ImHistoryManager, so update is called for history changes from
 * registration in initIMChat until onDestroy removes it.
 */
public class VideoActivity extends AppCompatActivity implements Observer {

    private DrawerLayout drawerLayout;
    private ViewGroup rightDrawer;
    ListView listView;

    Context context;
    private EndlessScrollListener scrollListener;
    private ChatAdapter adapter;
    private TextView toastTextView;

    /**
     * Created with the activity and reused for every surface; its listeners are attached in
     * surfaceCreated, just before play.
     */
    private RtspClient rtspClient = new RtspClient();
    private SurfaceView surfaceView;
    private Surface surface;
    /**
     * Written from the background task in onCreate, so it stays null until that task finishes;
     * deleteMeetingMessages does nothing while it is null.
     */
    private MCUMeeting meeting;
    /**
     * Starts as the "url" extra but is replaced by the intent's data string when the action is
     * ACTION_VIEW.
     */
    private String url;
    private String meetingId;
    /**
     * Created in initIMChat and replaced in onChatStarted when the start code is non-zero; it
     * stays null when no meeting id was given.
     */
    private ChatSession chatGroup;

    /**
     * Set only by onBackPressed; the meeting-loading task reads it to decide whether to clean up
     * right away.
     */
    private boolean finishRequested;
    /**
     * Filled from EXTRA_STREAM when the activity is started with ACTION_SEND.
     */
    private Uri fileUri;
    /**
     * Holds the ImHistoryManager singleton only after initIMChat has run; otherwise it is null,
     * which is why onDestroy checks it.
     */
    ImHistoryManager chatManager;

    /**
     * Static accessors and setters that take the activity as an argument; the anonymous listeners
     * and tasks below reach private state through them.
     */
    static Surface getSurface(VideoActivity activity) {
        return activity.surface;
    }

    static SurfaceView getSurfaceView(VideoActivity activity) {
        return activity.surfaceView;
    }

    static EndlessScrollListener getScrollListener(VideoActivity activity) {
        return activity.scrollListener;
    }

    static VideoDecodeThread.VideoDecodeListener getDecodeListener(VideoActivity activity) {
        return activity.decodeListener;
    }

    static ChatAdapter getAdapter(VideoActivity activity) {
        return activity.adapter;
    }

    static void setChatGroup(VideoActivity activity, ChatSession chatSession) {
        activity.chatGroup = chatSession;
    }

    static void setMeeting(VideoActivity activity, MCUMeeting meeting) {
        activity.meeting = meeting;
    }
    static boolean isFinishRequested(VideoActivity activity) {
                                return activity.finishRequested;
                                                                               }
    static ChatSession getChatGroup(VideoActivity activity) {
        return activity.chatGroup;
    }

    static String getMeetingId(VideoActivity activity) {
        return activity.meetingId;
    }

    static String getUrl(VideoActivity activity) {
        return activity.url;
    }

    static MCUMeeting getMeeting(VideoActivity activity) {
        return activity.meeting;
    }

    static RtspClient getRtspClient(VideoActivity activity) {
        return activity.rtspClient;
    }

    static RtspClient.RtspListener getRtspListener(VideoActivity activity) {
        return activity.rtspListener;
    }


    static void setSurface(VideoActivity activity, Surface surface) {
        activity.surface = surface;
    }

    /**
     * Runs the message cleanup; callers invoke it from doInBackground, so the file deletions
     * happen off the UI thread.
     */
    static void cleanUpMessages(VideoActivity activity) {
        activity.deleteMeetingMessages();
    }

    static void notifyListChanged(VideoActivity activity, int count) {
                                activity.onListChanged(count);
                                                                                                                                            }
    /**
     * Raises the flag before finishing, so a meeting lookup that completes afterwards still runs
     * the cleanup.
     */
    @Override
    public void onBackPressed() {
        finishRequested = true;
        super.onBackPressed();
    }

    /**
     * Removes the local media files and the stored conversation for this meeting's chat, but only
     * for a user who is absent from the participant list; participants keep their history. It
     * relies on chatManager and chatGroup being set, which initIMChat does.
     */
    private void deleteMeetingMessages() {
        if (meeting != null) {
            if (!meeting.getParticipants().isParticipantExisted(NotificationEngine.getInstance().getUserIdentity())) {
                List<NgnHistoryEvent> eventList = chatManager.getMessagesByParty(chatGroup.getTargetJid());
                for (NgnHistoryEvent event: eventList) {
                    // Every event is cast to NgnHistorySMSEvent; an event of any other history
                    // type would throw ClassCastException here.
                    NgnHistorySMSEvent smsevent = (NgnHistorySMSEvent) event;
                    if (!ChatUtils.isMessageEvent(smsevent)) {
                        continue;
                    }
                    // Outgoing events are skipped unless their IM type is 2, while incoming events
                    // of any type go on to the path check. For example, an outgoing type-2 event
                    // with a local path loses both its file and its thumbnail, and an incoming
                    // event with a path loses only its file.
                    boolean bOutgoing = EventDirection.isOutgoing(smsevent);

                    if (bOutgoing && smsevent.getImType() != 2) {
                        continue;
                    }
                    if (TextUtils.isEmpty(smsevent.getLocalPath())) {
                        continue;
                    }
                    deleteFileFromPath(smsevent.getLocalPath());
                    if (bOutgoing && smsevent.getImType() == 2) {
                        deleteFileFromPath(smsevent.getImageThumbnail());
                    }
                }
                // Clears the whole conversation for the target JID after the file loop, whatever
                // the individual deletions returned.
                boolean dd = chatManager.clearConversation(chatGroup.getTargetJid());
                log("@deleteMessage success ? "+dd);
            } else { //khong xoa du lieu
                log("@deleteMessage DO NOTHING");
            }
        } else {
            log("@deleteMessage meeting == NULLLLLL");
        }
    }

    /**
     * Logs at error level under the "livechat" tag, prefixed with the class name.
     */
    static void log(String message) {
        Log.e("livechat", VideoActivity.class.getSimpleName() + " "+message);
    }

    /**
     * Sets the listeners before play, so status and decoder callbacks from the very start of the
     * connection reach this activity.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            setSurface(VideoActivity.this, holder.getSurface());
            getRtspClient(VideoActivity.this).setRtspListener(getRtspListener(VideoActivity.this));
            getRtspClient(VideoActivity.this).setDecoderListener(getDecodeListener(VideoActivity.this));

            // The URL is parsed here at the moment the surface is created, so it must already have
            // been set by onCreate.
            getRtspClient(VideoActivity.this).play(getSurface(VideoActivity.this), Uri.parse(getUrl(VideoActivity.this)), "", "", "rtsp-client-android");

            // With playEnabled left at true, both playback flags are switched on immediately after
            // play is requested.
            if (playEnabled) {
                getRtspClient(VideoActivity.this).setPlayback(true, true);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Calls stop only when a stream is running, so destroying a surface whose connection
            // never came up skips stop.
            if (getRtspClient(VideoActivity.this).isStreaming()) {
                getRtspClient(VideoActivity.this).stop();
            }
        }
    };

    private boolean playEnabled = true;

    private RtspClient.RtspListener rtspListener = new RtspClient.RtspListener() {

        @Override
        public void onRtspStatusConnecting() {

        }

        @Override
        public void onRtspStatusConnected() {

        }

        @Override
        public void onRtspStatusDisconnected() {

        }

        @Override
        public void onRtspStatusDisconnecting() {

        }

        @Override
        public void onRtspStatusFailed(String error) {

        }

        @Override
        public void onRtspStatusFailedUnauthorized() {

        }
    };

    private VideoDecodeThread.VideoDecodeListener decodeListener = new VideoDecodeThread.VideoDecodeListener() {

        @Override
        public void onVideoDecoderStarted() {

        }

        @Override
        public void onVideoDecoderFailed(String error) {

        }

        @Override
        public void onVideoDecoderFirstFrameRendered() {

        }

        // Keeps the view's current width and derives its height from the video's ratio. For
        // example, a 1280x720 video gives a ratio of about 1.78, so a view 1080 pixels wide gets a
        // height of 1080 / 1.78 = 607. A height of 0 makes the ratio infinite, which gives a view
        // height of 0.
        @Override
        public void onVideoDecoderFormatChanged(final int width, final int height) {
            // set video surface aspect ratio when the video size is determined
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    float videoAspectRatio = (float) width / (float) height;
                    ((FrameLayout.LayoutParams) getSurfaceView(VideoActivity.this).getLayoutParams()).height = (int) (getSurfaceView(VideoActivity.this).getWidth() / videoAspectRatio);
                    getSurfaceView(VideoActivity.this).requestLayout();
                }
            });
        }

        @Override
        public void onVideoDecoderStopped() {

        }
    };

    /**
     * Without extras the activity finishes at once and sets nothing else up, so no surface
     * callback is registered and no playback starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
        } else {
            url = extras.getString("url");
            Log.e("live", "Path = " + url);
            Intent intent = getIntent();
            String action = intent.getAction();
            // The action can override the source: VIEW replaces the url with the data string, and
            // SEND keeps the shared stream URI in fileUri.
            if (!TextUtils.isEmpty(action)) {
                if (action.equals(Intent.ACTION_VIEW)) {
                    url = intent.getDataString();
                } else if (action.equals(Intent.ACTION_SEND)) {
                    fileUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                }
            }
                Toolbar toolbar = findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                getSupportActionBar();

                toastTextView = findViewById(R.id.toast_text_view);

                drawerLayout = findViewById(R.id.drawer_layout);
                rightDrawer = findViewById(R.id.right_drawer);

                drawerLayout.setScrimColor(0xff00ff00);

                surfaceView = findViewById(R.id.video_view);
                // Playback begins in surfaceCreated, so adding the callback after url is resolved
                // guarantees that play sees the final value.
                surfaceView.getHolder().addCallback(surfaceCallback);

                context = this;
            meetingId = extras.getString("meetingId");
            log("onCreate, meetingid = "+meetingId);
            // initViews runs here and again at the end of initIMChat; the second call looks up the
            // same views and sets the listeners and list height once more.
            initViews();
            // Chat and meeting lookups happen only for a non-empty meeting id; without one, the
            // chat list stays hidden and chatGroup, chatManager and the adapter stay null.
            if (!TextUtils.isEmpty(meetingId)) {
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        // Tries the meeting manager's local copy first and falls back to
                        // MeetingApi only when that returns null; this runs in doInBackground
                        // because the fallback is a remote call.
                        setMeeting(VideoActivity.this, NotificationEngine.getInstance().getMeetingManager().getMeetingById(getMeetingId(VideoActivity.this)));
                        if (getMeeting(VideoActivity.this)==null ) {
                            setMeeting(VideoActivity.this, MeetingApi.getMeetingInfo(getMeetingId(VideoActivity.this)));
                        }
                        log("@getMeetingInfo isFinishing ? "+isFinishing());
                        // If the user has already left by the time the meeting resolves, cleanup
                        // runs here, because cleanup started from onDestroy does nothing while
                        // meeting is still null.
                        if (isFinishing() || isFinishRequested(VideoActivity.this)) {
                            cleanUpMessages(VideoActivity.this);
                        }
                        return null;
                    }
                };
                AsyncTaskHelper.executeParallel(task);
                initIMChat();
            }
        }

    }

    /**
     * Returns true without inflating any menu resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_toggle_ratio) {
            return true;
        } else if (id == R.id.action_toggle_player) {
            return true;
        } else if (id == R.id.action_toggle_render) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes the observer first, so no further update calls arrive for a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        log("@onDestroy ");
        if (chatManager != null) {
            chatManager.deleteObserver(this);
        }
        // Leaving the chat and deleting the files run on a background task; chatGroup is non-null
        // only when initIMChat ran.
        if (chatGroup != null) {
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    boolean result = getChatGroup(VideoActivity.this).leaveChat();
                    log("LEAVE group chat done from onDestroy > " + result);
                    cleanUpMessages(VideoActivity.this);
                    return result;
                }
            };
            AsyncTaskHelper.executeParallel(task);
        }
        super.onDestroy();
    }

    /**
     * Expects a Bundle carrying one of the keys "add", "update" or "delete", checked in that
     * order, so only the first key present is handled; any other argument type throws
     * ClassCastException.
     */
    @Override
    public void update(Observable observable, Object o) {
        final Bundle bundle = (Bundle) o;
        ChatSession.writeBurnLog("SCREEN_CHAT check key: add="+bundle.containsKey("add")+", update="+bundle.containsKey("update")+", delete="+bundle.containsKey("delete"));

        if (bundle.containsKey("add")) {
            final NgnHistorySMSEvent event = (NgnHistorySMSEvent) bundle.getSerializable("add");
            Log.e("livechat", "SCREEN_CHAT receeived: " + event.getMessageInDetails());
            ChatSession.writeBurnLog("SCREEN_CHAT receeived: " + event.getMessageInDetails());
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only events whose remote party matches this chat's target JID, ignoring
                        // case, reach the list.
                        if(event.getRemoteParty().equalsIgnoreCase(getChatGroup(VideoActivity.this).getTargetJid())) {
                            // Types 9 and 7 are only added to the list. Any other type is added
                            // too, and then every message from that party is marked seen, unless
                            // the activity is finishing or an AV call session is active.
                            if (event.getImType() == 9 || event.getImType() == 7) {
                                addMessageToList(event);
                            }  else {
                                addMessageToList(event);
                                boolean isOnTop = VideoActivity.this.isFinishing();
                                AvCallSession activeSession = AvCallSession.findActiveSession();
                                if(!isOnTop && activeSession==null) {
                                    ImHistoryManager.getInstance().markAllSeen(event.getRemoteParty());
                                }

                            }
                        }
                    }
                });
        } else if(bundle.containsKey("update")){
            // Matching events are passed to updateMessageInList, which adds the event or replaces
            // an existing one.
            final NgnHistorySMSEvent event = (NgnHistorySMSEvent) bundle.getSerializable("update");

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(event.getRemoteParty().equalsIgnoreCase(getChatGroup(VideoActivity.this).getTargetJid())) {
                        updateMessageInList(event);
                    }
                }
            });
        } else if(bundle.containsKey("delete")){
            final NgnHistorySMSEvent event = (NgnHistorySMSEvent) bundle.getSerializable("delete");

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The adapter is null when no meeting id was given, because initIMChat never
                    // ran.
                    if (getAdapter(VideoActivity.this) != null) {
                        getAdapter(VideoActivity.this).removeEvent(event);
                    }
                }
            });
        }
    }

    /**
     * The order matters. chatGroup must exist before the adapter is built on it, and the adapter
     * must exist before onListChanged(0) dereferences it.
     */
    private void initIMChat() {
        log("initIMChat()");

        // The chat JID is derived from the meeting id with ChatUtils.withAltSuffix; the same JID
        // is used for the session and the starting task.
        String myChatJid = ChatUtils.withAltSuffix(meetingId);

        Bundle bundle = new Bundle();
        // The same extras bundle (code 0, clear false, owner false) goes to both the initial
        // session and the ChatStartingTask, whose extras are copied into the replacement session
        // in onChatStarted.
        bundle.putInt("code",0);
        bundle.putBoolean("clear", false);
        bundle.putBoolean("owner", false);

        chatGroup = new ChatSession(myChatJid);
        chatGroup.setExtras(bundle);

        chatManager = ImHistoryManager.getInstance();
        // Registering here makes update receive every history change; this activity stays the
        // observer until onDestroy removes it.
        chatManager.addObserver(this);

        adapter = new ChatAdapter(this, chatGroup);
        listView.setAdapter(adapter);

        // onLoadMore reports the adapter's current count, so onListChanged clears the events only
        // when the adapter is already empty.
        scrollListener = new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                notifyListChanged(VideoActivity.this,getAdapter(VideoActivity.this).getCount());
            }

            @Override
            public void onBottomChanged(boolean isBottom) {
            }
        };

        onListChanged(0);
        // The scroll listener is attached 100 ms later, so scroll events from before then do not
        // reach it.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setOnScrollListener(getScrollListener(VideoActivity.this));
            }
        }, 100);
        initViews();
        ChatStartingTask task = createChatTask(this,myChatJid,"");
        task.setExtras(bundle);
        // Asks the task to fetch the last week of history when it starts the chat.
        task.fetchLastWeekHistory = true;

        task.startTask();
    }

    private boolean shouldScrollToEnd() {
        return false;
    }

    /**
     * A count of 0 clears the adapter's event list in place; any other count leaves the list
     * unchanged.
     */
    private void onListChanged(int currentCount) {
        if (currentCount == 0) {
            getAdapter(VideoActivity.this).getEvents().clear();
        }
        if (currentCount == 0) {
            shouldScrollToEnd();
        }
    }

    /**
     * Builds a ChatStartingTask whose listener treats a non-zero code as a started chat and 0 as a
     * failure. On failure, a toast appears only if ChatEngine reports the chat as unavailable.
     */
    private ChatStartingTask createChatTask(Activity activity, final String chatJid, final String partyJid) {
        log("@getTask > " + chatJid);

        final ChatStartingTask task = new ChatStartingTask(activity, chatJid);
        task.setListener(new ChatStartingTask.ChatStartingListener() {

            @Override
            public void onChatStarted(String startedChatJid, int code) {
                log("onFinish > " + startedChatJid + ", code = " + code);
                AppLog.info("SCREENCHAT @getTask , chatJid = " + startedChatJid + ", code = " + code);
                if (code != 0) {
                    // Replaces the session with one for the JID the task actually started and
                    // points the adapter's sender at it, so later sends go to that JID.
                    setChatGroup(VideoActivity.this, new ChatSession(startedChatJid));
                    getChatGroup(VideoActivity.this).setExtras(task.getExtras());
                    if (getAdapter(VideoActivity.this) != null) {
                        getAdapter(VideoActivity.this).setMessageSender(getChatGroup(VideoActivity.this));
                    }
                    AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            // Room info is fetched only for group sessions, on a background
                            // thread; a JID that JidCreate rejects is printed and skipped, and the
                            // task still returns true.
                            if (getChatGroup(VideoActivity.this).isGroup()) {
                                try {
                                    RoomInfoCache.getInstance().fetchRoomInfo(JidCreate.from(startedChatJid));
                                } catch (XmppStringprepException e) {
                                    e.printStackTrace();
                                }
                            }
                            return true;
                        }


                        @Override
                        protected void onPostExecute(Boolean redirected) {
                            super.onPostExecute(redirected);
                        }
                    };
                    AsyncTaskHelper.executeParallel(task);
                } else {
                    if (ChatEngine.isChatUnavailable(startedChatJid)) {
                        Toast.makeText(AppContext.getContext(), R.string.string_can_not_create_chat, Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
        return task;
    }

    /**
     * Every type except 7 adds one to the scroll listener's offset before the adapter grows, then
     * the list scrolls to the new last item. It relies on initIMChat having created the scroll
     * listener and the adapter. When called from the UI thread, runOnUiThread runs the block at
     * once.
     */
    void addMessageToList(final NgnHistorySMSEvent ngnMessage) {
        HistoryServiceImpl.logHistory("CHAT","@addMessageToList "+ngnMessage.getMessageInDetails());
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ngnMessage.getImType() != 7 ) {
                    getScrollListener(VideoActivity.this).addScrollOffset(1);
                }
                getAdapter(VideoActivity.this).addEvent(ngnMessage);
                listView.smoothScrollToPosition(getAdapter(VideoActivity.this).getCount()-1);
            }
        });

    }

    /**
     * Missing files are ignored; a failed delete is only logged through its false result, and
     * exceptions such as SecurityException are printed.
     */
    public void deleteFileFromPath(String strFilePath) {
        File fileTmp = new File(strFilePath);
        if (fileTmp.exists()) {
            try {
                boolean success = fileTmp.delete();
                log("@deleteFileFromPath success ? "+ success + " path = "+strFilePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always adds one to the scroll offset, then adds or replaces the event and notifies the
     * adapter so the changed row is redrawn.
     */
    void updateMessageInList(final NgnHistorySMSEvent ngnMessage) {
               ((Activity)context).runOnUiThread(new Runnable() {
                                      @Override
                                      public void run() {
                                                             getScrollListener(VideoActivity.this).addScrollOffset(1);
                                         getAdapter(VideoActivity.this).addOrUpdateEvent(ngnMessage);
                                                                                           getAdapter(VideoActivity.this).notifyDataSetChanged();
                                                                                                             }
                          });
           }

    /**
     * Null, empty and whitespace-only input is ignored; otherwise the trimmed text is sent through
     * chatGroup, the returned event is stored through chatManager, and the input field is cleared.
     */
    public void sendMessage(String msg) {
        if (TextUtils.isEmpty(msg) || msg.trim().length()==0) {
            return;
        }
        msg = msg.trim();
        HistoryServiceImpl.logHistory("CHAT","@sendMessage "+msg);

        NgnHistorySMSEvent ngnMessage = chatGroup.sendTextMessageTo(msg, null);

        chatManager.addMessage(ngnMessage);
        messageInput.setText("");
    }

    EditText messageInput;
    View sendButton, cancelButton;
    /**
     * Without a meeting id, the list's parent container is hidden. With one, the send and cancel
     * buttons are wired and the list height is set to half the display height, for example 960 on
     * a display 1920 pixels high.
     */
    private void initViews() {
        listView = findViewById(android.R.id.list);

        if (TextUtils.isEmpty(meetingId)) {
            ((ViewGroup)(listView.getParent())).setVisibility(View.GONE);
        } else {
            messageInput = findViewById(R.id.message_content);
            sendButton = findViewById(R.id.sendButton);

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String msg = messageInput.getText().toString();
                    if (TextUtils.isEmpty(msg)) return;
                    // Sending also brings back the list if the cancel button had hidden it.
                    sendMessage(msg);
                    if (listView.getVisibility() == View.GONE) {
                        listView.setVisibility(View.VISIBLE);
                    }
                }
            });

            cancelButton = findViewById(R.id.btnCancel);
            // Toggles the list: a hidden list is shown again, and a visible list is hidden.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listView.getVisibility() == View.GONE) {
                        listView.setVisibility(View.VISIBLE);
                        return;
                    }
                    listView.setVisibility(View.GONE);
                }
            });

            int height = this.getWindowManager().getDefaultDisplay().getHeight();
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = height / 2;
            listView.setLayoutParams(params);
            log("Listview height = "+height);
        }
    }
}
