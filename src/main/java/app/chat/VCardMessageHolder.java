/*
 * Row holder for a contact-card message. It looks up the card's name and avatar views, then lets
 * the base bind the caption and state views and pick the state icon. It returns the row the base
 * returns.
 */
package app.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.ChatAdapter;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

public class VCardMessageHolder extends BaseMessageHolder {
    public TextView nameView;
    public ImageView avatarView;

    public VCardMessageHolder(ChatAdapter chatAdapter, NgnHistorySMSEvent event) {
        super(chatAdapter, event);
    }

    @Override
    public View bindView(View view, int position) {
        {
            this.nameView = (TextView) view.findViewById(R.id.chat_item_vCard_tvName);
            this.avatarView = (ImageView) view.findViewById(R.id.chat_item_vCard_ivImage);
        }
        return super.bindView(view, position);
    }
}
