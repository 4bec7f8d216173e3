/*
 * Row holder for an image message. The base binds the caption and state views and the state icon,
 * and then the image view is looked up. Transfer progress is handled by the inherited update.
 */
package app.chat;

import android.view.View;
import android.widget.ImageView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.ChatAdapter;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

public class ImageMessageHolder extends BaseMessageHolder {
    public ImageView imageView;

    public ImageMessageHolder(ChatAdapter chatAdapter, NgnHistorySMSEvent historyEvent) {
        super(chatAdapter, historyEvent);
    }

    @Override
    public View bindView(View view, int position) {
        super.bindView(view, position);

        {
            this.imageView = (ImageView) view.findViewById(R.id.chat_item_ivImage);
        }
        return view;
    }
}
