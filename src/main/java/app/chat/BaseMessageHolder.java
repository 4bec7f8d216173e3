/*
 * Shared base for attachment rows. bindView finds the caption and state views and picks the state
 * icon from the message's direction. update, called by an Observable with an NgnHistorySMSEvent
 * that matches accepts, shows transfer progress on the state view. The icon comes from the message
 * given at construction, while progress comes from whichever event arrives. bindView must
 * therefore run before update or applyLinks touch stateView or captionView.
 */
package app.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.ChatAdapter;

import java.util.Observable;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

public abstract class BaseMessageHolder extends EventDirection {
    NgnHistorySMSEvent message;
    public TextView captionView;
    public TextView stateView;

    public BaseMessageHolder(ChatAdapter chatAdapter, NgnHistorySMSEvent historyEvent) {
        super(chatAdapter);

        this.message = historyEvent;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof NgnHistorySMSEvent) {
            NgnHistorySMSEvent smsEvent = (NgnHistorySMSEvent) data;
            if (matches(smsEvent, smsEvent.getImType(), smsEvent.getStatus())) {
                if (isOutgoing(smsEvent)) {
                    int progress = smsEvent.getUploadPercent();
                    // Only 1 to 100 counts as progress: an upload at 45 puts 45 into the label and
                    // shows the view, while 0, negatives or anything above 100 hide it.
                    if (progress > 0 && progress <= 100) {
                        this.stateView
                            .setText(chatAdapter.getActivityRef().getString(R.string.label_document_uploading_x, progress));
                        this.stateView.setVisibility(View.VISIBLE);
                    } else {
                        this.stateView.setVisibility(View.GONE);
                    }
                } else {
                    // Incoming messages read the download percentage instead, with the same 1 to
                    // 100 window.
                    int progress = smsEvent.getDownloadPercent();
                    if (progress > 0 && progress <= 100) {
                        this.stateView
                            .setText(chatAdapter.getActivityRef().getString(R.string.label_document_uploading_x, progress));
                        this.stateView.setVisibility(View.VISIBLE);
                    } else {
                        this.stateView.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    @Override
    public View bindView(View view, int position) {
        {
            this.captionView = (TextView) view.findViewById(R.id.chat_item_tvCaption);
            this.stateView = (TextView) view.findViewById(R.id.chat_item_state);
            // The icon follows this.message, fixed at construction, not the position being bound.
            Drawable drawable = !isOutgoing(this.message)
                ? chatAdapter.getActivityRef().getResources().getDrawable(2131231282)
                : chatAdapter.getActivityRef().getResources().getDrawable(2131231095);
            this.stateView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        return super.bindView(view, position);
    }

    public void applyLinks(NgnHistorySMSEvent historyEvent, Context context) {
        String textContent = historyEvent.getContent();

        SpannableStringBuilder strBuilder = historyEvent.getDisplayContent();

        // Spans are gathered over the raw content's length and each is made clickable inside the
        // builder before it is shown; LinkMovementMethod is what routes taps to those spans.
        URLSpan[] urls = strBuilder.getSpans(0, textContent.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(context, strBuilder, span);
        }

        this.captionView.setText(strBuilder);
        this.captionView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
