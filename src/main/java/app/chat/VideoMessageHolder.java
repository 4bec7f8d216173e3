/*
 * Row holder for a video message that adds thumbnail, play icon and duration views. It extends the
 * base progress handling: after the base updates the state view, a matching incoming event whose
 * download percentage exceeds 100 swaps the play icon's image.
 */
package app.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.ChatAdapter;

import java.util.Observable;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

public class VideoMessageHolder extends BaseMessageHolder {
    public ImageView thumbView;
    public ImageView playIcon;
    public TextView durationView;

    public VideoMessageHolder(ChatAdapter chatAdapter, NgnHistorySMSEvent historyEvent) {
        super(chatAdapter, historyEvent);
    }

    @Override
    public View bindView(View view, int position) {
        {
            this.thumbView = (ImageView) view.findViewById(R.id.chat_item_ivImage);
            this.playIcon = (ImageView) view.findViewById(R.id.chat_item_ivPlay);
            this.durationView = (TextView) view.findViewById(R.id.chat_item_video_tvDuration);
        }
        return super.bindView(view, position);
    }

    @Override
    public void update(Observable observable, Object data) {
        // The base runs first, so for a value above 100 the state view is already hidden when the
        // icon changes.
        super.update(observable, data);   // update message for all category

        if (data instanceof NgnHistorySMSEvent) {
            NgnHistorySMSEvent smsEvent = (NgnHistorySMSEvent) data;
            if (matches(smsEvent, smsEvent.getImType(), smsEvent.getStatus())) {    // Only update message for this category
                // Outgoing events get nothing beyond the base upload label.
                if (isOutgoing(smsEvent)) {

                } else {
                    int progress = smsEvent.getDownloadPercent();
                    if (progress > 100) {
                        this.playIcon.setImageResource(2131231168);
                    }
                }
            }
        }

    }
}
