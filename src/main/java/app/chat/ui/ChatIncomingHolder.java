/*
 * Binds an incoming-layout row: a sender line, a "name: content" line whose name prefix is
 * highlighted and whose emoji are converted, and an avatar. Senders are resolved through the
 * adapter's shared contact cache before the contact service. The avatar's parent layout carries
 * both the adapter's click listener and the event tag that listener reads.
 */
package app.chat.ui;

import android.content.Context;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.databinding.shared.EmojiHelper;
import app.notification.NotificationEngine;
import app.util.UiHelper;

import com.pelnerio.facepro.R;

import java.util.Iterator;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistorySMSEvent;

public class ChatIncomingHolder
{
    private Context context;
	private TextView senderView;
    private TextView contentView;
	private ImageView avatarView;
	private ChatAdapter adapter;

	/**
	 * The context is used for avatar loading; the adapter supplies the contact cache, the activity
	 * and the click listener.
	 */
	public ChatIncomingHolder( Context context, ChatAdapter adapter ){
        this.context = context;
		this.adapter = adapter;
	}

	/**
	 * Looks up the adapter's contact cache first and falls back to the contact service. A contact
	 * that it returns is added to the cache.
	 */
	private NgnContact findContact( String userId )
	{
		NgnContact contact = null;

		for ( Iterator iterator = adapter.getContacts().iterator(); iterator.hasNext(); )
		{
			NgnContact c = (NgnContact) iterator.next();

			// A cached contact matches when its SIP ID equals the sender string.
			if ( c.getSipId().equals( userId ) )
			{
				contact = c;

				break;
			}
		}

		if ( contact == null )
		{
			contact = NotificationEngine.getInstance().getContactService()
					.findContact( userId );

			if ( contact != null )
				adapter.getContacts().add( contact );
		}

		return contact;
	}

	/**
	 * Types 0, 1, 7, 9 and any unlisted type show the raw content, type 8 is wrapped in "...", and
	 * media types show a bracketed label. Example: type 3 gives "[Voice]".
	 */
	private String contentText( NgnHistorySMSEvent event )
	{
		int imType = event.getImType();
		if ( imType == 1 || imType == 0 )
			return event.getContent();

		if ( imType == 9 || imType == 7 )
			return event.getContent();

		if ( imType == 8 )
			return "..." + event.getContent() + "...";

		if ( imType == 2 ) 	return "[Picture]";
		if ( imType == 5 ) return "[Location]";
		if ( imType == 3 )	return "[Voice]";
		if ( imType == 4 )	return "[Video]";
		if ( imType == 6 )	return "[Contact card]";
		if ( imType == 10 )		return "[File]";
		if ( imType == 19 ) return "[Live video]";

		return event.getContent();
	}

    public void bind(NgnHistorySMSEvent event) {
		NgnContact contact = findContact(event.getSender());

			// -- show content of event
		senderView.setText( event.getDisplayName() );

		// The contact's display name is preferred over the event's; the ellipsized prefix is also
		// passed as the highlight term, so exactly the prefix is highlighted.
		String text = UiHelper.ellipsize( ( contact != null ? contact.getDisplayName() : event.getDisplayName() ) + ": " );
		Spanned parsed = UiHelper.highlightSearchTerm( text + contentText( event ), text, null );

		if ( contact != null )
			UiHelper.setAvatarImage( context, contact, avatarView );
		else
			avatarView.setImageResource( R.drawable.call_user_contact );
		EmojiHelper.toEmojiSpannable(adapter.activity, parsed);

		contentView.setText( parsed );

		// the click listener reads the event from this tag
		final ViewGroup layout = (ViewGroup) avatarView.getParent();

		layout.setTag( R.id.view_action_1, event );
	}

	public void findViews( View view )
	{
		senderView = (TextView) view.findViewById( R.id.chat_item_tvSender );
		contentView = (TextView) view.findViewById( R.id.chat_item_tvContent );

		// prof photo
		avatarView = ( (ImageView) view.findViewById( R.id.chat_item_ivAvatar ) );
        // The listener is attached once per inflated row; bind only swaps the event in the tag.
        final ViewGroup layout = (ViewGroup) avatarView.getParent();

		layout.setOnClickListener( adapter.clickListener );
	}
}
