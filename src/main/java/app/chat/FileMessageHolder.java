/*
 * Row holder for a file message. It binds the shared caption and state views through the base
 * first, then its own name, size and icon views. Progress updates come wholly from the inherited
 * update.
 */
package app.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.ChatAdapter;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

public class FileMessageHolder extends BaseMessageHolder {
    public TextView fileNameView;
    public TextView sizeView;
    public ImageView iconView;

    public FileMessageHolder(ChatAdapter chatAdapter, NgnHistorySMSEvent historyEvent) {
        super(chatAdapter, historyEvent);
    }

    @Override
    public View bindView(View view, int position) {
        // The base's return value is dropped and the given view is returned.
        super.bindView(view, position);

        {
            this.fileNameView = (TextView) view.findViewById(R.id.chat_item_file_tvName);
            this.sizeView = (TextView) view.findViewById(R.id.chat_item_tvSize);
            this.iconView = (ImageView) view.findViewById(R.id.chat_item_file_ivImage);
        }
        return view;
    }

}
