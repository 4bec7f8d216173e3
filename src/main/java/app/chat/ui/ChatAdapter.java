/*
 * Backs a list of chat history events for one conversation partner, picking one of three row
 * layouts per event and binding it through a holder kept in the row's tag. The constructor reuses
 * or registers a per-party SmsUploadManager and takes the party's uploader and downloader, so the
 * session passed in must already have its target JID. addEvent appends an event and, for media
 * messages, starts an upload (outgoing) or a download (incoming). Their callbacks change status
 * and progress fields on the event, write them back through updateEvent into both the list and the
 * history store, and toggle the uploading and downloading flags. Row clicks reach clickListener,
 * which reads the event from the tag under view_action_1 and dispatches on its IM type.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.app.AppCompatActivity;

import app.ar.ChatUtils;
import app.chat.EventDirection;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import app.settings.UserAccount;
import app.sms.SmsUploadManager;
import app.util.MediaFileHelper;
import app.util.UiHelper;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.ChatSession;
import com.pelnerio.norlevan.im.ImAttachmentHelper;
import com.pelnerio.norlevan.im.ImHistoryManager;
import com.pelnerio.norlevan.screen.BaseScreen;
import com.pelnerio.norlevan.screen.ScreenDownloadFile;
import com.pelnerio.norlevan.screen.ScreenPhotoViewer;

import app.download.DownloadItem;
import app.download.Downloader;
import app.download.DownloaderRegistry;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Stanza;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;

import upload.UploadListener;
import upload.Uploader;
import upload.UploadManager;

public class ChatAdapter extends BaseAdapter
{

    /**
     * getItemViewType results must lie in 0..getViewTypeCount()-1, so these three values stay
     * contiguous from 0.
     */
    private final int TYPE_OUTGOING = 0;
    private final int TYPE_INCOMING = 1;
    private final int TYPE_DATE     = 2;

    /**
     * Set true when an upload starts and cleared on upload success or failure; downloading is set
     * on each download progress callback and cleared on completion or failure.
     */
    public boolean uploading;
    public boolean downloading;

    private LayoutInflater            inflater;
    private ImAttachmentHelper        attachmentHelper;
    /**
     * Public because ChatIncomingHolder reads it for emoji conversion.
     */
    public AppCompatActivity activity;
    /**
     * Shared per target JID through the ChatUtils registry, so every adapter for the same party
     * uses one manager.
     */
    SmsUploadManager uploadManager;
    public final int                  screenWidth;
    /**
     * Raw list whose elements are cast to NgnHistorySMSEvent everywhere; a list index is both the
     * row position and the item ID.
     */
    ArrayList events;
    /**
     * Contact cache that ChatIncomingHolder.findContact fills as it resolves senders.
     */
    List contacts;
    public ChatSession messageSender;
    final ImHistoryManager historyStore;
    Uploader uploader;
    Downloader downloader;

    public ChatAdapter( AppCompatActivity hostActivity, ChatSession sender )
    {
        activity = hostActivity;
        inflater = LayoutInflater.from( hostActivity );
        attachmentHelper = new ImAttachmentHelper( hostActivity );

        contacts = new ArrayList();
        messageSender = sender;

        historyStore = ImHistoryManager.getInstance();
        events = new ArrayList();

        DisplayMetrics metrics = new DisplayMetrics();
        hostActivity.getWindowManager().getDefaultDisplay().getMetrics( metrics );
        // Captured once here; the final field is not refreshed afterwards.
        screenWidth = metrics.widthPixels;


        // A manager registered earlier for this JID is reused; otherwise a new one is created and
        // registered so later adapters for the same party find it.
        if ( ChatUtils.hasUploadManager( messageSender.getTargetJid() ) )
            uploadManager = ChatUtils.getUploadManager( messageSender.getTargetJid() );
        else
        {
            uploadManager = new SmsUploadManager( hostActivity );

            ChatUtils.registerUploadManager( messageSender.getTargetJid(), uploadManager );
        }

        // A reused manager was created with an earlier activity, so its context is pointed at the
        // current host.
        uploadManager.context = hostActivity;

        uploader = UploadManager.from( hostActivity ).forParty( messageSender.getTargetJid() );
        downloader = DownloaderRegistry.getInstance( hostActivity ).getDownloader( messageSender.getTargetJid() );
    }

    @Override
    public int getViewTypeCount()
    {
        // Must equal the number of TYPE_ constants, since ListView keeps one recycle pool per
        // type.
        return 3;
    }

    @Override
    public int getItemViewType( int position )
    {
        NgnHistorySMSEvent event = (NgnHistorySMSEvent) events.get( position );

        // Direction is checked first, so an incoming event of type 7, 8 or 9 still gets the
        // incoming layout. Example: outgoing type 8 gives TYPE_DATE (2), incoming type 8 gives
        // TYPE_INCOMING (1).
        if ( ! EventDirection.isOutgoing( event ) ) return TYPE_INCOMING;

        if ( 8 == event.getImType() || 9 == event.getImType() || 7 == event.getImType() )
            return TYPE_DATE;

        return TYPE_OUTGOING;
    }

    public int getCount()
    {
        return events.size();
    }


    public NgnHistorySMSEvent getItem( int i )
    {
        return (NgnHistorySMSEvent) events.get( i );
    }

    /**
     * The position doubles as the ID, so IDs shift when events are inserted or removed.
     */
    public long getItemId( int i )
    {
        return i;
    }

    public View getView( int index, View view, ViewGroup container )
    {
        final NgnHistorySMSEvent event = getItem( index );

        // viewTypeOf applies the same rules as getItemViewType; if they diverged, a recycled row's
        // tag would be cast to the wrong holder class.
        int viewType = viewTypeOf( event );

        View v;
        Log.e("mymessage" ,"View at : "+ event.getMessageInDetails());
        switch ( viewType )
        {

            case TYPE_DATE:
            {
                final ChatDateHolder holder;
                // ListView hands back a recycled row only from the pool of the same view type,
                // which is why the tag can be cast to this holder.
                if ( null == view )
                {
                    holder = new ChatDateHolder();
                    v = inflater.inflate( R.layout.chat_item_date, container, false );
                    holder.findViews( v );
                    v.setTag( holder );
                }
                else
                {
                    v = view;
                    holder = (ChatDateHolder) view.getTag();
                }

                holder.bindDate( event );
                break;
            }

            case TYPE_OUTGOING:
            {
                final ChatOutgoingHolder holder;
                if ( null == view )
                {
                    holder = new ChatOutgoingHolder();
                    v = inflater.inflate( R.layout.livechat_outgoing_item, container, false );
                    holder.findViews( v );
                    v.setTag( holder );
                }
                else
                {
                    v = view;
                    holder = (ChatOutgoingHolder) view.getTag();
                }
                holder.bind( event );

                break;
            }
            case TYPE_INCOMING:
            {
                final ChatIncomingHolder holder;
                if ( null == view )
                {
                    holder = new ChatIncomingHolder( activity, this );
                    v = inflater.inflate( R.layout.livechat_incoming_item, container, false );
                    holder.findViews( v );
                    v.setTag( holder );
                }
                else
                {
                    v = view;
                    holder = (ChatIncomingHolder) view.getTag();
                }
                holder.bind( event );
                break;
            }

            // viewTypeOf only returns the three handled types, so this branch is not reached.
            default: return view;
        }

        return v;
    }

    private int viewTypeOf( NgnHistorySMSEvent event )
    {
        if ( ! EventDirection.isOutgoing( event ) ) return TYPE_INCOMING;

        int eventType = event.getImType();

        if ( eventType == 8 || eventType == 9 || eventType == 7 )
            return TYPE_DATE;

        return TYPE_OUTGOING;
    }

    // item types: 2 picture, 5 location, 3 voice, 4 video, 6 contact card, 10 file
    public View.OnClickListener clickListener  = new View.OnClickListener()
    {
        // The tag is set by ChatIncomingHolder.bind; of the shown holders only the incoming one
        // registers this listener. IM types not listed in the chain do nothing.
        public void onClick( View view )
        {
            final NgnHistorySMSEvent event = (NgnHistorySMSEvent) view.getTag( R.id.view_action_1 );
            int imType = event.getImType();
            if ( imType == 2 ) showPhotoViewer( event );
            else if ( imType == 5 ) openLocation( event );
            else if ( imType == 3 ) openVoice( event );
            else if ( imType == 4 ) openVideo( event );
            else if ( imType == 6 ) openContact( event );
            else if ( imType == 10 ) showDownloadScreen( event );
        }
    };

    /**
     * Outgoing: uploads when there is no remote URL, or a picture or video lacks a remote
     * thumbnail, unless the status is Failed or Cancelled. Incoming: downloads when a remote URL
     * exists and the local path is empty or names a missing file. Example: an incoming picture
     * whose cached file was deleted is downloaded again.
     */
    private void syncMedia( NgnHistorySMSEvent event )
    {
        if ( EventDirection.isOutgoing( event ) )
        {
            if ( (TextUtils.isEmpty( event.getRemoteUrl() ) || ( ( event.getImType() == 2 || event.getImType() == 4 ) && TextUtils.isEmpty( event.getImageThumbnailRemote() ) ) )
                    && event.getStatus() != NgnHistoryEvent.StatusType.Failed && event.getStatus() != NgnHistoryEvent.StatusType.Cancelled )

                uploadMedia( event );
        }
        else
        if ( ! TextUtils.isEmpty( event.getRemoteUrl() ) && ( TextUtils.isEmpty( event.getLocalPath() ) || ! new File( event.getLocalPath() ).exists() ) )

            downloadMedia( event );
    }

    private void showDownloadScreen( NgnHistorySMSEvent event )
    {
        // The sender is the account's own name for outgoing events, otherwise the display name of
        // the contact found by the event's sender.
        final String sender = ( EventDirection.isOutgoing( event ) ) ? UserAccount.getInstance().getAccountInfo().getName() :NotificationEngine.getInstance().getContactService().findContact( event.getSender() ).getDisplayName();
        Bundle extras = new Bundle();
        extras.putString( "senderName", sender );
        // The whole event travels to the download screen as a Serializable extra.
        extras.putSerializable( "message", event );

        BaseScreen.showScreen( activity, ScreenDownloadFile.class, extras );
    }

    private void openContact( NgnHistorySMSEvent event )
    {
    }

    private void openVideo( NgnHistorySMSEvent event )
    {
        showDownloadScreen( event );
    }

    private void openVoice( NgnHistorySMSEvent event )
    {
        showDownloadScreen( event );
    }

    private void openLocation( NgnHistorySMSEvent event )
    {
        // Info must hold at least two comma-separated parts; the first two are passed on in order,
        // and fewer parts make loc[1] throw.
        String[]     loc = event.getInfo().split( "," );

        attachmentHelper.showReceivedLocation( loc[ 0 ], loc[ 1 ] );
    }

    private void showPhotoViewer( NgnHistorySMSEvent event )
    {
        final String sender = ( EventDirection.isOutgoing( event ) ) ? UserAccount.getInstance().getAccountInfo().getName() :NotificationEngine.getInstance().getContactService().findContact( event.getSender() ).getDisplayName();

        Bundle extras = new Bundle();
        extras.putString( "photo_uri", event.getRemoteUrl() );
        extras.putString( "sender", sender );
        extras.putString("uniqueid", event.getUniqueId());
        // True for incoming events, false for outgoing ones.
        extras.putBoolean( "income", ( ! EventDirection.isOutgoing( event ) ) );

        BaseScreen.showScreen( activity, ScreenPhotoViewer.class, extras );
    }


    public void downloadMedia( NgnHistorySMSEvent event )
    {
        downloadAndSave( event, false );
    }

    /**
     * The status is set to WaitingDownload and persisted before enqueueing, so the row shows the
     * pending state at once. Completion or failure restores Incoming or Outgoing from the
     * direction captured here. With save true, the finished video or file is also copied into the
     * app's media directory.
     */
    public void downloadAndSave( final NgnHistorySMSEvent event, final boolean save )
    {
        final boolean isOutgoing = EventDirection.isOutgoing( event );

        event.setStatus( NgnHistoryEvent.StatusType.WaitingDownload );
        updateEvent( event );

        downloader.enqueue( event, new DownloadItem.DownloadListener()
        {
            @Override
            public void onFailure( Context ctx, final NgnHistorySMSEvent event )
            {
                // A failed download only restores the directional status; localPath and percent
                // are left as they were.
                downloading = false;
                if (!isOutgoing) {
                    event.setStatus(NgnHistoryEvent.StatusType.Incoming);
                } else {
                    event.setStatus(NgnHistoryEvent.StatusType.Outgoing);
                }
                updateEvent( event );
            }

            @Override
            public void onComplete( Context ctx, final NgnHistorySMSEvent event, String path )
            {
                downloading = false;

                // The path is stored even if no file exists there; name, size and MIME are taken
                // only from an existing file.
                event.setLocalPath( path );

                File localFile = new File( path );

                if ( localFile.exists() )
                {
                    event.setFileName( localFile.getName() );
                    event.setFileSize( localFile.length() );

                    // A MIME type already on the event is kept; it is guessed only when empty.
                    if ( TextUtils.isEmpty( event.getFileMime() ) ) event.setFileMime( UiHelper.guessMimeType( ctx, localFile.getAbsolutePath() ) );
                }

                ( (Activity) ctx ).runOnUiThread( new Runnable()
                {
                    public void run()
                    {
                        // Set to 101 after a completed download, the same value the upload
                        // callbacks set on finishing.
                        event.setDownloadPercent( 101 );

                        if (!isOutgoing) {
                            event.setStatus(NgnHistoryEvent.StatusType.Incoming);
                        } else {
                            event.setStatus(NgnHistoryEvent.StatusType.Outgoing);
                        }

                        updateEvent( event );

                        // A full list refresh is requested only for pictures that still lack a
                        // local thumbnail; updateEvent itself does not notify.
                        if ( ( event.getImType() == 2 ) && TextUtils.isEmpty( event.getImageThumbnail() ) )

                            notifyDataSetChanged();

                        if ( save )
                        {
                            File to_location = null;
                            String prefix = "";

                            // Only video (4) and file (10) get a target directory and prefix.
                            if ( event.getImType() == 4 )
                            {
                                to_location = AppContext.getVideoDirectory();
                                prefix = "MOV";
                            }
                            else
                            if ( event.getImType() == 10 )
                            {
                                to_location = AppContext.getFilesDirectory();
                                prefix = "FILE";
                            }

                            final DateFormat dFormat_ = new SimpleDateFormat( "yyyyMMdd" );
                            // The extension is taken after the last dot. For "clip.mp4"
                            // that gives "mp4", and for "doc.docx" it gives "docx".
                            int dot_ = event.getFileName().lastIndexOf( '.' );
                            String extension_ = dot_ >= 0 ? event.getFileName().substring( dot_ + 1 ) : "";

                            // Example: prefix "MOV", today's yyyyMMdd stamp, unique ID "u1" and
                            // file name "clip.mp4" give "MOV_<stamp>_u1.mp4"; a name without a dot
                            // ends in a bare ".".
                            String filename = prefix + "_" + dFormat_.format( new Date( System.currentTimeMillis() ) ).toString()
                                    + "_" + event.getUniqueId() + "." + extension_;

                            MediaFileHelper.saveMediaFile( event.getLocalPath(), to_location.getAbsolutePath(),
                                    filename, event.getUniqueId(), event.getImType() );
                        }
                    }
                } );
            }

            @Override
            public void onProgress( final int progress, final NgnHistorySMSEvent event )
            {
                // The flag goes up on the first progress report, not at enqueue time.
                downloading = true;

                // Progress is posted through the adapter's activity rather than the callback's
                // context.
                activity.runOnUiThread( new Runnable()
                {
                    public void run()
                    {
                        event.setDownloadPercent( progress );
                    }
                } );
            }
        } );
    }

    public void uploadMedia( final NgnHistorySMSEvent event )
    {
        uploader.upload( event, new UploadListener.Callback()
        {
            @Override
            public void onFailed( Context ctx, final NgnHistorySMSEvent event )
            {
                // The Failed status is set on the callback's thread; the percent and the persisted
                // update follow on the UI thread.
                event.setStatus( NgnHistoryEvent.StatusType.Failed );
                ( (Activity) ctx ).runOnUiThread( new Runnable()
                {
                    public void run()
                    {
                        event.setUploadPercent( 101 );

                        updateEvent( event );
                    }
                } );

                // Cleared immediately, possibly before the posted runnable has run.
                uploading = false;
            }

            @Override
            public void onProgress( final int progress, final NgnHistorySMSEvent event )
            {
                activity.runOnUiThread( new Runnable()
                {
                    public void run()
                    {
                        event.setUploadPercent( progress );
                    }
                } );
            }

            @Override
            public void onSuccess( Context ctx, final NgnHistorySMSEvent event,
                    String remoteUrl, String fileSize )
            {
                // When a stanza is returned, its ID replaces the event's unique ID, and
                // updateEvent and the history store match on that new ID afterwards.
                final Stanza stanza = messageSender.buildFileMessage( event,
                        remoteUrl, fileSize );

                if (stanza != null)
                {
                    event.setUniqueId( stanza.getStanzaId() );
                }

                event.setRemoteUrl( remoteUrl );

                if ( ! TextUtils.isEmpty( fileSize ) )
                {
                    try
                    {
                        // A size that does not parse as a long is ignored and the previous size
                        // stays.
                        event.setFileSize( Long.parseLong( fileSize ) );
                    }
                    catch ( NumberFormatException nfe )
                    {
                    }
                }

                ( (Activity) ctx ).runOnUiThread( new Runnable()
                {
                    public void run()
                    {
                        event.setUploadPercent( 101 );

                        updateEvent( event );
                    }
                } );

                uploading = false;
            }

            @Override
            public void onStart( NgnHistorySMSEvent event )
            {
                uploading = true;
            }
        } );
    }

    public ArrayList getEvents()
    {
        return events;
    }

    public List getContacts()
    {
        return contacts;
    }

    public void setMessageSender( ChatSession msgSender )
    {
        messageSender = msgSender;
    }

    /**
     * Searches from the end and replaces the first entry with a matching unique ID by the given
     * object, so the list then holds the caller's instance. The history store is updated whether
     * or not a match was found, and the list is not refreshed here.
     */
    public boolean updateEvent( final NgnHistorySMSEvent event )
    {
        boolean found = false;

        for ( int i = events.size() - 1; i >= 0; i-- )
        {
            String uniqueId = ( (NgnHistorySMSEvent) events.get( i ) ).getUniqueId();

            if ( null != uniqueId && uniqueId.equals( event.getUniqueId() ) )
            {
                events.remove( i );
                events.add( i, event );
                found = true;

                break;
            }
        }

        historyStore.updateMessage( event );

        return found;
    }

    /**
     * Unlike updateEvent, only the status is copied, onto every entry with the same unique ID,
     * since the loop does not break. With no match the event is appended, and ArrayList.add
     * returns true, so the result is true in both cases.
     */
    public boolean addOrUpdateEvent( final NgnHistorySMSEvent event )
    {
        String uniqueId = null;
        NgnHistorySMSEvent e = null;
        boolean found = false;

        for ( int i = events.size() - 1; i >= 0; i-- )
        {
            uniqueId = ( (NgnHistorySMSEvent) events.get( i ) ).getUniqueId();
            e = (NgnHistorySMSEvent) events.get( i );

            if ( null != uniqueId && uniqueId.equals( event.getUniqueId() ) )
            {
                found = true;

                e.setStatus( event.getStatus() );
            }
        }

        if ( ! found ) return events.add( event );

        return found;
    }

    public void addEvent( final NgnHistorySMSEvent event )
    {
        // contains relies on the event's equals, so an equal event already present is not added
        // twice, but media sync still runs for it.
        if ( ! events.contains( event ) ) events.add( event );

        final boolean isOutgoing = EventDirection.isOutgoing( event );

        // incoming files (10) and videos (4) are not fetched here
        if ( ChatUtils.isMessageEvent( event )
                && 5 != event.getImType()
                && ( 10 != event.getImType() || ( 10 == event.getImType() && isOutgoing ) )
                && ( 4 != event.getImType() || ( 4 == event.getImType() && isOutgoing ) ) )

            syncMedia( event );

        // Location messages (5) carry no file, so an outgoing one gets its file message built with
        // empty URL and size instead of an upload.
        if ( 5 == event.getImType() && event.getStatus() != NgnHistoryEvent.StatusType.Failed && event.getStatus() != NgnHistoryEvent.StatusType.Cancelled )
        {
            if ( event.getStatus() == NgnHistoryEvent.StatusType.Outgoing )
            {
                final Stanza stanza = messageSender.buildFileMessage( event, "", "" );

                if (stanza != null)
                {
                    event.setUniqueId( stanza.getStanzaId() );
                }
            }

            updateEvent( event );

            historyStore.updateMessage( event );
        }

        // Refreshes the list after every add, whatever branch ran.
        notifyDataSetChanged();
    }

    /**
     * A failure to delete, whether thrown or returned as false, is ignored.
     */
    public void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            try {
                file.delete();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The index is taken before removal, so afterwards currIndex points at the entry that followed
     * the removed one. Example: [type 8, msg], removing msg at 1, leaves previous at 0 as type 8
     * with size 1 equal to currIndex, so the type 8 entry is removed and deleted from the history
     * store. The uploader is asked to cancel even when the event is not in the list.
     */
    public void removeEvent( final NgnHistorySMSEvent event )
    {
        int currIndex = events.indexOf( event );

        uploader.cancel( event );

        if ( events.remove( event ) )
        {
            if ( currIndex >= 1 )
            {
                NgnHistorySMSEvent previous = (NgnHistorySMSEvent) events.get( currIndex - 1 );

                // drop a type 8 item that is no longer followed by a message
                if ( previous.getImType() == 8 &&
                        ( events.size() == currIndex || ( (NgnHistorySMSEvent) events.get( currIndex ) ).getImType() == 8 ) )
                {
                    events.remove( previous );

                    historyStore.deleteMessage( previous );
                }
            }

            notifyDataSetChanged();

            // The upload manager's upload is cancelled only for events still in Outgoing status.
            if ( event.getStatus() == NgnHistoryEvent.StatusType.Outgoing && ChatUtils.isMessageEvent( event ) ) uploadManager.cancelUpload( event );
        }
        // File cleanup applies only to message events, whether or not the event was in the list.
        if (!ChatUtils.isMessageEvent(event)) return;
        final boolean isOutgoing = EventDirection.isOutgoing( event );

        // Local files are deleted for every incoming message and for outgoing pictures; an
        // outgoing picture's thumbnail file is deleted too.
        if (event != null && ( !isOutgoing || ( isOutgoing && event.getImType() == 2 ) ))
        {
            if (!TextUtils.isEmpty(event.getLocalPath()))
            {
                deleteFile(event.getLocalPath());

                if (isOutgoing && event.getImType() == 2 && !TextUtils.isEmpty(event.getImageThumbnail())) {
                    deleteFile(event.getImageThumbnail());
                }
            }
        }
    }
}
