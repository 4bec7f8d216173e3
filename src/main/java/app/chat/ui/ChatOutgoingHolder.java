/*
 * Binds an outgoing-layout row: the sender line shows the event's display name, and the content
 * line is prefixed with the account's own name, with that prefix highlighted through
 * UiHelper.highlightSearchTerm.
 */
package app.chat.ui;

import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import app.settings.UserAccount;
import app.util.UiHelper;

import com.pelnerio.facepro.R;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

public class ChatOutgoingHolder
{
    private TextView senderView;
    private TextView contentView;


    private String  userName;

    public void findViews( View view )
    {
        senderView = (TextView) view.findViewById( R.id.chat_item_tvSender );
        contentView = (TextView) view.findViewById( R.id.chat_item_tvContent );

        // Read once per inflated row, so a recycled row keeps the name that was current when it
        // was inflated.
        userName = UserAccount.getInstance().getAccountInfo().getName();

    }

    public void bind( NgnHistorySMSEvent event )
    {
        senderView.setText( event.getDisplayName() );

        final String content = userName + ": " + event.getContent();
        final String highlightText = userName + ": ";

        Spanned withHighights = UiHelper.highlightSearchTerm( content, highlightText, null );

        contentView.setText( withHighights );
    }
}
