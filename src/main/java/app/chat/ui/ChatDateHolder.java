/*
 * Holds the text view of a date-layout row and fills it with the event's start time as formatted
 * by DateFormatter.formatSmartDateMillis.
 */
package app.chat.ui;

import android.view.View;
import android.widget.TextView;

import app.util.DateFormatter;

import com.pelnerio.facepro.R;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

public class ChatDateHolder
{
    public TextView dateView;

    /**
     * Background and enabled state are applied once at inflation; recycled rows keep them.
     */
    public void findViews( View view )
    {
        dateView = view.findViewById( R.id.chat_item_tvContent );
        dateView.setBackgroundResource( R.drawable.bg_app_button_active );
        dateView.setEnabled( true );
    }

    public void bindDate( NgnHistorySMSEvent event )
    {
        dateView.setText( DateFormatter.formatSmartDateMillis( event.getStartTime() ) );
    }

}
