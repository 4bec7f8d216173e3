/*
 * Row holder for an audio message. bindView looks up the play button and duration label first. It
 * then hands off to the base, which binds the caption and state views, picks the state icon and
 * returns the row. Transfer progress comes from the inherited update.
 */
package app.chat;

import android.view.View;
import android.widget.TextView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.gif.GIFView;
import com.pelnerio.norlevan.im.ChatAdapter;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

public class AudioMessageHolder extends BaseMessageHolder {
    public GIFView playButton;
    public TextView durationView;

    public AudioMessageHolder(ChatAdapter chatAdapter, NgnHistorySMSEvent historyEvent) {
        super(chatAdapter, historyEvent);
    }

    @Override
    public View bindView(View view, int position) {
        {
            this.playButton = (GIFView) view.findViewById(R.id.chat_item_audio_btnPlay);
            this.durationView = (TextView) view.findViewById(R.id.chat_item_audio_tvDuration);
        }
        return super.bindView(view, position);
    }
}
