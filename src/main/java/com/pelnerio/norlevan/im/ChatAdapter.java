/*
 * Drives the rows of one chat conversation. It keeps a time-ordered list of message events for a
 * single session and, in getView, picks a layout and holder for each message type and direction,
 * then fills in status, labels, thumbnails and click actions. Once activate() has been called,
 * binding a row also starts work for it: uploads for outgoing attachments that are not yet sent
 * and downloads for incoming ones whose local file is missing. Upload callbacks, thumbnail tasks
 * and translation replies come back through replaceEvent, which swaps the event in by unique id
 * and writes it to the history manager. Voice notes share one MediaPlayer, whose progress reaches
 * the playing row as messages on the handler.
 */
package com.pelnerio.norlevan.im;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.androidnetworking.error.ANError;
import com.bumptech.glide.RequestBuilder;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.gif.GIFView;
import com.pelnerio.norlevan.screen.ScreenChat;
import com.pelnerio.norlevan.service.ChatSettings;

import app.settings.UserAccount;
import app.meeting.api.MeetingApi;
import app.conference.CallSessionHandler;
import app.ar.ChatUtils;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import app.download.Downloader;
import app.download.DownloaderRegistry;
import app.chat.AudioMessageHolder;
import app.chat.BaseMessageHolder;
import app.chat.EventDirection;
import app.chat.FileMessageHolder;
import app.chat.ImageMessageHolder;
import holder.LiveMessageHolder;
import app.chat.TextMessageHolder;
import app.chat.VCardMessageHolder;
import app.chat.VideoMessageHolder;
import image.glide2.ImageLoader;
import attachments.ThumbnailInfo;
import listener.ApiCallback;
import app.net.AppSetup;
import app.sms.SmsUploadManager;
import upload.UploadListener;
import upload.UploadManager;
import upload.Uploader;
import app.util.AsyncTaskHelper;
import app.util.MediaFileHelper;
import app.util.UiHelper;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.DateTimeUtils;
import org.norlevan.ngn.utils.HttpUtil;
import org.norlevan.ngn.utils.NgnStringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends BaseAdapter {
    public List tempItems = new ArrayList();
    public List selectedItems = new ArrayList();
    public List failedItems = new ArrayList();
    /**
     * Local paths of image events (type 2), or their remote URLs when no local file exists yet.
     * addDownloadPath fills it without duplicates and removeDownloadPath prunes both forms.
     */
    public ArrayList downloadPaths = new ArrayList();
    /**
     * True between an upload's onStart and its onSuccess or onFailed, and cleared by cancelUpload
     * and cancelSend. While it is true, bindMessage shows the waiting label on rows bound with
     * showWaiting.
     */
    public boolean uploading;
    /**
     * When this is true and a row is bound with showConfirm, bindMessage shows the waiting label
     * and turns off clicks on that row.
     */
    public boolean sending;
    public ChatSession session;
    /**
     * One player for every voice row. It is created lazily by the audio click or by stopPlayback,
     * so it may be null until the first of those runs.
     */
    MediaPlayer player;
    /**
     * Shared per conversation through the ChatUtils registry, keyed by the session's target jid.
     */
    SmsUploadManager uploadManager;
    /**
     * Width in pixels of the default display, read once when the adapter is built.
     */
    public final int screenWidth;
    final ImHistoryManager historyManager;
    /**
     * The one-second playback tick built by startProgressUpdate. stopPlayback keeps the reference
     * so it can remove the tick from the handler.
     */
    Runnable progressRunnable;
    ArrayList events;
    /**
     * Total length of the playing clip, formatted when playback starts. It is written back to the
     * row when playback ends.
     */
    String durationText;
    Uploader uploader;
    Downloader downloader;
    /**
     * Local path of the clip now playing, or null. The audio click compares against it so that
     * tapping the same clip again stops playback.
     */
    String playingPath;
    private LayoutInflater inflater;
    private AppCompatActivity activity;
    private ImAttachmentHelper attachmentHelper;
    /**
     * When set, getView draws this instance in place of the list entry that has the same unique
     * id.
     */
    private NgnHistorySMSEvent editingEvent;
    private boolean editMode = false;
    /**
     * False until activate(). It gates uploads, automatic media fetches, thumbnail tasks and the
     * video, audio and file click actions.
     */
    private boolean active;
    /**
     * True when the target jid contains "system_notification". In that case addEvent and addEvents
     * insert by start time instead of appending or prepending.
     */
    private boolean systemNotification = false;
    /**
     * The event that is uploading now, set in the upload onStart callback. getView draws this
     * instance in place of the list entry that has the same unique id, so progress set on it
     * shows.
     */
    private NgnHistorySMSEvent selectedEvent = null;
    /**
     * Holders registered through registerReleasable. releaseViews recycles them and then empties
     * the list.
     */
    private ArrayList releasables;
    /**
     * Adapter position of the voice row now playing, or -1 when nothing plays. getView uses it to
     * choose the speaker animation.
     */
    private int playingPosition = -1;
    /**
     * Row whose duration text and play icon show playback progress. The handler's messages are
     * applied only while it is non-null.
     */
    private AudioMessageHolder playingHolder;
    private EventDirection.Callback actionListener;
    /**
     * Created on the constructing thread. getView replaces it with a main-looper handler each time
     * it binds a voice row whose file exists, and that handler turns progress messages into row
     * updates.
     */
    Handler handler = new Handler();

    /**
     * Needs an activity that has a window manager, because the screen width is read here. The
     * session's target jid keys the upload manager, uploader and downloader.
     */
    public ChatAdapter(AppCompatActivity activity, ChatSession session) {
        this.activity = activity;
        active = false;
        inflater = LayoutInflater.from(activity);
        this.attachmentHelper = new ImAttachmentHelper(activity);
        this.session = session;
        this.historyManager = ImHistoryManager.getInstance();
        this.events = new ArrayList();

        // Measured once; the value is not refreshed on rotation.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        // Reuses the upload manager already registered for this jid, or creates one and registers
        // it, so every adapter for the same conversation shares a single manager.
        if (ChatUtils.hasUploadManager(session.getTargetJid())) {
            uploadManager = ChatUtils.getUploadManager(session.getTargetJid());
        } else {
            uploadManager = new SmsUploadManager(activity);
            ChatUtils.registerUploadManager(session.getTargetJid(), uploadManager);
        }

        // Points the manager at this activity even when it was reused, so it always works against
        // the newest screen.
        uploadManager.context = activity;

        systemNotification = session.getTargetJid().contains("system_notification");

        // The uploader and downloader are looked up per jid and share the application context, not
        // the activity.
        uploader = UploadManager.from(AppContext.getContext()).forParty(session.getTargetJid());
        downloader = DownloaderRegistry.getInstance(AppContext.getContext()).getDownloader(session.getTargetJid());

        releasables = new ArrayList();
    }

    /**
     * An incoming image counts as waiting only when all of its metadata is present and its status
     * is WaitingDownload.
     */
    private boolean isImageWaitingDownload(NgnHistorySMSEvent event) {
        return hasImageInfo(event) && event.getStatus() == NgnHistoryEvent.StatusType.WaitingDownload;
    }

    /**
     * Same test as for images, but only the file name, size and mime type are needed.
     */
    private boolean isFileWaitingDownload(NgnHistorySMSEvent event) {
        return hasFileInfo(event) && event.getStatus() == NgnHistoryEvent.StatusType.WaitingDownload;
    }

    /**
     * All three must hold: a non-empty name, a size of at least one byte and a non-empty mime
     * type. A zero-byte file therefore never counts as having file info.
     */
    private boolean hasFileInfo(NgnHistorySMSEvent event) {
        return !TextUtils.isEmpty(event.getFileName()) &&
                event.getFileSize() > 0 &&
                !TextUtils.isEmpty(event.getFileMime());
    }

    /**
     * All six fields must be set: dimension, local and remote thumbnail, remote URL, file name and
     * a positive size. One missing field makes the whole check fail.
     */
    private boolean hasImageInfo(NgnHistorySMSEvent event) {
        return !TextUtils.isEmpty(event.getImageDimension()) &&
                !TextUtils.isEmpty(event.getImageThumbnail()) &&
                !TextUtils.isEmpty(event.getImageThumbnailRemote()) &&
                !TextUtils.isEmpty(event.getRemoteUrl()) &&
                !TextUtils.isEmpty(event.getFileName()) &&
                event.getFileSize() > 0;
    }

    /**
     * Common binding for every row type after the type-specific work. It chooses whether progress
     * is shown, sets the caption, binds content, and then, for non-media types, sets the waiting
     * label, status, private label and click state, and makes the holder the event's only
     * observer. showWaiting and showConfirm come from the caller's check of the local file.
     */
    private void bindMessage(EventDirection holder, NgnHistorySMSEvent event, int type,
                             boolean showWaiting, boolean showConfirm, int position) {
        NgnHistoryEvent.StatusType status = event.getStatus();

        boolean displayProgress = false;
        // Progress is shown for every outgoing event, and for incoming files or images that have
        // full metadata and are still waiting to download.
        if (EventDirection.isOutgoing(event) || isFileWaitingDownload(event) || isImageWaitingDownload(event)) {
            displayProgress = true;
        }

        holder.bindEvent(event, position, displayProgress, false);

        String labelText = "";
        // Incoming burn-after-reading images, videos and locations (types 2, 4 and 5) that have
        // not been opened show a notice caption in place of their content caption.
        if(event.needBurning() &&
                !EventDirection.isOutgoing(event) &&
                (event.getImType()==2 ||
                        event.getImType()==4 ||
                        event.getImType()==5) && !event.hasOpened()) {
            BaseMessageHolder holderB = ((BaseMessageHolder) holder);
            holderB.captionView.setVisibility(View.VISIBLE);
            holderB.captionView.setText(R.string.string_notice_burn_message);

        } else if (holder.isLinkable(event)) {
            BaseMessageHolder holderB = ((BaseMessageHolder) holder);
            holderB.captionView.setVisibility(View.VISIBLE);
            holderB.applyLinks(event, this.activity);
        } else if(ChatUtils.isMessageEvent(event)){
            BaseMessageHolder holderB = ((BaseMessageHolder) holder);
            holderB.captionView.setVisibility(View.GONE);
            holderB.captionView.setText("");
        }
        // The cast assumes that for text types and media types the holder given here is a
        // TextMessageHolder.
        if (type == 1 || type == 0 || ChatUtils.isMediaType(type)) {
            ((TextMessageHolder) holder).bindContent(event, activity, type, displayProgress);
        }

        // Media types stop here. The waiting label, status, private label, click state and
        // observer registration below are skipped for them.
        if (ChatUtils.isMediaType(type)) {
            return;
        }

        // The waiting label appears only while an upload is running, and never for Failed or
        // Cancelled events.
        if (showWaiting &&
                (status != NgnHistoryEvent.StatusType.Failed) &&
                (status != NgnHistoryEvent.StatusType.Cancelled) && uploading) {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(R.string.waiting);
        }
        holder.bindStatus(event, activity, status, type, displayProgress);

        // label for private messages
        if (event.isPrivateMessage()) {
            // Builds the label in parts. For example, an outgoing private message in the "waiting"
            // state to the targets "a,b" gets the waiting-room text, then " - ", then the private
            // text, then ": a,b".
            String privateState = event.getPrivateState();
            if (!TextUtils.isEmpty(privateState)) {
                if (privateState.equals("waiting")) {
                    labelText = activity.getString(R.string.str_waiting_room) + " - ";
                }
            }

            labelText += activity.getString(R.string.string_private);
            if (EventDirection.isOutgoing(event)) {
                String privateTargetId = event.getPrivateTargetId();
                // A comma means several targets, so the raw list is shown. A single target is
                // looked up as a contact and falls back to the raw id when no contact is found.
                if (privateTargetId.contains(",")) {
                    labelText += ": " + privateTargetId;
                } else {
                    NgnContact contact = NotificationEngine.getInstance().getContactManager()
                            .findContact(privateTargetId);
                    if (contact != null) {
                        labelText += ": " + contact.getDisplayName();
                    } else {
                        labelText += ": " + privateTargetId;
                    }
                }
            }
        }
        // Always set, and empty for non-private messages, so a recycled row loses any old label.
        holder.setLabel(labelText);

        // While sending, confirm rows show waiting and ignore taps and long presses. Otherwise
        // both are turned back on, since recycled views may have been turned off.
        if (showConfirm && sending) {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(R.string.waiting);
            holder.rootView.setClickable(false);
            holder.rootView.setLongClickable(false);
        } else {
            holder.rootView.setClickable(true);
            holder.rootView.setLongClickable(true);
        }

        // Clears the event's old observers first so that only this holder is told of changes. The
        // finally block adds the observer even if the clearing throws.
        try {
            event.deleteObservers();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            event.addObserver(holder);
        }
    }

    /**
     * Only image events are tracked. Both the local path and the remote URL are removed because
     * addDownloadPath may have stored either one.
     */
    private void removeDownloadPath(NgnHistorySMSEvent event) {
        if (2 == event.getImType()) {
            downloadPaths.remove(event.getLocalPath());
            downloadPaths.remove(event.getRemoteUrl());
        }
    }

    /**
     * Keeps the first holder given while none is set; stopPlayback resets it to null beforehand.
     * The tick runs every 1000 ms. While the player plays, it reposts itself and sends what=0 with
     * the remaining time, for example 45 seconds formatted for a 65000 ms clip at 20000 ms. Once
     * playback has stopped, it sends what=1 with the total, which resets the row.
     */
    private void startProgressUpdate(AudioMessageHolder holder) {
        if (playingHolder == null) {
            playingHolder = holder;
        }
        durationText = DateTimeUtils.formatDuration(player.getDuration());
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (player.isPlaying()) {
                    int progress = player.getCurrentPosition();
                    // Reposts before sending the message so the tick keeps running even if the
                    // message handling stops playback.
                    handler.postDelayed(this, 1000);
                    handler.obtainMessage(0, DateTimeUtils.formatDuration(player.getDuration() - progress)).sendToTarget();
                } else {
                    handler.obtainMessage(1, durationText).sendToTarget();
                }
            }
        };
        handler.postDelayed(progressRunnable, 1000);
    }

    /**
     * Outgoing events upload when they have no remote URL and no thumbnail is being made, or when
     * an image or video has a usable local thumbnail but no remote one. Failed and Cancelled
     * events never upload. Incoming events download when a remote URL exists and the local path is
     * empty or points to a missing file.
     */
    private void fetchMedia(NgnHistorySMSEvent event) {
        if (EventDirection.isOutgoing(event)) {
            if ((TextUtils.isEmpty(event.getRemoteUrl()) && !event.isProcessingCreateThumbnail()) ||
                    ((event.getImType() == 2 || event.getImType() == 4)
                            && !event.isProcessingCreateThumbnail()
                            && !TextUtils.isEmpty(event.getImageThumbnail())
                            && !"ignore".equals(event.getImageThumbnail())
                            && TextUtils.isEmpty(event.getImageThumbnailRemote()))) {
                if (event.getStatus() != NgnHistoryEvent.StatusType.Failed &&
                        event.getStatus() != NgnHistoryEvent.StatusType.Cancelled) {
                    uploadEvent(event);
                }
            }
        } else {
            if (!TextUtils.isEmpty(event.getRemoteUrl()) &&
                    (TextUtils.isEmpty(event.getLocalPath()) || !(new File(event.getLocalPath())).exists())) {
                downloadEvent(event);
            }
        }
    }

    /**
     * Only image events (type 2) are tracked. The local path is used when the file exists, and the
     * remote URL otherwise. An empty path, or one pointing to a missing file, falls back to the
     * URL. The same value is never stored twice.
     */
    private void addDownloadPath(NgnHistorySMSEvent event) {
        if (2 == event.getImType()) {
            String path = event.getLocalPath();
            if (!TextUtils.isEmpty(path)) {
                if (!(new File(path)).exists()) {
                    path = event.getRemoteUrl();
                }
            } else {
                path = event.getRemoteUrl();
            }
            if (!downloadPaths.contains(path))
                downloadPaths.add(path);
        }
    }

    /**
     * Fetches media automatically for message events except locations (type 5). Videos (4) and
     * files (10) are fetched only when outgoing, so incoming ones wait until the user taps them.
     */
    private void prepareMedia(NgnHistorySMSEvent event) {
        if (ChatUtils.isMessageEvent(event)
                && 5 != event.getImType()
                &&
                (10 != event.getImType() || (10 == event.getImType() && EventDirection.isOutgoing(event)))
                &&
                (4 != event.getImType() || (4 == event.getImType() && EventDirection.isOutgoing(event)))
        ) {
            fetchMedia(event);
        }
    }

    public ArrayList getEvents() {
        return events;
    }

    public ArrayList getDownloadPaths() {
        return downloadPaths;
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    /**
     * Throws if the position is outside the list, like getItem.
     */
    public int getImTypeAt(int position) {
        return ((NgnHistorySMSEvent) events.get(position)).getImType();
    }

    public NgnHistorySMSEvent getSelectedEvent() {
        return selectedEvent;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Removes the stored copy first. Plain text (types 0 and 1) is resent as new content through
     * the ScreenChat activity, and any exception from that is swallowed. Other types are reset to
     * Outgoing with a 0 percent upload, a fresh start time and a new random id, then added to the
     * list and stored again.
     */
    public void sendEvent(NgnHistorySMSEvent event) {
        ImHistoryManager.getInstance().deleteMessage(event);

        if (event.getImType() == 1 || event.getImType() == 0) {
            try {
                ((ScreenChat) activity).sendMessage(event.getContent());
            } catch (Exception e) {

            }
        } else {
            event.setStatus(NgnHistoryEvent.StatusType.Outgoing);
            event.setUploadPercent(0);
            event.setStartTime(System.currentTimeMillis());
            event.setUniqueId(ChatUtils.randomId());
            addEvent(event);
            ImHistoryManager.getInstance().addMessage(event);
        }
    }

    /**
     * Recycles every registered holder and then shuts down the shared upload manager. The manager
     * stays registered under this jid.
     */
    public void releaseViews() {
        for (com.pelnerio.norlevan.screen.ui.ContactViewHolder releasable :
                (ArrayList<com.pelnerio.norlevan.screen.ui.ContactViewHolder>) releasables) {
            releasable.recycle();
        }
        releasables.clear();
        if (this.uploadManager != null) {
            this.uploadManager.shutdown();
        }
    }

    /**
     * Detaches every holder from every listed event, so that events updated later no longer redraw
     * old rows.
     */
    public void clearObservers() {
        for (int i = 0; i < events.size(); i++) {
            ((NgnHistorySMSEvent) events.get(i)).deleteObservers();
        }
    }

    public void setEditMode(boolean set) {
        editMode = set;
    }

    public void setSession(ChatSession session) {
        this.session = session;
    }

    public void setActionListener(EventDirection.Callback listener) {
        this.actionListener = listener;
    }

    /**
     * Creates a player if none exists so that stop() can be called on it. The row reset and the
     * clearing of playingPath and playingPosition happen only when a holder is attached.
     */
    public void stopPlayback() {
        if(player == null){
            player = new MediaPlayer();
        }
        player.stop();
        if (playingHolder != null) {
            handler.removeCallbacks(progressRunnable);
            playingHolder.playButton.setGifResource(activity.getResources().openRawResource(R.raw.animated_loudspeaker_image));
            playingHolder.durationView.setText(durationText);
            playingHolder = null;

            playingPath = null;
            playingPosition = -1;
        }
    }

    /**
     * Reads the key as "id,secret" split on a comma, with each part trimmed. An empty part falls
     * back to a fixed literal. The text is sent with HTML stripped by Html.fromHtml, the source
     * set to auto and the target language taken from a string resource. The callbacks write the
     * outcome into the event and pass it to replaceEvent.
     */
    public void translateWithNaver(NgnHistorySMSEvent event) {
        AppLog.log("translateMessage" + event.getMessageInDetails());
        final String targetLanguage = activity.getString(R.string.naver_language_code);
        String skiTransKey = UserAccount.getInstance().getSkiTransKey();

        String[] data = skiTransKey.split(",");


        String clientId = "";
        if (data.length > 0 && data[0] != null) {
            clientId = data[0].trim();
        }

        String clientSecret = "";
        if (data.length > 1 && data[1] != null) {
            clientSecret = data[1].trim();
        }

        if (TextUtils.isEmpty(clientId)) {
            clientId = "YOUR_NAVER_CLIENT_ID";
        }

        if (TextUtils.isEmpty(clientSecret)) {
            clientSecret = "YOUR_NAVER_CLIENT_SECRET";
        }


        String url = "https://naveropenapi.apigw.ntruss.com/nmt/v1/translation";
        AppSetup.createQuery(url)
                .addHeaders("X-NCP-APIGW-API-KEY-ID", clientId)
                .addHeaders("X-NCP-APIGW-API-KEY", clientSecret)
                .addBodyParameter("source", "auto")
                .addBodyParameter("target", targetLanguage)
                .addBodyParameter("text", Html.fromHtml(event.getContent()).toString())
                .build()
                .getAsJSONObject(new ApiCallback() {
            @Override
            public void onResponse(JSONObject data) {
                // A success reply carries message.result with srcLangType, tarLangType and
                // translatedText. These are stored on the event, and the event is then replaced in
                // the list and in history.
                JSONObject object = data.optJSONObject("message");
                AppLog.log("translateMessage " + "@onResponse " + data + " message = " + object);
                if (object != null) {
                    JSONObject result = object.optJSONObject("result");
                    String srcLangTypez = result.optString("srcLangType");
                    String tarLangTypez = result.optString("tarLangType");
                    String translatedText = result.optString("translatedText");
                    event.setTranlsateContent(srcLangTypez, tarLangTypez, translatedText);
                    replaceEvent(event);
                }
            }

            @Override
            public void onError(ANError error) {
                AppLog.log("translateMessage " + "@onError " + error.getErrorCode() + " " + error.getErrorBody());
                // Only HTTP 400 replies are examined. When the body's errorCode equals "N2MT05",
                // that code is stored as the event's content for the target language, if the
                // language is one of the five listed.
                if (error.getErrorCode() == 400) {
                    try {
                        JSONObject object = new JSONObject(error.getErrorBody());
                        String errorCode = object.optString("errorCode");
                        if (!TextUtils.isEmpty(errorCode) && "N2MT05".equals(errorCode)) {
                            switch (targetLanguage) {
                                case "en":
                                    event.setContentEn(errorCode);
                                    break;
                                case "vi":
                                    event.setContentVi(errorCode);
                                    break;
                                case "ko":
                                    event.setContentKo(errorCode);
                                    break;
                                case "zh-CN":
                                    event.setContentCn(errorCode);
                                    break;
                                case "zh-TW":
                                    event.setContentTw(errorCode);
                                    break;
                            }
                            // Runs after the switch even for a language not listed. In that case
                            // the event is stored and replaced unchanged.
                            replaceEvent(event);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends the same translation request through the app's own API. In the background, the source,
     * target and plain text are packed into a Bundle, encrypted together with the user identity
     * and the normalized password, and posted as the single form field "x". onPostExecute parses
     * the reply on the UI thread.
     */
    public void translateWithServer(NgnHistorySMSEvent event) {
        AppLog.log("translateMessage_new" + event.getMessageInDetails());
        final String targetLanguage = activity.getString(R.string.naver_language_code);

        String user = NotificationEngine.getInstance().getUserIdentity();
        String password = NotificationEngine.getInstance().getPassword();

        // Normalizes the password only when one is present. An empty password is passed on as it
        // is.
        if (!NgnStringUtils.isEmpty(password)) {
            password = NgnStringUtils.normalize(password);
        }

        final String finalUser = user;
        final String finalPassword = password;

        AsyncTaskHelper.executeParallel(new AsyncTask() {
            @Override
            protected String doInBackground(Object[] params) {
                Bundle bundle = new Bundle();
                bundle.putString("source", "auto");
                bundle.putString("target", targetLanguage);
                bundle.putString("text", Html.fromHtml(event.getContent()).toString());

                String json = MeetingApi.encryptParams("translate",
                        finalUser, finalPassword, bundle);

                HttpUtil.PostBuilder builder = new HttpUtil.PostBuilder(MeetingApi.getApiUrl(), null);
                builder.put("x", json);

                String rest = "";
                try {
                    // An IOException leaves the result as an empty string. applyResult then fails
                    // to parse it, and the catch there drops it.
                    rest = HttpUtil.post(builder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                AppLog.log("translateMessage_new" + " @onResponse " + rest);
                return rest != null ? rest : "";
            }

            @Override
            protected void onPostExecute(Object result) {
                applyResult((String) result);
            }

            // Handles two reply shapes. One is message.result with the translated fields; the
            // other is a top-level errorCode with no message object. They mirror the two outcomes
            // handled in translateWithNaver.
            protected void applyResult(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    JSONObject object = obj.optJSONObject("message");
                    AppLog.log("translateMessage_new" + " @onResponse " + result + " message = " + object);
                    if (object != null) {
                        if (object.has("result")) {
                            JSONObject jResult = object.optJSONObject("result");
                            String srcLangTypez = jResult.optString("srcLangType");
                            String tarLangTypez = jResult.optString("tarLangType");
                            String translatedText = jResult.optString("translatedText");
                            event.setTranlsateContent(srcLangTypez, tarLangTypez, translatedText);
                            replaceEvent(event);
                        }
                    } else {
                        if (obj.has("errorCode")) {
                            String errorCode = obj.optString("errorCode");
                            if (!TextUtils.isEmpty(errorCode) && "N2MT05".equals(errorCode)) {
                                switch (targetLanguage) {
                                    case "en":
                                        event.setContentEn(errorCode);
                                        break;
                                    case "vi":
                                        event.setContentVi(errorCode);
                                        break;
                                    case "ko":
                                        event.setContentKo(errorCode);
                                        break;
                                    case "zh-CN":
                                        event.setContentCn(errorCode);
                                        break;
                                    case "zh-TW":
                                        event.setContentTw(errorCode);
                                        break;
                                }
                                replaceEvent(event);
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Void[]{});
    }

    /**
     * Searches from the end of the list, where the newest events sit, and puts the given instance
     * at the index of the first match by unique id. List entries with a null id are skipped. The
     * history manager is updated even when no match is found. It returns true only when a list
     * entry was replaced. It does not notify the list.
     */
    public boolean replaceEvent(NgnHistorySMSEvent event) {
        boolean replace = false;

        final int count = events.size();
        for (int i = count - 1; i >= 0; --i) {
            String id = ((NgnHistorySMSEvent) events.get(i)).getUniqueId();
            if (id != null && id.equals(event.getUniqueId())) {

                events.remove(i);
                events.add(i, event);
                replace = true;

                break;
            }
        }

        historyManager.updateMessage(event);

        return replace;
    }

    /**
     * Every list entry whose id matches gets the new event's status, since the loop does not
     * break. If none matches, the event is inserted before the first entry with a later start
     * time. For example, start times [10, 20, 30] and a new 25 give index 2; a new 40 gives index
     * 3; an empty list gives index 0. Equal start times go after the existing ones. The return
     * value is true on both paths.
     */
    public boolean addOrUpdateEvent(NgnHistorySMSEvent event) {
        boolean added = true;

        final int count = events.size();
        for (int i = count - 1; i >= 0; --i) {
            String id = ((NgnHistorySMSEvent) events.get(i)).getUniqueId();
            NgnHistoryEvent element = (NgnHistorySMSEvent) events.get(i);
            if (id.equals(event.getUniqueId())) {
                element.setStatus(event.getStatus());
                added = false;
            }
        }

        if (added) {
            int addPos = 0;
            for (int i = 0; i < events.size(); ++i) {
                if (event.getStartTime() < ((NgnHistorySMSEvent) events.get(i)).getStartTime()) {
                    addPos = i;
                    break;
                }

                if (i == events.size() - 1) {
                    addPos = events.size();
                }
            }

            events.add(addPos, event);

            addDownloadPath(event);
        }

        return true;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public NgnHistorySMSEvent getItem(int position) {
        return (NgnHistorySMSEvent) events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * getItemViewType returns at most 19, with incoming types mapped to 11–18, so every value fits
     * below this count.
     */
    @Override
    public int getViewTypeCount() {
        return 20;
    }

    /**
     * Incoming rows get separate view types so that an outgoing row's view is never recycled for
     * an incoming one. Incoming 0–6 and 10 map to 11–18, so an incoming image (2) becomes 13.
     * Types 7, 8, 9 and 19 keep the same value in both directions.
     */
    @Override
    public int getItemViewType(int position) {
        int itemType = ((NgnHistorySMSEvent) events.get(position)).getImType();
        if (!EventDirection.isOutgoing((NgnHistorySMSEvent) events.get(position))) {
            switch (itemType) {
                case 0:
                    itemType = 12;
                    break;
                case 1:
                    itemType = 11;
                    break;
                case 2:
                    itemType = 13;
                    break;
                case 3:
                    itemType = 14;
                    break;
                case 4:
                    itemType = 15;
                    break;
                case 5:
                    itemType = 16;
                    break;
                case 6:
                    itemType = 17;
                    break;
                case 10:
                    itemType = 18;
                    break;
            }
        }
        return itemType;
    }

    /**
     * Builds or recycles the row for one event. The outer layout depends on direction, and a
     * type-specific inner layout is inflated into its message_content. Recycled views reuse the
     * holder kept in their tag. After the type-specific binding, the row may start media work when
     * the adapter is active, and it marks incoming messages as seen.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NgnHistorySMSEvent event = (NgnHistorySMSEvent) events.get(position);
        // The editing and uploading instances take the place of the list entry with the same id,
        // so their unsaved state is what gets drawn.
        if (this.editingEvent != null && this.editingEvent.getUniqueId().equals(event.getUniqueId())) {
            event = this.editingEvent;
        }

        if (this.selectedEvent != null && this.selectedEvent.getUniqueId().equals(event.getUniqueId())) {
            event = selectedEvent;
        }

        int type = event.getImType();
        int layout = EventDirection.isOutgoing(event) ? R.layout.chat_outgoing_item_main : R.layout.chat_incoming_item_main;
        View v = null;
        switch (type) {
            case 0:
            case 1:
                TextMessageHolder holder = null;
                if (convertView == null) {
                    holder = new TextMessageHolder(this);
                    View replaceView = inflater.inflate(layout, parent, false);
                    ViewGroup content = (LinearLayout) replaceView.findViewById(R.id.message_content);
                    View itemView = inflater.inflate(R.layout.chat_item_text, content, false);
                    content.addView(itemView);
                    v = holder.bindView(replaceView, type);
                    v.setTag(holder);
                } else {
                    holder = (TextMessageHolder) convertView.getTag();
                    v = convertView;
                }

                bindMessage(holder, event, type, false, false, position);
                holder.rootView.setTag(R.id.view_action_1, event);
                holder.setCallback(this.actionListener);

                // auto translation
                if (UserAccount.getInstance().isTransAvailable()) {
                    String target = activity.getString(R.string.naver_language_code);
                    boolean hasCached = event.isTargetLanguageTranslated(target);
                    if (!hasCached) {
                        ChatSettings chatSettings = ChatSettings.getInstance();
                        String remoteParty = event.getRemoteParty();
                        boolean auto = chatSettings.isAutoTranslation(remoteParty);
                        if (auto) {
                            if(UserAccount.getInstance().isSkiTransEnabled()){
                                translateWithNaver(event);
                            }
                            else{
                                translateWithServer(event);
                            }
                        }
                    }
                }

                break;

            // Types 7 and 9 share a group layout inflated directly, without the direction wrapper
            // used by message rows.
            case 7:
            case 9:
                TextMessageHolder groupHolder = null;
                if (convertView == null) {
                    groupHolder = new TextMessageHolder(this);

                    View replaceView = inflater.inflate(R.layout.chat_item_group, parent, false);
                    v = groupHolder.bindView(replaceView, type);
                    v.setTag(groupHolder);
                } else {
                    groupHolder = (TextMessageHolder) convertView.getTag();
                    v = convertView;
                }
                bindMessage(groupHolder, event, type, false, false, position);

                break;

            // Type 8 uses its own date layout. removeEvent removes these rows when they no longer
            // head any messages.
            case 8:
                TextMessageHolder dateHolder = null;
                if (convertView == null) {
                    dateHolder = new TextMessageHolder(this);

                    View replaceView = inflater.inflate(R.layout.chat_item_date, parent, false);
                    v = dateHolder.bindView(replaceView, type);
                    v.setTag(dateHolder);
                } else {
                    dateHolder = (TextMessageHolder) convertView.getTag();
                    v = convertView;
                }
                bindMessage(dateHolder, event, type, false, false, position);

                break;

            // Video rows. When the local file exists, the waiting flag is set only if no remote
            // URL exists yet and the event is not Failed or Cancelled, that is, while the upload
            // is still pending. The tap opens the file.
            case 4:
                VideoMessageHolder videoHolder = null;
                if (convertView == null) {
                    videoHolder = new VideoMessageHolder(this, event);

                    View replaceView = inflater.inflate(layout, parent, false);
                    ViewGroup content = (LinearLayout) replaceView.findViewById(R.id.message_content);
                    View itemView = inflater.inflate(R.layout.chat_item_video, content, false);
                    content.addView(itemView);
                    v = videoHolder.bindView(replaceView, type);
                    v.setTag(videoHolder);
                } else {
                    videoHolder = (VideoMessageHolder) convertView.getTag();
                    v = convertView;
                }
                boolean showWaitingView = false;
                boolean confirmSend = false;

                if (!TextUtils.isEmpty(event.getLocalPath()) && (new File(event.getLocalPath())).exists()) {
                    //has file
                    showWaitingView = TextUtils.isEmpty(event.getRemoteUrl()) &&
                            event.getStatus() != NgnHistoryEvent.StatusType.Failed &&
                            event.getStatus() != NgnHistoryEvent.StatusType.Cancelled;
                    videoHolder.stateView.setVisibility(View.GONE);
                    videoHolder.rootView.setTag(R.id.view_action_1, event);
                    videoHolder.rootView.setOnClickListener(videoClickListener);
                    videoHolder.playIcon.setImageResource(R.drawable.play_video);
                    confirmSend = false;
                } else {
                    //no file
                    if (!EventDirection.isOutgoing(event)) {
                        videoHolder.stateView.setVisibility(View.VISIBLE);
                        videoHolder.stateView.setText("");
                        videoHolder.rootView.setTag(R.id.view_action_1, event);
                        videoHolder.rootView.setTag(R.id.view_action_3, videoHolder);
                        videoHolder.rootView.setOnClickListener(videoClickListener);
                    } else if (hasImageInfo(event)) {
                        videoHolder.stateView.setVisibility(View.VISIBLE);
                        videoHolder.stateView.setText("");
                        videoHolder.stateView.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ico_download), null, null, null);
                        videoHolder.rootView.setTag(R.id.view_action_1, event);
                        videoHolder.rootView.setTag(R.id.view_action_3, videoHolder);
                        videoHolder.rootView.setOnClickListener(videoClickListener);
                    } else {
                        videoHolder.stateView.setVisibility(View.GONE);
                    }

                    videoHolder.playIcon.setImageResource(R.drawable.dow_video);
                    confirmSend = true;
                    showWaitingView = false;
                }

                // Video thumbnails are scaled to a longest side of 180 dp. For example, if max is
                // 540 px, a 1280x720 video gives a proportion of 0.421875 and a 540x303 view,
                // while 720x1280 gives 303x540. When the dimension is missing or the image is
                // hidden, the default 276x171 gives 540x334.
                String imageDimen = event.getImageDimension();
                int width = 276;
                int height = 171;

                int max = UiHelper.dpToPx(activity, 180);
                if (!TextUtils.isEmpty(imageDimen)) {
                    // Real dimensions are used unless the message is an incoming burn message that
                    // has not been opened, which keeps the default frame so its shape stays
                    // hidden.
                    if (
                            !event.needBurning() ||
                                    (event.needBurning() && !EventDirection.isOutgoing(event) && event.hasOpened()) ||
                                    (event.needBurning() && EventDirection.isOutgoing(event))) {
                        width = event.getImageWidth() > 0 ? event.getImageWidth() : width;
                        height = event.getImageHeight() > 0 ? event.getImageHeight() : height;

                        if (width > height) {

                            float proportion = ((float) max / width);
                            videoHolder.thumbView.getLayoutParams().width = max;
                            videoHolder.thumbView.getLayoutParams().height = (int) (height * proportion);

                            videoHolder.captionView.setMaxWidth(max);
                        } else {
                            float proportion = ((float) max / height);
                            videoHolder.thumbView.getLayoutParams().width = (int) (width * proportion);
                            videoHolder.thumbView.getLayoutParams().height = max;

                            videoHolder.captionView.setMaxWidth((int) (width * proportion));
                        }

                    } else {
                        float proportion = ((float) max / width);
                        videoHolder.thumbView.getLayoutParams().width = max;
                        videoHolder.thumbView.getLayoutParams().height = (int) (height * proportion);

                        videoHolder.captionView.setMaxWidth(UiHelper.dpToPx(activity, 190));
                    }
                } else {

                    float proportion = ((float) max / width);
                    videoHolder.thumbView.getLayoutParams().width = max;
                    videoHolder.thumbView.getLayoutParams().height = (int) (height * proportion);

                    videoHolder.captionView.setMaxWidth(UiHelper.dpToPx(activity, 190));
                }

                // "latter" and "ignore" are values stored by ThumbnailTask. "latter" means there
                // was no local path yet, and "ignore" means no thumbnail could be made. An
                // incoming burn message that has not been opened always shows the placeholder.
                if (!TextUtils.isEmpty(event.getImageThumbnail()) && !event.getImageThumbnail().equals("latter")) {
                    if ((event.needBurning() && !EventDirection.isOutgoing(event) && !event.hasOpened()) ||
                            event.getImageThumbnail().equals("ignore")) {
                        ImageLoader.createGlide(this.activity).load(R.drawable.ic_placeholder_landscape).into(videoHolder.thumbView);
                    } else {

                        // Remote thumbnails load straight from their URL, with a placeholder
                        // matched to the orientation.
                        if (event.getImageThumbnail().startsWith("http")) {
                            ((RequestBuilder) ImageLoader.createGlide(this.activity).load(event.getImageThumbnail()).
                                    placeholder(width > height ? R.drawable.ic_placeholder_landscape : R.drawable.ic_placeholder)).into(videoHolder.thumbView);
                        } else if (!event.getImageThumbnail().equals("ignore")) {
                            if (EventDirection.isOutgoing(event) || !event.getImageThumbnail().startsWith("http")) {
                                File image = new File(event.getImageThumbnail());

                                // A local thumbnail path whose file is gone shows the placeholder
                                // and starts one ThumbnailTask while active. The processing flag
                                // stops repeated binds from queuing more tasks.
                                if (!image.exists()) {
                                    ImageLoader.createGlide(this.activity).load(R.drawable.ic_placeholder_landscape).into(videoHolder.thumbView);
                                    if (this.isActive() && !event.isProcessingCreateThumbnail()) {
                                        event.setProcessingCreateThumbnail(true);
                                        AsyncTaskHelper.executeSerial(new ThumbnailTask(event, videoHolder.thumbView, false), new Void[0]);
                                    }
                                } else {
                                    ((RequestBuilder) ImageLoader.createGlide(this.activity).load(image).
                                            placeholder(width > height ? R.drawable.ic_placeholder_landscape : R.drawable.ic_placeholder)).into(videoHolder.thumbView);

                                }
                            }
                        }
                    }
                } else {
                    // With no thumbnail or with "latter", a placeholder-only task is queued. Since
                    // the task sets "latter" again when there is still no local path, each later
                    // bind while active can queue another one.
                    ImageLoader.createGlide(this.activity).load(R.drawable.ic_placeholder_landscape).into(videoHolder.thumbView);
                    if (this.isActive() && !event.isProcessingCreateThumbnail()) {
                        event.setProcessingCreateThumbnail(true);
                        AsyncTaskHelper.executeSerial(new ThumbnailTask(event, videoHolder.thumbView, true), new Void[0]);
                    }
                }
                bindMessage(videoHolder, event, type, showWaitingView, confirmSend, position);
                break;
            // Voice rows. The animated speaker plays only at playingPosition. The duration is read
            // from the event info as whole seconds, so "75" is shown as 75000 ms formatted. A
            // missing or unparsable value leaves "--:--".
            case 3:
                AudioMessageHolder audioHolder = null;
                if (convertView == null) {
                    audioHolder = new AudioMessageHolder(this, event);
                    View replaceView = inflater.inflate(layout, parent, false);
                    ViewGroup content = (LinearLayout) replaceView.findViewById(R.id.message_content);
                    View itemView = inflater.inflate(R.layout.chat_item_audio, content, false);
                    content.addView(itemView);
                    v = audioHolder.bindView(replaceView, type);
                    v.setTag(audioHolder);
                } else {
                    audioHolder = (AudioMessageHolder) convertView.getTag();
                    v = convertView;
                }
                if (playingPosition == position) {
                    audioHolder.playButton.setGifResource(activity.getResources().openRawResource(R.raw.speaker_icon_with_sound_waves));
                } else {
                    audioHolder.playButton.setGifResource(activity.getResources().openRawResource(R.raw.animated_loudspeaker_image));
                }
                audioHolder.durationView.setText("--:--");
                int duration = 0;
                try {
                    duration = Integer.parseInt(event.getInfo());
                } catch (Exception e) {
                }
                GIFView playButton = audioHolder.playButton;
                if (duration != 0) {
                    audioHolder.durationView.setText(DateTimeUtils.formatDuration(duration * 1000));
                }

                // With the local file present, the waiting flag follows the same rule as for
                // videos and files: there is no remote URL yet and the event is not Failed or
                // Cancelled.
                if (!TextUtils.isEmpty(event.getLocalPath()) &&
                        (new File(event.getLocalPath())).exists()) {
                    showWaitingView = TextUtils.isEmpty(event.getRemoteUrl()) &&
                            event.getStatus() != NgnHistoryEvent.StatusType.Failed &&
                            event.getStatus() != NgnHistoryEvent.StatusType.Cancelled;

                    playButton.setGifResource(activity.getResources().openRawResource(R.raw.animated_loudspeaker_image));

                    // Replaces the shared handler. what=1 means playback ended, so the row's icon
                    // is reset and stopPlayback runs. what=0 only updates the text. Both messages
                    // are ignored while no playingHolder is set.
                    handler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message inputMessage) {
                            String info = String.valueOf(inputMessage.obj);
                            if (playingHolder != null && playingHolder.durationView != null) {
                                playingHolder.durationView.setText(info);
                                switch (inputMessage.what) {
                                    case 1:
                                        playingHolder.playButton.setGifResource(activity.getResources().openRawResource(R.raw.animated_loudspeaker_image));
                                        stopPlayback();
                                        break;
                                    case 0:
                                        break;
                                    default:
                                        super.handleMessage(inputMessage);
                                }
                            }

                        }
                    };
                    confirmSend = false;
                } else {
                    showWaitingView = false;
                    confirmSend = true;
                }
                ((View) playButton.getParent()).setTag(R.id.view_action_1, event);
                ((View) playButton.getParent()).setTag(R.id.view_action_2, position);
                ((View) playButton.getParent()).setTag(R.id.view_action_3, audioHolder);
                ((View) playButton.getParent()).setOnClickListener(audioClickListener);

                bindMessage(audioHolder, event, type, showWaitingView, confirmSend, position);

                break;
            // Contact-card rows use a different avatar per direction. Without a local file, the
            // name is cleared and the row is bound for confirmation, and no tap handler is
            // attached.
            case 6:
                VCardMessageHolder vcardHolder = null;
                if (convertView == null) {
                    vcardHolder = new VCardMessageHolder(this, event);
                    View replaceView = inflater.inflate(layout, parent, false);
                    ViewGroup content = (LinearLayout) replaceView.findViewById(R.id.message_content);
                    // Inflated against replaceView for layout parameters but added to
                    // message_content, like the other types.
                    View itemView = inflater.inflate(R.layout.chat_item_vcard, (ViewGroup) replaceView, false);
                    content.addView(itemView);
                    v = vcardHolder.bindView(replaceView, type);
                    v.setTag(vcardHolder);
                } else {
                    vcardHolder = (VCardMessageHolder) convertView.getTag();
                    v = convertView;
                }
                if (!EventDirection.isOutgoing(event)) {
                    vcardHolder.avatarView.setImageResource(R.drawable.thumb_vcard2);
                } else {
                    vcardHolder.avatarView.setImageResource(R.drawable.thumb_vcard);
                }

                String name = "";
                String phone = "";
                if (TextUtils.isEmpty(event.getLocalPath()) ||
                        !(new File(event.getLocalPath())).exists()) {
                    vcardHolder.nameView.setText("");
                    showWaitingView = false;
                    confirmSend = true;
                } else {
                    // A parse failure leaves the map empty, so the text becomes just a newline.
                    // Missing "name" or "phone" keys each become an empty string.
                    HashMap<String, String> vcard = new HashMap();
                    try {
                        vcard = attachmentHelper.parseVCard(event.getLocalPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (vcard.containsKey("name")) {
                        name = vcard.get("name");
                    }

                    if (vcard.containsKey("phone")) {
                        phone = vcard.get("phone");
                    }
                    vcardHolder.nameView.setText(name + "\n" + phone);

                    showWaitingView = TextUtils.isEmpty(event.getRemoteUrl()) &&
                            event.getStatus() != NgnHistoryEvent.StatusType.Failed &&
                            event.getStatus() != NgnHistoryEvent.StatusType.Cancelled;

                    ((View) vcardHolder.avatarView.getParent()).setTag(R.id.view_action_1, event);
                    ((View) vcardHolder.avatarView.getParent()).setOnClickListener(vcardClickListener);
                    confirmSend = false;
                }

                bindMessage(vcardHolder, event, type, showWaitingView, confirmSend, position);

                break;
            // File rows. Without a local file, an incoming file shows its name, with a fallback
            // text when empty, its size and a mime icon, and a tap downloads it. An outgoing file
            // does the same only when all its file info is present, and otherwise hides the state
            // view.
            case 10:
                FileMessageHolder fileHolder = null;
                if (convertView == null) {
                    fileHolder = new FileMessageHolder(this, event);
                    View replaceView = inflater.inflate(layout, parent, false);
                    ViewGroup content = (LinearLayout) replaceView.findViewById(R.id.message_content);
                    View itemView = inflater.inflate(R.layout.chat_item_file, content, false);
                    content.addView(itemView);
                    v = fileHolder.bindView(replaceView, type);
                    v.setTag(fileHolder);
                } else {
                    fileHolder = (FileMessageHolder) convertView.getTag();
                    v = convertView;
                }

                if (TextUtils.isEmpty(event.getLocalPath()) ||
                        !(new File(event.getLocalPath())).exists()) {
                    if (!EventDirection.isOutgoing(event)) {
                        fileHolder.stateView.setVisibility(View.VISIBLE);
                        fileHolder.stateView.setText("");
                        fileHolder.rootView.setTag(R.id.view_action_1, event);
                        fileHolder.rootView.setTag(R.id.view_action_3, fileHolder);
                        fileHolder.rootView.setOnClickListener(fileClickListener);

                        String size = UiHelper.formatSize(activity, event.getFileSize());
                        fileHolder.sizeView.setText(size);
                        fileHolder.fileNameView.setText(TextUtils.isEmpty(event.getFileName()) ? activity.getString(R.string.string_no_name) : event.getFileName());
                        if (!TextUtils.isEmpty(event.getFileMime())) {
                            fileHolder.iconView.setImageResource(UiHelper.getFileIconRes(event.getFileMime()));
                        }
                    } else {
                        if (hasFileInfo(event)) {
                            fileHolder.fileNameView.setText(event.getFileName());
                            String size = UiHelper.formatSize(activity, event.getFileSize());
                            fileHolder.sizeView.setText(size);
                            fileHolder.iconView.setImageResource(UiHelper.getFileIconRes(event.getFileMime()));

                            fileHolder.stateView.setVisibility(View.VISIBLE);
                            fileHolder.stateView.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ico_download), null, null, null);
                            fileHolder.rootView.setTag(R.id.view_action_1, event);
                            fileHolder.rootView.setTag(R.id.view_action_3, fileHolder);
                            fileHolder.rootView.setOnClickListener(fileClickListener);
                        } else {
                            fileHolder.stateView.setVisibility(View.GONE);
                        }
                    }

                    showWaitingView = false;
                    confirmSend = true;

                } else {
                    //has file
                    String size = UiHelper.formatSize(activity, event.getFileSize());
                    fileHolder.sizeView.setText(size);
                    fileHolder.fileNameView.setText(event.getFileName());
                    fileHolder.iconView.setImageResource(UiHelper.getFileIconRes(event.getFileMime()));
                    fileHolder.stateView.setVisibility(View.GONE);

                    showWaitingView = TextUtils.isEmpty(event.getRemoteUrl()) &&
                            event.getStatus() != NgnHistoryEvent.StatusType.Failed &&
                            event.getStatus() != NgnHistoryEvent.StatusType.Cancelled;

                    fileHolder.rootView.setTag(R.id.view_action_1, event);
                    fileHolder.rootView.setOnClickListener(fileClickListener);
                    confirmSend = false;
                }
                bindMessage(fileHolder, event, type, showWaitingView, confirmSend, position);

                break;

            // Live rows get the outer layout and bind with both flags false. Tapping only shows an
            // unsupported toast.
            case 19:
                EventDirection liveHolder = null;
                if (convertView == null) {
                    liveHolder = new LiveMessageHolder(this, event);
                    View replaceView = inflater.inflate(layout, parent, false);
                    ViewGroup content = (LinearLayout) replaceView.findViewById(R.id.message_content);
                    View itemView = inflater.inflate(R.layout.chat_item_live, content, false);
                    content.addView(itemView);
                    v = liveHolder.bindView(replaceView, type);
                    v.setTag(liveHolder);
                } else {
                    liveHolder = (LiveMessageHolder) convertView.getTag();
                    v = convertView;
                }
                liveHolder.rootView.setTag(R.id.view_action_1, event);
                liveHolder.rootView.setOnClickListener(liveClickListener);
                bindMessage(liveHolder, event, type, false, false, position);

                break;

            // Images (2) and locations (5) share a holder but inflate different inner layouts.
            // Both route taps through imageClickListener, which tells them apart by type.
            case 2:
            case 5:
                ImageMessageHolder imageHolder = null;
                if (convertView == null) {
                    imageHolder = new ImageMessageHolder(this, event);
                    int resLayout = type == 2 ? R.layout.chat_item_image : R.layout.chat_item_location;
                    View replaceView = inflater.inflate(layout, parent, false);
                    ViewGroup content = (LinearLayout) replaceView.findViewById(R.id.message_content);
                    View itemView = inflater.inflate(resLayout, content, false);
                    content.addView(itemView);
                    v = imageHolder.bindView(replaceView, type);
                    v.setTag(imageHolder);
                } else {
                    imageHolder = (ImageMessageHolder) convertView.getTag();
                    v = convertView;
                }

                showWaitingView = false;
                confirmSend = false;
                // A missing local file sets showWaitingView. A present file with no remote URL
                // that is not Failed or Cancelled sets confirmSend. A file that has already been
                // uploaded sets neither.
                if (TextUtils.isEmpty(event.getLocalPath()) ||
                        !(new File(event.getLocalPath())).exists()) {

                    showWaitingView = true;
                    confirmSend = false;
                } else {
                    if (TextUtils.isEmpty(event.getRemoteUrl()) &&
                            event.getStatus() != NgnHistoryEvent.StatusType.Failed &&
                            event.getStatus() != NgnHistoryEvent.StatusType.Cancelled) {
                        showWaitingView = false;
                        confirmSend = true;
                    }
                    //cache file
                    else {

                        showWaitingView = false;
                        confirmSend = false;
                    }
                }

                // Only images are resized. Landscape images get max 250 dp and portrait ones 180
                // dp, and in both cases the width is set to max and the height scaled from the
                // width. For example, with max at 540 px, 720x1280 gives 0.75, so the view is
                // 540x960.
                if (type == 2) {
                    imageDimen = event.getImageDimension();
                    width = 276;
                    height = 171;

                    if (!TextUtils.isEmpty(imageDimen)) {
                        if (
                                !event.needBurning() ||
                                        (event.needBurning() && !EventDirection.isOutgoing(event) && event.hasOpened()) ||
                                        (event.needBurning() && EventDirection.isOutgoing(event))) {
                            width = event.getImageWidth() > 0 ? event.getImageWidth() : width;
                            height = event.getImageHeight() > 0 ? event.getImageHeight() : height;

                            if (width > height) {

                                max = UiHelper.dpToPx(activity, 250);
                                float proportion = ((float) max / width);

                                imageHolder.imageView.getLayoutParams().width = max;
                                imageHolder.imageView.getLayoutParams().height = (int) (height * proportion);

                                imageHolder.captionView.setMaxWidth(max);
                            } else {
                                max = UiHelper.dpToPx(activity, 180);
                                float proportion = ((float) max / width);

                                imageHolder.imageView.getLayoutParams().width = max;
                                imageHolder.imageView.getLayoutParams().height = (int) (height * proportion);

                                imageHolder.captionView.setMaxWidth(max);
                            }

                        } else {
                            // Hidden or undimensioned images use max 200 dp with the default
                            // 276x171 frame.
                            max = UiHelper.dpToPx(activity, 200);

                            float proportion = ((float) max / width);

                            imageHolder.imageView.getLayoutParams().width = max;
                            imageHolder.imageView.getLayoutParams().height = (int) (height * proportion);

                            imageHolder.captionView.setMaxWidth(UiHelper.dpToPx(activity, 190));
                        }
                    } else {
                        max = UiHelper.dpToPx(activity, 200);

                        float proportion = ((float) max / width);

                        imageHolder.imageView.getLayoutParams().width = max;
                        imageHolder.imageView.getLayoutParams().height = (int) (height * proportion);

                        imageHolder.captionView.setMaxWidth(UiHelper.dpToPx(activity, 190));
                    }

                    // The placeholder orientation follows whichever dimensions were settled on
                    // above.
                    int placeType = width > height ? R.drawable.ic_placeholder_landscape : R.drawable.ic_placeholder;
                    if (!TextUtils.isEmpty(event.getImageThumbnail()) && !event.getImageThumbnail().equals("latter")) {
                        if ((event.needBurning() && !EventDirection.isOutgoing(event) && !event.hasOpened()) ||
                                event.getImageThumbnail().equals("ignore")) {
                            ImageLoader.createGlide(this.activity).load(placeType).into(imageHolder.imageView);
                        } else {

                            if (event.getImageThumbnail().startsWith("http")) {
                                ((RequestBuilder) ImageLoader.createGlide(this.activity)
                                        .load(event.getImageThumbnail())
                                        .placeholder(placeType))
                                        .into(imageHolder.imageView);
                            } else if (!event.getImageThumbnail().equals("ignore")) {
                                if (EventDirection.isOutgoing(event) || !event.getImageThumbnail().startsWith("http")) {
                                    File image = new File(event.getImageThumbnail());

                                    if (!image.exists()) {
                                        ImageLoader.createGlide(this.activity).load(placeType).into(imageHolder.imageView);
                                        if (this.isActive() && !event.isProcessingCreateThumbnail()) {
                                            event.setProcessingCreateThumbnail(true);
                                            AsyncTaskHelper.executeSerial(new ThumbnailTask(event, imageHolder.imageView, false), new Void[0]);
                                        }
                                    } else {
                                        ((RequestBuilder) ImageLoader.createGlide(this.activity).load(image).
                                                placeholder(placeType)).into(imageHolder.imageView);

                                    }

                                }
                            }
                        }
                    } else {
                        ImageLoader.createGlide(this.activity).load(placeType).into(imageHolder.imageView);
                        if (this.isActive() && !event.isProcessingCreateThumbnail()) {
                            event.setProcessingCreateThumbnail(true);
                            // Image tasks always pass placeholderOnly=false, so a failed thumbnail
                            // falls back to loading the remote URL.
                            AsyncTaskHelper.executeSerial(new ThumbnailTask(event, imageHolder.imageView, false), new Void[0]);
                        }
                    }
                }

                imageHolder.rootView.setTag(R.id.view_action_1, event);
                imageHolder.rootView.setOnClickListener(imageClickListener);
                // Every image row gets the same transition name for the image-open animation.
                ViewCompat.setTransitionName(imageHolder.rootView, "chat_items_image_animation");

                // The flags are passed here in the order (confirmSend, showWaitingView), so a
                // missing local file reaches bindMessage as showConfirm.
                bindMessage(imageHolder, event, type, confirmSend, showWaitingView, position);

                break;

            default:
                v = convertView;
                break;
        }

        // Automatic uploads and downloads start only after activate().
        if (isActive()) {
            prepareMedia(event);
        }

        // Marks incoming text (type 1) as seen once per event, through the chat engine. Burn
        // timers are started for incoming text and for any event already in the Seen status that
        // needs burning.
        if ((event.getStatus() == NgnHistoryEvent.StatusType.Incoming && event.getImType() == 1) || event.getStatus() == NgnHistoryEvent.StatusType.Seen) {
            if (event.getStatus() == NgnHistoryEvent.StatusType.Incoming && !event.isSeen()) {
                ChatEngine.getInstance().markAsSeen(session.getTargetJid(), event);
            }

            if (event.needBurning()) {
                BurnManager.getInstance().prepareToBurnFromFriend(event);
            }
        }

        return v;
    }

    /**
     * A null or empty list does nothing. System-notification chats insert each new event in
     * start-time order and skip ones already listed. Other chats put the whole list at the front,
     * as an older page. Every event in the list is then offered to addDownloadPath, which skips
     * duplicates, and the list is notified once.
     */
    public void addEvents(List list) {
        if (list != null && list.size() > 0) {
            if (systemNotification) {
                Iterator iter = list.iterator();
                while (iter.hasNext()) {
                    NgnHistorySMSEvent event = (NgnHistorySMSEvent) iter.next();
                    if (events.contains(event)) {
                        continue;
                    }

                    int addPos = 0;
                    for (int i = 0; i < events.size(); ++i) {
                        if (event.getStartTime() < ((NgnHistorySMSEvent) events.get(i)).getStartTime()) {
                            addPos = i;
                            break;
                        }

                        if (i == events.size() - 1) {
                            addPos = events.size();
                        }
                    }

                    events.add(addPos, event);
                }
            } else {
                events.addAll(0, list);
            }

            Iterator itr = list.iterator();
            while (itr.hasNext()) {
                addDownloadPath((NgnHistorySMSEvent) itr.next());
            }

            notifyDataSetChanged();
        }
    }

    public void registerReleasable(com.pelnerio.norlevan.screen.ui.ContactViewHolder releasable) {
        releasables.add(releasable);
    }

    /**
     * The downloads go through the history manager. This one passes false, while
     * forceDownloadEvent passes true.
     */
    public void downloadEvent(NgnHistorySMSEvent event) {
        historyManager.downloadAttachment(event, false);
    }

    public void forceDownloadEvent(NgnHistorySMSEvent event) {
        historyManager.downloadAttachment(event, true);
    }

    /**
     * Does nothing until the adapter is active. onStart and the completion callbacks set and clear
     * uploading and selectedEvent on the callback thread. Progress and the final replaceEvent run
     * on the UI thread.
     */
    public void uploadEvent(final NgnHistorySMSEvent event) {
        if (!isActive()) {
            return;
        }

        uploader.upload(event, new UploadListener.Callback() {

            @Override
            public void onStart(NgnHistorySMSEvent aEvent) {
                uploading = true;
                selectedEvent = aEvent;
            }

            @Override
            public void onProgress(final int perCentage, final NgnHistorySMSEvent event) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        event.setUploadPercent(perCentage);
                    }
                });
            }

            @Override
            public void onSuccess(Context context, final NgnHistorySMSEvent event, String url, String size) {
                // The file message built by the session gives its stanza id to the event as the
                // new unique id, when a stanza is returned.
                Stanza stanza = session.buildFileMessage(event, url, size);
                if (stanza != null) {
                    event.setUniqueId(stanza.getStanzaId());
                }
                //update upload file path
                event.setRemoteUrl(url);
                // A size that will not parse leaves the event's old size.
                if (!TextUtils.isEmpty(size)) {
                    try {
                        event.setFileSize(Long.parseLong(size));
                    } catch (NumberFormatException e) {

                    }
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 101 is set on both success and failure. It lies outside the 0–100 range
                        // that onProgress reports.
                        event.setUploadPercent(101);
                        replaceEvent(event);
                    }
                });

                uploading = false;
                selectedEvent = null;
            }

            @Override
            public void onFailed(Context context, final NgnHistorySMSEvent event) {
                // Marks the event Failed before replacing it. fetchMedia will then never retry it
                // automatically.
                event.setStatus(NgnHistoryEvent.StatusType.Failed);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        event.setUploadPercent(101);
                        replaceEvent(event);
                    }
                });

                uploading = false;
                selectedEvent = null;
            }
        });
    }

    public void addEvent(NgnHistorySMSEvent event) {
        if (!events.contains(event)) {
            // System-notification chats insert before the first listed event that started later.
            // Other chats append at the end.
            if (systemNotification) {
                int addPos = events.size();
                for (int i = 0; i < events.size(); ++i) {
                    if (event.getStartTime() < ((NgnHistorySMSEvent) events.get(i)).getStartTime()) {
                        addPos = i;
                        break;
                    }
                }
                events.add(addPos, event);
            } else {
                events.add(event);
            }

            // Download paths are recorded only for events not already listed.
            addDownloadPath(event);
        }
        // Location events (type 5) that are not Failed or Cancelled are handled here with no
        // upload. An outgoing one gets its file message built with an empty URL and size, and
        // takes that stanza's id. It is then replaced and stored.
        if (5 == event.getImType() &&
                event.getStatus() != NgnHistoryEvent.StatusType.Failed &&
                event.getStatus() != NgnHistoryEvent.StatusType.Cancelled) {

            if (NgnHistoryEvent.StatusType.Outgoing == event.getStatus()) {
                Stanza stanza = session.buildFileMessage(event, "", "");
                if (stanza != null) {
                    event.setUniqueId(stanza.getStanzaId());
                }
            }

            replaceEvent(event);

            historyManager.updateMessage(event);
        }
        notifyDataSetChanged();
    }

    /**
     * Cancels every pending upload for this jid and redraws so rows lose their progress.
     */
    public void clearPending() {
        uploader.cancelAll();
        notifyDataSetChanged();
    }

    /**
     * Cancels the event through the downloader and clears the upload flags and the selected event.
     */
    public void cancelUpload(NgnHistorySMSEvent event) {
        downloader.cancel(event);
        selectedEvent = null;
        uploading = false;
    }

    /**
     * Cancels this event's upload and clears the flags, so bindMessage stops showing waiting
     * labels.
     */
    public void cancelSend(NgnHistorySMSEvent event) {
        uploader.cancel(event);
        selectedEvent = null;
        uploading = false;
    }

    /**
     * Walks from the end, while removeEvent may also drop a date row, so the list can shrink by
     * two in one step. The size check skips an index that has just become out of range. For
     * example, [D, A, D, B]: removing B also drops the second D, leaving size 2, so i=2 is
     * skipped, and removing A at i=1 also drops the first D. The whole conversation is then
     * cleared from history.
     */
    public void removeAllEvents() {
        int size = events.size();
        for (int i = size - 1; events.size() > 0 && i >= 0; --i) {
            if (i != events.size() || i == 0) {
                removeEvent((NgnHistorySMSEvent) events.get(i));
            }
        }
        notifyDataSetChanged();

        historyManager.clearConversation(session.getTargetJid());
    }

    /**
     * Exceptions during deletion are swallowed, and a path whose file does not exist is ignored.
     */
    public void deleteLocalFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            try {
                file.delete();
            } catch (Exception e) {

            }
        }
    }

    /**
     * The position is taken before removal so the neighbours can be checked afterwards. When the
     * row above is a date (type 8) and nothing follows it now, or the next row is also a date,
     * that date row is orphaned and is removed from both the list and history. For example, in
     * [D1, A, D2, B], removing A also removes D1.
     */
    public void removeEvent(NgnHistorySMSEvent event) {
        int position = events.indexOf(event);

        uploader.cancel(event);

        if (events.remove(event)) {
            removeDownloadPath(event);

            if (position >= 1) {
                NgnHistorySMSEvent last = (NgnHistorySMSEvent) events.get(position - 1);
                if (last.getImType() == 8) {
                    if (events.size() == position || ((NgnHistorySMSEvent) events.get(position)).getImType() == 8) {
                        events.remove(last);
                        historyManager.deleteMessage(last);
                    }
                }
            }

            notifyDataSetChanged();

            // An outgoing message event is also cancelled in the shared upload manager, besides
            // the per-jid uploader above.
            if (event.getStatus() == NgnHistoryEvent.StatusType.Outgoing && ChatUtils.isMessageEvent(event)) {
                uploadManager.cancelUpload(event);
            }
        }

        // Local files are deleted for every incoming message event, and for outgoing images only,
        // together with their thumbnail. Other outgoing files stay on disk.
        if (!ChatUtils.isMessageEvent(event)) return;

        boolean isOutgoing = EventDirection.isOutgoing(event);

        if (event != null &&
                (!isOutgoing || (isOutgoing && event.getImType() == 2)) &&
                !TextUtils.isEmpty(event.getLocalPath())) {
            deleteLocalFile(event.getLocalPath());
            if (isOutgoing && event.getImType() == 2) {
                deleteLocalFile(event.getImageThumbnail());
            }
        }
    }

    /**
     * Turns on uploads, automatic fetches, thumbnail tasks and tap actions, then redraws so that
     * visible rows start their media work.
     */
    public void activate() {
        active = true;
        notifyDataSetChanged();
    }

    public Activity getActivityRef() {
        return activity;
    }


    /**
     * Makes a thumbnail off the UI thread for one image or video row. On success it stores the
     * thumbnail path and a "WxH" dimension on the event. On failure it stores "ignore" when there
     * was a local path and "latter" when there was not, and getView reads both values.
     */
    private class ThumbnailTask extends AsyncTask<Void, Void, Boolean> {

        private NgnHistorySMSEvent event;
        private boolean placeholderOnly;
        ImageView imageView;

        public ThumbnailTask(NgnHistorySMSEvent event, ImageView imageView, boolean placeholderOnly) {
            this.event = event;
            this.placeholderOnly = placeholderOnly;
            this.imageView = imageView;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return createThumbnail();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            applyThumbnail(result);
        }

        protected Boolean createThumbnail() {
            String path = event.getLocalPath();

            if (!TextUtils.isEmpty(path)) {
                // placeholderOnly is passed on to MediaPlayer helper code unchanged. For video
                // rows with no thumbnail yet, getView sets it to true.
                ThumbnailInfo info = MediaFileHelper.createThumbnail(path, placeholderOnly);
                if (info != null) {
                    event.setImageThumbnail(info.path);
                    event.setImageDimension(info.width + "x" + info.height);

                    return true;
                }

                event.setImageThumbnail("ignore");

            } else {
                event.setImageThumbnail("latter");
            }

            return false;
        }

        /**
         * Runs on the UI thread. On success it sizes the view to a longest side of 180 dp and
         * loads the new file. On failure, unless placeholderOnly was set, it loads the remote URL
         * instead. Either way it clears the processing flag, replaces the event, and re-runs
         * prepareMedia, since a new local thumbnail may now call for an upload.
         */
        protected void applyThumbnail(Boolean thumbnailCreated) {
            super.onPostExecute(thumbnailCreated);
            if (thumbnailCreated) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String imageDimen = event.getImageDimension();
                        // The dimension was just written as width "x" height, so "1280x720" splits
                        // into 1280 and 720.
                        String size[] = imageDimen.split("x");
                        int width = Integer.parseInt(size[0]);
                        int height = Integer.parseInt(size[1]);
                        int max = UiHelper.dpToPx(activity, 180);

                        if (width > height) {
                            imageView.getLayoutParams().width = max;
                            float proportion = ((float) max / width);
                            imageView.getLayoutParams().height = (int) (height * proportion);
                        } else {
                            float proportion = ((float) max / height);
                            imageView.getLayoutParams().width = (int) (width * proportion);
                            imageView.getLayoutParams().height = max;
                        }

                        File image = new File(event.getImageThumbnail());

                        ((RequestBuilder) ImageLoader.createGlide(activity).load(image).placeholder(width > height ? R.drawable.ic_placeholder_landscape : R.drawable.ic_placeholder)).into(imageView);
                    }
                });
            } else if (!placeholderOnly) {
                ImageLoader.createGlide(activity).load(event.getRemoteUrl()).into(imageView);
            }

            event.setProcessingCreateThumbnail(false);
            replaceEvent(event);
            prepareMedia(event);
        }
    }

    /**
     * Images (type 2) open with the clicked view passed on for the shared transition. Any other
     * type here is a location.
     */
    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (actionListener != null) {
                NgnHistorySMSEvent event_ = (NgnHistorySMSEvent) view.getTag(R.id.view_action_1);

                if (event_.getImType() == 2) {
                    actionListener.onImageClick(event_, view);

                } else {
                    actionListener.onLocationClick(event_);
                }
            }
        }
    };

    /**
     * Before activate(), a tap only asks the listener for permission 9. A null local path is
     * replaced by the download directory plus the file name for the existence check. An empty path
     * or a missing file downloads, and otherwise the video is opened.
     */
    private View.OnClickListener videoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            NgnHistorySMSEvent event_ = (NgnHistorySMSEvent) view.getTag(R.id.view_action_1);
            if (!isActive()) {
                if (actionListener != null) {
                    actionListener.onPermissionRequired(9);
                }
                return;
            }

            File file = new File(event_.getLocalPath() != null ? event_.getLocalPath() :
                    (AppContext.getDownloadDirectory().getAbsolutePath() + "/" + event_.getFileName()));
            if (TextUtils.isEmpty(event_.getLocalPath()) || !file.exists()) {
                downloadEvent(event_);

            } else {
                if (actionListener != null) {
                    actionListener.onFileClick((NgnHistorySMSEvent) view.getTag(R.id.view_action_1));
                }
            }
        }
    };

    /**
     * A tap on a row without a local path only shows a toast. During an active call, playback is
     * refused. Tapping the clip that is already playing stops it. Otherwise any current playback
     * is stopped and the player is reset and prepared synchronously on the UI thread before
     * starting.
     */
    private View.OnClickListener audioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NgnHistorySMSEvent event_ = (NgnHistorySMSEvent) view.getTag(R.id.view_action_1);

            if (!isActive()) {
                if (actionListener != null) {
                    actionListener.onPermissionRequired(9);
                }
                return;
            }

            AudioMessageHolder holder = (AudioMessageHolder) view.getTag(R.id.view_action_3);
            Integer position = (Integer) view.getTag(R.id.view_action_2);

            String path = event_.getLocalPath();
            if (!TextUtils.isEmpty(path)) {
                if(CallSessionHandler.getActiveSession() != null){
                    Toast.makeText(activity, activity.getString(R.string.can_not_play_audio_when_having_call), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (actionListener != null) {
                    actionListener.onAudioClick(event_);
                }

                if (player == null) {
                    player = new MediaPlayer();
                }

                if (player.isPlaying()) {
                    if (ChatAdapter.this.playingPath != null && path.equals(ChatAdapter.this.playingPath)) {
                        stopPlayback();
                        return;
                    }
                }

                try {
                    // stopPlayback must come before recording the new position and path, because
                    // it resets them to -1 and null.
                    stopPlayback();
                    player.reset();
                    player.setDataSource(path);
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.prepare();
                    player.start();

                    playingPosition = position;

                    ChatAdapter.this.playingPath = event_.getLocalPath();

                    AudioManager audio = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);

                    int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

                    // At zero music volume, ADJUST_SAME with FLAG_SHOW_UI shows the volume control
                    // without changing the level.
                    if (current == 0) {
                        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                    }

                    holder.playButton.setGifResource(activity.getResources().openRawResource(R.raw.speaker_icon_with_sound_waves));

                    // playingHolder was cleared by stopPlayback above, so this holder becomes the
                    // one that receives progress.
                    startProgressUpdate(holder);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(activity, "Please wait util file download completed.", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Attached only when the contact card's file exists, so the listener always gets an event with
     * a local file.
     */
    private View.OnClickListener vcardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (actionListener != null) {
                actionListener.onContactClick((NgnHistorySMSEvent) view.getTag(R.id.view_action_1));
            }
        }
    };

    /**
     * Same rules as the video tap. Before activate() it only requests permission 9. A missing file
     * downloads, and a present one opens through onFileClick.
     */
    private View.OnClickListener fileClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            NgnHistorySMSEvent event_ = (NgnHistorySMSEvent) view.getTag(R.id.view_action_1);
            if (!isActive()) {
                if (actionListener != null) {
                    actionListener.onPermissionRequired(9);
                }
                return;
            }

            File file = new File(event_.getLocalPath() != null ? event_.getLocalPath() :
                    (AppContext.getDownloadDirectory().getAbsolutePath() + "/" + event_.getFileName()));
            if (TextUtils.isEmpty(event_.getLocalPath()) || !file.exists()) {
                downloadEvent(event_);

            } else {
                if (actionListener != null) {
                    actionListener.onFileClick((NgnHistorySMSEvent) view.getTag(R.id.view_action_1));
                }
            }
        }
    };

    /**
     * Live rows are not actionable yet, and every tap only shows a toast.
     */
    private View.OnClickListener liveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            UiHelper.showToast("This feature is unsupported now!", 0);
        }
    };
}
