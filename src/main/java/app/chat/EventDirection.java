/*
 * Abstract base for chat-row binders that keeps references to one row's shared subviews and fills
 * them from an NgnHistorySMSEvent. bindView must run first, because bindEvent, bindStatus and
 * setLabel all write to the view fields it assigns. bindEvent resolves the sender's avatar and
 * name in this order: the adapter's tempItems cache, then the ContactDirectory, then a placeholder
 * contact. While doing so it shares the adapter's tempItems, failedItems and selectedItems lists
 * with every other row. bindStatus builds the date line from scheduling state or from a delivery
 * status passed in by the caller. The static helpers classify events for subclasses.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.ChatEngine;
import com.pelnerio.norlevan.im.ChatAdapter;
import com.pelnerio.norlevan.screen.ui.ContactViewHolder;

import java.util.List;
import java.util.Observer;

import app.ar.ChatUtils;
import service.ContactDirectory;
import app.notification.NotificationEngine;
import app.util.DateFormatter;
import app.util.UiHelper;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.utils.DateTimeUtils;

/**
 * Abstract, so each concrete subclass must supply Observer.update in addition to using the binding
 * helpers below.
 */
public abstract class EventDirection implements Observer {
    /**
     * Used for its edit-mode flag, its activity reference and the contact lists it shares across
     * all rows.
     */
    protected ChatAdapter chatAdapter;

    public EventDirection(ChatAdapter adapter){
        this.chatAdapter = adapter;
    };


    /**
     * Hooks a host implements to react to taps on a message's location, image (with the tapped
     * view), audio, contact or file, and to opening, scroll and permission requests.
     */
    public interface Callback{
        public void onLocationClick(NgnHistorySMSEvent event);
        public void onMessageOpened(NgnHistorySMSEvent event);
        public void onScrollRequested(NgnHistorySMSEvent event);
        public void onImageClick(NgnHistorySMSEvent event, View v);
        public void onAudioClick(NgnHistorySMSEvent event);
        public void onContactClick(NgnHistorySMSEvent event);
        public void onFileClick(NgnHistorySMSEvent event);
        public void onPermissionRequired(int requestCode);
    }


    /**
     * TextUtils.isEmpty treats null and "" alike, so this is true only when a local path is
     * present and the remote URL is null or empty.
     */
    protected boolean isLocalAttachment(NgnHistorySMSEvent mEvent) {
        return !TextUtils.isEmpty(mEvent.getLocalPath()) && TextUtils.isEmpty(mEvent.getRemoteUrl());
    }

    /**
     * Replaces a plain URLSpan with a ClickableSpan over the same range and with the same flags.
     * Start, end and flags are read before removeSpan, because once the span is removed those
     * getters return -1 and 0. A tap opens the URL with ACTION_VIEW. Any exception, such as no
     * activity handling the URI, is swallowed, so the tap just does nothing.
     */
    protected void makeLinkClickable(final Context context,SpannableStringBuilder spannable,final URLSpan origin){
        int start = spannable.getSpanStart(origin);
        int end = spannable.getSpanEnd(origin);
        int flag = spannable.getSpanFlags(origin);
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // While rows are being selected in edit mode, a tap on a link must not launch
                // anything.
                if (chatAdapter.isEditMode()) {
                    return;
                }
                try{
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(origin.getURL()));
                    context.startActivity(i);
                }catch (Exception e){}

            }
        };
        spannable.setSpan(span,start,end,flag);
        spannable.removeSpan(origin);
    }

    /**
     * Only message-type events with non-empty content are candidates for link handling.
     */
    public boolean isLinkable(NgnHistorySMSEvent mEvent){
        return ChatUtils.isMessageEvent(mEvent) && !TextUtils.isEmpty(mEvent.getContent());
    }


    /**
     * Every status other than Incoming and WaitingDownload counts as outgoing, so Sending, Failed
     * and Cancelled rows are treated as the user's own.
     */
    public static boolean isOutgoing(NgnHistorySMSEvent event){
        return event.getStatus() != NgnHistoryEvent.StatusType.Incoming && event.getStatus() != NgnHistoryEvent.StatusType.WaitingDownload;
    }

    /**
     * Example: start 1000 and end 5000 on an Outgoing event gives true. If end equals start, or
     * the event is Incoming, the result is false.
     */
    public static boolean isScheduled(NgnHistorySMSEvent mEvent) {
        return mEvent.getEndTime() > mEvent.getStartTime() && isOutgoing(mEvent);
    }

    public View rootView;
    public ViewGroup contentView;
    public ImageView statusView;
    public TextView senderView;
    public ImageView avatarView;
    public TextView dateView;
    public TextView privateTargetView;
    /**
     * Taken from the NotificationEngine singleton when the binder is constructed, and used as the
     * second lookup after the adapter cache.
     */
    private ContactDirectory contactRepository = NotificationEngine.getInstance().getContactDirectory();

    /**
     * Media types return at once. The last item also skips avatar and sender binding entirely, so
     * its views keep whatever state they already had.
     */
    public void bindEvent(final NgnHistorySMSEvent event, int index, boolean isLastItem, boolean isSelected){
        if(ChatUtils.isMediaType(event.getImType())){
            return;
        }

        if(!isLastItem){
            final String pid = event.getSender();
            // The cache lookup matches the sender id case-insensitively; a hit is used only if its
            // avatar URL is non-null.
            NgnContact contact = findContact(chatAdapter.tempItems,pid);
            if (contact != null && contact.getAvatarRemoteUrl() != null) {
                UiHelper.setAvatarImage(chatAdapter.getActivityRef(), contact , avatarView);
                avatarView.setVisibility(View.VISIBLE);
            } else {
                // The default drawable goes in first, so a recycled row never shows the previous
                // sender's avatar while the directory lookup is tried.
                avatarView.setImageResource(R.drawable.call_user_contact);
                avatarView.setVisibility(View.VISIBLE);
                contact = contactRepository.getContact(event.getSender());
                if(contact != null && contact.getAvatarRemoteUrl() != ""){
                    UiHelper.setAvatarImage(chatAdapter.getActivityRef(),contact, avatarView);
                    // The resolved contact is cached once per user id, so later rows from the same
                    // sender hit the fast path.
                    if(findContact(chatAdapter.tempItems, contact.getUserId())==null){
                        chatAdapter.tempItems.add(contact);
                    }
                }else{
                    // When nothing is found, a placeholder using the pid for both constructor
                    // arguments is bound through a ContactViewHolder. That holder is registered
                    // with the adapter so it can be released later.
                    final NgnContact placeholder = new NgnContact(pid,pid);
                    ContactViewHolder viewHolder = new ContactViewHolder(chatAdapter.getActivityRef());
                    viewHolder.avatarView = avatarView;
                    viewHolder.nameView = senderView;
                    viewHolder.bind(placeholder);
                    chatAdapter.registerReleasable(viewHolder);
                    // Only the first row for a given pid starts the background lookup. Later rows
                    // for that pid add their placeholder to selectedItems so the lookup's result
                    // can update them as well.
                    if(!chatAdapter.failedItems.contains(pid)){
                        chatAdapter.failedItems.add(pid);
                        new AsyncTask<String,String,NgnContact>(){
                            @Override
                            protected NgnContact doInBackground(String... strings) {
                                return null;
                            }

                            @Override
                            protected void onPostExecute(NgnContact contact) {
                                if(contact != null){
                                    if(findContact(chatAdapter.tempItems,contact.getUserId())==null){
                                        chatAdapter.tempItems.add(contact);
                                    }
                                    placeholder.setDisplayName(contact.getDisplayName());
                                    placeholder.setAvatarRemoteUrl(contact.getAvatarRemoteUrl());
                                    for (NgnContact item:(List<NgnContact>) chatAdapter.selectedItems){
                                        if(item.getUserId().equalsIgnoreCase(contact.getUserId())){
                                            item.setDisplayName(contact.getDisplayName());
                                            item.setAvatarRemoteUrl(contact.getAvatarRemoteUrl());
                                        }
                                    }

                                }
                            }
                        }.execute(pid);
                    }else{
                        chatAdapter.selectedItems.add(placeholder);
                    }

                }
            }
            // Here contact holds either the cache hit or the directory result, which may be null.
            // In that case the sender view becomes visible but keeps whatever text was set before.
            if(ChatEngine.isGroupChat(event.getRemoteParty())){
                if(contact != null){
                    senderView.setText(contact.getDisplayName());
                }
                senderView.setVisibility(View.VISIBLE);

            }else{
                senderView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Linear scan returning the first element whose user id equals pid ignoring case, or null.
     * Elements must be NgnContact or the cast fails with ClassCastException.
     */
    public static NgnContact findContact(List array,String pid) {
        for (NgnContact contact : (List<NgnContact>) array) {
            if (contact.getUserId().equalsIgnoreCase(pid)) {
                return contact;
            }
        }
        return null;
    }

    /**
     * Scheduled events show a clock icon and text chosen by their own status. For other statuses
     * in that branch, dateView keeps its previous text.
     */
    public void bindStatus(final NgnHistorySMSEvent mEvent, Context context, NgnHistoryEvent.StatusType preStatus, int index, boolean isLastItem){
        if (isScheduled(mEvent)) {
            dateView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_clock), null, null, null);
            dateView.setVisibility(View.VISIBLE);
            String dateStart = DateTimeUtils.formatTime(mEvent.getStartTime(), false);
            // The start time is formatted as a time, while the end time uses a relative date
            // format.
            String dateEnd = DateFormatter.formatRelativeDateMillis(mEvent.getEndTime());
            NgnHistoryEvent.StatusType status = mEvent.getStatus();
            if (status == NgnHistoryEvent.StatusType.Cancelled) {
                dateView.setText(context.getString(R.string.schedule_cancel_at, dateStart));
            } else if(status == NgnHistoryEvent.StatusType.Delivered){
                dateView.setText(context.getString(R.string.schedule_sent_at, dateEnd));
            } else if(status == NgnHistoryEvent.StatusType.Outgoing){
                dateView.setText(context.getString(R.string.scheduled_at, dateStart, dateEnd));
                // Once the end time has passed, an Outgoing scheduled message is labelled as sent.
                // For example, end 10:00 with the clock at 10:05 shows the sent-at text instead of
                // scheduled-at.
                if(mEvent.getEndTime() <= System.currentTimeMillis()){
                    dateView.setText(context.getString(R.string.schedule_sent_at, dateEnd));
                }
            }
        }
        else {
            // The status icon appears only for events that need burning.
            statusView.setVisibility(mEvent.needBurning() ? View.VISIBLE : View.GONE);
            if(!isLastItem){
                dateView.setVisibility(View.VISIBLE);
                String sDate = DateTimeUtils.formatTime(mEvent.getStartTime(), true);
                dateView.setText(sDate);
                // The private suffix is coloured red across its full length and appended only when
                // index is 0. Appending "" leaves the text unchanged.
                String text = " ["+context.getString(R.string.string_private)+"]";
                SpannableStringBuilder spannableString = new SpannableStringBuilder();
                spannableString.append(text);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
                spannableString.setSpan(colorSpan,0,spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Icons are cleared because the row may be recycled from one that showed a status
                // icon.
                dateView.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                if(index == 0){
                    dateView.append(spannableString);
                }else{
                    dateView.append("");
                }
            }else{
                // The icon comes from preStatus, which the caller supplies, not from the event's
                // own status. Failed and Cancelled show a label instead of the time. Sending,
                // Waiting and any other status show the time with no icon.
                if(preStatus == NgnHistoryEvent.StatusType.Sent){
                    dateView.setVisibility(View.VISIBLE);
                    dateView.setText(DateTimeUtils.formatTime(mEvent.getStartTime(), true));
                    dateView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_msg_sent), null, null, null);
                }else if(preStatus == NgnHistoryEvent.StatusType.Delivered){
                    dateView.setVisibility(View.VISIBLE);
                    dateView.setText(DateTimeUtils.formatTime(mEvent.getStartTime(), true));
                    dateView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_msg_delivered), null, null, null);
                }else if(preStatus == NgnHistoryEvent.StatusType.Seen){
                    dateView.setText(DateTimeUtils.formatTime(mEvent.getStartTime(), true));
                    dateView.setVisibility(View.VISIBLE);
                    dateView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_msg_seen), null, null, null);
                }else if(preStatus == NgnHistoryEvent.StatusType.Sending){
                    dateView.setVisibility(View.VISIBLE);
                    dateView.setText(DateTimeUtils.formatTime(mEvent.getStartTime(), true));
                    dateView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }else if(preStatus == NgnHistoryEvent.StatusType.Failed){
                    dateView.setVisibility(View.VISIBLE);
                    dateView.setText(R.string.failed);
                    dateView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_msg_failed), null, null, null);
                }else if(preStatus == NgnHistoryEvent.StatusType.Cancelled){
                    dateView.setVisibility(View.VISIBLE);
                    dateView.setText(R.string.cancelled);
                    dateView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_msg_cancelled), null, null, null);
                }else if(preStatus == NgnHistoryEvent.StatusType.Waiting){
                    dateView.setVisibility(View.VISIBLE);
                    dateView.setText(DateTimeUtils.formatTime(mEvent.getStartTime(), true));
                    dateView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
                else{
                    dateView.setVisibility(View.VISIBLE);
                    String sDate = DateTimeUtils.formatTime(mEvent.getStartTime(), true);
                    dateView.setText(sDate);
                    dateView.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                }
                // The last item gets the same index-0 private suffix as the non-last branch.
                String text = " ["+context.getString(R.string.string_private)+"]";
                SpannableStringBuilder spannableString = new SpannableStringBuilder();
                spannableString.append(text);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
                spannableString.setSpan(colorSpan,0,spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if(index == 0){
                    dateView.append(spannableString);
                }else{
                    dateView.append("");
                }
            }
        }
        // The size is reset on every bind so it does not depend on the row's layout.
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);

    }

    /**
     * Looks up the subviews of a row layout and stores them in the public fields. viewType is not
     * consulted here, and the same view is returned.
     */
    public View bindView(View view, int viewType){
        rootView = view;
        contentView = (ViewGroup) view.findViewById(R.id.chat_item_content);
        dateView =  (TextView) view.findViewById(R.id.chat_item_tvDate);
        privateTargetView = view.findViewById(R.id.tvPrivateTarget);
        statusView = (ImageView) view.findViewById(R.id.chat_item_status0);
        avatarView = (ImageView) view.findViewById(R.id.chat_item_ivAvatar);
        senderView = (TextView) view.findViewById(R.id.chat_item_tvSender);
        return view;
    }

    /**
     * In this base class the result depends only on viewType. Subclasses can override it to take
     * the event or the preceding delivery status into account.
     */
    public boolean matches(final NgnHistorySMSEvent mEvent,int viewType,NgnHistoryEvent.StatusType preceDelivery){
        // chat item view types that are displayable
        if (viewType == 3 ||viewType == 2
                ||viewType == 4
                ||viewType == 5 || viewType == 6
                || viewType == 10) {
            return true;
        }
        return false;
    }

    /**
     * A null or empty target list hides the label with GONE, so it takes no space in the row.
     */
    public void setLabel(String targets){
        if(!TextUtils.isEmpty(targets)){
            privateTargetView.setVisibility(View.VISIBLE);
            privateTargetView.setText(targets);
        }else{
            privateTargetView.setVisibility(View.GONE);
        }

    }

}
