/*
 * A dial screen that pairs a dialer pad with an expandable list of matching contacts and call
 * history. Each change to the typed number starts a background SearchTask whose results replace
 * the list contents; an empty number clears the list. Tapping a history entry runs a
 * HistorySearchTask that gathers that party's events for the same day, marks missed ones seen, and
 * opens ScreenDetailHistory with them. Calls go through placeCall, which sets the pending code and
 * target and then either calls at once or asks for permissions. The screen observes the history
 * notifier and the meeting manager and reruns the current search when either reports a change.
 */
package com.pelnerio.norlevan.screen;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.TypingEditText;
import com.pelnerio.norlevan.customview.dialer.DialItem;
import com.pelnerio.norlevan.customview.dialer.DialerView;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;
import com.pelnerio.norlevan.mcu.MeetingUtils;

import app.notification.NotificationEngine;
import app.settings.ContactGroupManager;
import app.settings.UserAccount;
import app.util.UiHelper;
import service.ContactDirectory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.utils.HistoryNotifier;

public class ScreenDial extends BaseScreen implements Observer
{
	private ExpandableListView listView;
	private DialerView dialer;
	private View fab;
	private com.pelnerio.norlevan.screen.ui.DialItemAdapter adapter;
	private Animation showAnimation;
	private Animation hideAnimation;
	/**
	 * Set while the hide animation runs so hideDialer does not restart it; cleared in the
	 * animation's end callback.
	 */
	private boolean animating;


	/**
	 * Searches the items from allItems and keeps those whose contact user id contains the query as
	 * a case-sensitive substring; query "12" matches user id "0123".
	 */
	private static class SearchTask extends BaseSearchTask
	{
		String query;

		@Override protected List candidates()
		{
			return allItems();
		}

		@Override
		protected boolean matches( DialItem d )
		{
			DialItem.Type type = d.getType();
			if ( type == DialItem.Type.Contact )
			{
				return ( (NgnContact) d.getData() ).getUserId().contains( this.query );
			}
			else if ( type == DialItem.Type.History )
			{
				final NgnHistoryEvent event = (NgnHistoryEvent) d.getData();
				// History items are matched through the contact found for the event's remote
				// party, not through the event itself.
				final NgnContact contact = NotificationEngine.getInstance().getContactDirectory().findContact( event.getRemoteParty() );
				return contact.getUserId().contains( this.query );
			}
			// Items of any other type never match.
			return false;
		}
	}
	public interface ResultListener { void onResults( List listener ); }

	/**
	 * Runs filter() on a worker thread in doInBackground and hands the result to the listener on
	 * the UI thread in onPostExecute; subclasses supply candidates() and matches().
	 */
	private static abstract class BaseSearchTask extends AsyncTask<Void, Void, List>
	{
		ResultListener listener;

		@Override
		protected List doInBackground( Void... params ) { return this.filter(); }

		@Override
		protected void onPostExecute( List result ) { this.deliverResult( result ); }

		protected List filter() { return this.filterItems(); }

		/**
		 * Scans once and keeps the candidates' order; an empty candidate list gives an empty
		 * result.
		 */
		private List filterItems()
		{
			List items = this.candidates();
			int len = items.size();
			List result = new ArrayList();
			for ( int i = 0; i < len; i++ )
			{
				DialItem item = (DialItem) items.get( i );
				if ( this.matches( item ) ) { result.add( item ); }
			}
			return result;
		}

		protected abstract List candidates();

		protected abstract boolean matches( DialItem d );

		protected void deliverResult( List result )
		{
			super.onPostExecute( result );
			// With no listener set, the result is dropped.
			if ( this.listener != null ) { this.listener.onResults( result ); }
		}

		/**
		 * Despite the name, this wraps the meeting manager's call history.
		 */
		protected List contactItems()
		{
			return DialItem.fromList( this.loadContacts() );
		}

		protected List loadContacts()
		{
			return NotificationEngine.getInstance().getMeetingManager().getCallHistory( false );
		}

		protected List historyItems()
		{
			return DialItem.fromList( this.loadRecentRecords() );
		}

		/**
		 * Combines the flattened CUG contacts and groups with the user's own contacts, run through
		 * searchContacts with an empty query.
		 */
		protected List loadRecentRecords()
		{
			ContactDirectory contactDirectory = NotificationEngine.getInstance().getContactDirectory();
			final List items = com.pelnerio.norlevan.screen.ui.ContactListAdapter
					.flattenSelected( contactDirectory.getCugContacts(), contactDirectory.getCugGroups() );
			items.addAll( ContactGroupManager.searchContacts( contactDirectory.getMyContacts(), "", false ) );

			return items;
		}

		/**
		 * Order is fixed: items from historyItems (directory contacts) come first, then items from
		 * contactItems (call history).
		 */
		protected List allItems()
		{
			List result = new ArrayList();
			result.addAll( this.historyItems() );
			result.addAll( this.contactItems() );
			return result;
		}
	}

	/**
	 * Keeps the events stored under dateKey in the history notifier whose remote party equals
	 * remoteParty; a missing date key gives an empty list.
	 */
	private static class HistorySearchTask extends BaseSearchTask
	{
		String remoteParty;
		String dateKey;

		@Override
		protected List candidates() { return this.contactItems(); }

		@Override
		protected boolean matches( DialItem d )
		{
			NgnHistoryEvent event = (NgnHistoryEvent) d.getData();
			return event.getRemoteParty().equals( this.remoteParty );
		}

		@Override
		protected List contactItems()
		{
			HistoryNotifier observable = NotificationEngine.getInstance().getHistoryStore().getHistoryNotifier();
			if ( observable.containsKey( this.dateKey ) )
			{
				return DialItem.fromList( (List) observable.get( this.dateKey ) );
			}
			else
			{
				return new ArrayList();
			}
		}
	}

	private void placeCall( String targetId, boolean primaryButton )
	{
		// Adds a leading "0" when missing: "123" becomes "0123", while "0123" is kept. The target
		// is stored even when the P2P check below refuses the call.
		this.pendingTargetId = !targetId.startsWith( "0" ) ? "0" + targetId : targetId;

		if ( !UserAccount.getInstance().isP2PEnabled() )
		{
			UiHelper.showToast(this, R.string.notify_user_permission_make_call, Toast.LENGTH_LONG);
			return;
		}

		// Secondary permissions apply only to the secondary button outside conference-only mode;
		// every other case uses the primary set.
		final String[] permissions = !NgnProject.isConferenceOnly() && !primaryButton
				? ConferenceConfiguration.secondaryLabels
				: ConferenceConfiguration.primaryLabels;

		final String[] permissionsToRequest = checkRequiredPermissions( permissions );

		if ( primaryButton )
		{
			pendingActionCode = 1;
		}
		else
		{
			pendingActionCode = 2;
		}

		if ( permissionsToRequest == null )
		{
			handleMakeCall();
		}
		else
		{
			requestRequiredPermissions( permissionsToRequest );
		}
	}

	private void searchContacts( String query )
	{
		// A non-empty query starts a new task whose results replace the list; an empty one clears
		// the list without a task.
		if ( !TextUtils.isEmpty( query ) )
		{
			SearchTask task = new SearchTask();
			task.query = query;
			task.listener = new ResultListener()
			{
				@Override
				public void onResults( List results )
				{
					ScreenDial.this.adapter.updateItems( results );
				}
			};
			task.execute();
		}
		else
		{
			this.adapter.updateItems( new ArrayList() );
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes the dialer when it is visible and agrees to hide; only otherwise does
		// the screen close, sliding out downward.
		if ( this.dialer.getVisibility() == View.VISIBLE && this.dialer.canHide() )
		{
			this.hideDialer();
		}
		else
		{
			super.onBackPressed();
			this.overridePendingTransition(0, R.anim.slide_top_to_bottom);
		}
	}

	private void hideDialer()
	{
		if ( !this.animating )
		{
			this.animating = true;
			this.dialer.startAnimation( this.hideAnimation );
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		this.setTitle( R.string.string_call );
		this.setContentView( R.layout.screen_dial );

		// Two observers are registered here, and onDestroy removes both.
		NotificationEngine.getInstance().getHistoryStore().getHistoryNotifier().addObserver( this );
		NotificationEngine.getInstance().getMeetingManager().addObserver( this );

		this.listView = (ExpandableListView) this.findViewById( R.id.expLv );
		this.dialer = (DialerView) this.findViewById( R.id.dv );

		this.fab = this.findViewById( R.id.fab );
		this.adapter = new com.pelnerio.norlevan.screen.ui.DialItemAdapter( this, new ArrayList() );
		this.listView.setDivider( null );
		this.listView.setAdapter( this.adapter );
		this.listView.setOnScrollListener( new AbsListView.OnScrollListener()
		{
			public void onScrollStateChanged( AbsListView view, int state )
			{
				// When scrolling stops with the dialer open, toggleDialer hides it.
				if ( state == SCROLL_STATE_IDLE && ScreenDial.this.dialer.getVisibility() == View.VISIBLE )
				{
					ScreenDial.this.toggleDialer();
				}
			}

			public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
			{
			}
		} );
		this.listView.setOnChildClickListener( new ExpandableListView.OnChildClickListener()
		{
			public boolean onChildClick( ExpandableListView view, View v, int groupPosition, int childPosition, long id )
			{
				DialItem item = ScreenDial.this.adapter.getChild( groupPosition, childPosition );
				DialItem.Type type = item.getType();
				if ( type == DialItem.Type.Contact )
				{
					final NgnContact contact = (NgnContact) item.getData();
					Bundle b = new Bundle();
					b.putSerializable( NgnContact.class.getSimpleName(), contact );
					BaseScreen.showScreen( ScreenDial.this, ScreenDetailContact.class, b );
				}
				else if ( type == DialItem.Type.History )
				{
					// The extras built below use the same "event_id", "date" and "events" keys
					// that ScreenDetailHistory reads, and the date key must match the history
					// notifier's keys for the task to find any events.
					final NgnHistoryEvent eventf = (NgnHistoryEvent) item.getData();
					HistorySearchTask task = new HistorySearchTask();
					task.remoteParty = eventf.getRemoteParty();
					task.dateKey = MeetingUtils.formatDate( new Date( eventf.getStartTime() ) );
					task.listener = new ResultListener()
					{
						@Override
						public void onResults( List listener )
						{
							List<NgnHistoryEvent> events = new ArrayList<NgnHistoryEvent>();
							List<DialItem> items = (List<DialItem>) listener;
							for ( DialItem item1 : items ) { events.add( (NgnHistoryEvent) item1.getData() ); }

							// Runs in onResults, which the task calls from onPostExecute on the UI
							// thread, as markMissedEvents requires.
							final boolean changed = ScreenDial.this.markMissedEvents( events );

							if ( changed ) { ScreenDial.this.adapter.notifyDataSetChanged(); }

							Bundle b = new Bundle();
							b.putLong( "event_id", eventf.getDBId() );
							b.putString( "date", task.dateKey );
							b.putSerializable( "events", (Serializable) events );
							BaseScreen.showScreen( ScreenDial.this, ScreenDetailHistory.class, b );
						}
					};
					task.execute();
				}
				else if ( type == DialItem.Type.Unknown )
				{
					// Items of unknown type carry an NgnContact whose user id is passed on as
					// "contact_id".
					Bundle b = new Bundle();
					NgnContact contact = (NgnContact) item.getData();

					b.putString( "contact_id", contact.getUserId() );
					showScreen( ScreenDial.this, ScreenAddContact.class, b );
				}
				return true;
			}
		} );

		this.dialer.setOnDialingChanged( new DialerView.OnDialingChangedListener()
		{
			@Override
			public void onPrimaryCall( String targetId ) { ScreenDial.this.placeCall( targetId, true ); }

			@Override
			public void onNumberChanged( String targetId ) { ScreenDial.this.searchContacts( targetId ); }

			@Override
			public void onHide( String targetId ) { ScreenDial.this.hideDialer(); }

			@Override
			public void onSecondaryCall( String targetId ) { ScreenDial.this.placeCall( targetId, false ); }

			@Override
			public void onNumberCleared( String targetId ) { ScreenDial.this.searchContacts( targetId ); }
		} );

		this.dialer.setOnTouchListener( new View.OnTouchListener()
		{
			@Override
			public boolean onTouch( View v, MotionEvent event )
			{
				// Consumes touches that reach the dialer view itself so they do not pass through
				// to the list behind it.
				return true;
			}
		} );


		this.fab.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				ScreenDial.this.toggleDialer();
			}
		} );

		this.showAnimation = AnimationUtils.loadAnimation( this, R.anim.slide_bottom_to_top );
		this.hideAnimation = AnimationUtils.loadAnimation( this, R.anim.slide_top_to_bottom );
		// Only the hide animation has a listener: the dialer is set to GONE and the button shown
		// once the slide-out ends, so the slide stays visible.
		this.hideAnimation.setAnimationListener( new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart( Animation animation )
			{
			}

			@Override
			public void onAnimationEnd( Animation animation )
			{
				ScreenDial.this.dialer.setVisibility( View.GONE );
				ScreenDial.this.fab.setVisibility( View.VISIBLE );
				ScreenDial.this.animating = false;
			}

			@Override
			public void onAnimationRepeat( Animation animation )
			{
			}
		} );

		// The screen opens with the dialer showing and the floating button hidden.
		this.dialer.setVisibility( View.VISIBLE );
		this.fab.setVisibility( View.GONE );
	}

	private void showDialer()
	{
		ScreenDial.this.fab.setVisibility( View.GONE );
		ScreenDial.this.dialer.startAnimation( ScreenDial.this.showAnimation );
		// Made visible as soon as the slide-in starts, and not guarded by animating the way hiding
		// is.
		ScreenDial.this.dialer.setVisibility( View.VISIBLE );
	}

	private void toggleDialer()
	{
		if ( this.dialer.getVisibility() == View.VISIBLE )
		{
			this.hideDialer();
		}
		else if ( this.dialer.getVisibility() == View.GONE )
		{
			this.showDialer();
		}
	}

	/**
	 * assumed method run on UI thread
	 */
	private boolean markMissedEvents( List<NgnHistoryEvent> events )
	{
		// Each missed event is set to seen and persisted on its own; true tells the caller that at
		// least one changed and the adapter must refresh.
		boolean changed = false;
		for ( NgnHistoryEvent it : events )
		{
			if ( it.getStatus() == NgnHistoryEvent.StatusType.Missed )
			{
				it.setStatus( NgnHistoryEvent.StatusType.Seen );
				NotificationEngine.getInstance().getHistoryStore().updateEvent( it );
				changed = true;
			}
		}

		return changed;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		NotificationEngine.getInstance().getHistoryStore().getHistoryNotifier().deleteObserver( this );
		NotificationEngine.getInstance().getMeetingManager().deleteObserver( this );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int id = item.getItemId();
		switch ( id )
		{
			case android.R.id.home:
				this.finish();
				this.overridePendingTransition(0, R.anim.slide_top_to_bottom);
				return true;
		}

		return false;
	}

	@Override
	public void update( Observable observable, Object data )
	{
		boolean shouldRefresh = false;
		if ( observable instanceof org.norlevan.ngn.utils.HistoryNotifier )
		{
			// Any history notification triggers a refresh.
			shouldRefresh = true;
		}
		else if ( observable instanceof com.pelnerio.norlevan.service.CoreDataLoader )
		{
			Bundle bundle = (Bundle) data;
			// Other notifications refresh only when type is "call" and code is 0.
			shouldRefresh = bundle.getString( "type" ).equals( "call" )
					? bundle.getInt( "code" ) == 0 : false;
		}

		if ( shouldRefresh )
		{ this.searchFromDialpad(); }
	}

	private void searchFromDialpad()
	{
		final TypingEditText editText = (TypingEditText) this.dialer.findViewById( R.id.editText_dialpad );
		final String targetId;
		// Does nothing without a dialpad field or typed text, so the list keeps its current
		// contents.
		if (editText == null || editText.getText().length() <= 0) return;
		targetId = editText.getEditableText().toString();
		this.searchContacts( targetId );
	}


}
