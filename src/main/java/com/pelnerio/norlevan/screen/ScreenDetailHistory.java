/*
 * Shows the calls with one remote party on one day, with that party's contact header and buttons
 * for two kinds of call, chat and add-contact. onCreate finds the event from the extras' "date"
 * and "event_id", falls back to the "event" entry in saved state, then fills the list from the
 * "events" extra. If no event is found, onCreate returns before binding any view, so the adapter,
 * contact and action views stay null. While the screen lives, it observes the history notifier and
 * adds matching new call events to the list. The save menu item writes the adapter's events back
 * through the history store.
 */
package com.pelnerio.norlevan.screen;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;

import app.ar.ChatUtils;
import app.notification.NotificationEngine;
import app.settings.UserAccount;
import app.util.UiHelper;
import service.ContactDirectory;
import api.GroupChatDirectory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;

public class ScreenDetailHistory extends BaseScreen implements Observer
{
	/**
	 * Stays null when onCreate returns early with no event, so onOptionsItemSelected and update
	 * both test it before use.
	 */
	private com.pelnerio.norlevan.screen.ui.CallHistoryAdapter adapter;
	/**
	 * Its view fields are assigned in onCreate and released by recycle() in onDestroy.
	 */
	private final com.pelnerio.norlevan.screen.ui.ContactViewHolder contactView = new com.pelnerio.norlevan.screen.ui.ContactViewHolder(this);
	private NgnHistoryEvent historyEvent;

	private View actionOne;
	private View actionTwo;
	private View actionThree;// chat
	private View actionFour;// add contact
	/**
	 * Looked up from the event's remote party in onCreate; the call and add-contact actions read
	 * its SIP id.
	 */
	private NgnContact contact;

	/**
	 * One listener serves every button and switches on the view_action ids that configureActions
	 * gives the views, not on their layout ids.
	 */
	private View.OnClickListener actionClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.view_action_1:
				{
					// Without P2P the call is refused with a toast before any pending state is
					// touched.
					if (!UserAccount.getInstance().isP2PEnabled())
					{
						UiHelper.showToast(ScreenDetailHistory.this, R.string.notify_user_permission_make_call, Toast.LENGTH_LONG);
						return;
					}

					final String[] permissions = ConferenceConfiguration.primaryLabels;
					final String[] permissionsToRequest = checkRequiredPermissions(permissions);

					// The pending code and target are set before the branch, so they are in place
					// whether the call starts now or a permission request goes out first.
					pendingActionCode = 1;
					pendingTargetId = ScreenDetailHistory.this.contact.getSipId();

					if (permissionsToRequest == null)
					{
						handleMakeCall();
					}
					else
					{
						requestRequiredPermissions(permissionsToRequest);
					}
				}
				break;
				case R.id.view_action_2:
				{
					if (!UserAccount.getInstance().isP2PEnabled())
					{
						UiHelper.showToast(ScreenDetailHistory.this, R.string.notify_user_permission_make_call, Toast.LENGTH_LONG);
						return;
					}

					// Same flow as action 1, but with the secondary permission set and pending
					// code 2.
					final String[] permissions = ConferenceConfiguration.secondaryLabels;
					final String[] permissionsToRequest = checkRequiredPermissions(permissions);

					pendingActionCode = 2;
					pendingTargetId = ScreenDetailHistory.this.contact.getSipId();

					if (permissionsToRequest == null)
					{
						handleMakeCall();
					}
					else
					{
						requestRequiredPermissions(permissionsToRequest);
					}


				}
				break;
				case R.id.view_action_3:
					// The chat target comes from the event's remote party with the default suffix
					// added, not from the looked-up contact.
					ScreenChat.open(ScreenDetailHistory.this,
					              ChatUtils.withDefaultSuffix(NgnHistoryEvent.getIdFromRemoteParty(ScreenDetailHistory.this.historyEvent
							                                          .getRemoteParty())));
				break;
				case R.id.view_action_4:
					// Only reachable when configureActions gave this view its id, which happens
					// only when the contact is not in the directory.
					ScreenUserAddContact.open(ScreenDetailHistory.this, contact.getSipId());
			}
		}
	};
	/**
	 * Both fields are set at construction through getEngine(), before onCreate runs, so the engine
	 * must already be available then.
	 */
	private GroupChatDirectory historyStore = getEngine().getHistoryStore();
	private final ContactDirectory contactManager = getEngine().getContactDirectory();

	/**
	 * Needs the four action views and the contact set first; onCreate calls it last. The ids are
	 * crossed: actionOne becomes action 2 (secondary permissions) and actionTwo becomes action 1
	 * (primary).
	 */
	private void configureActions()
	{
		actionOne.setId(R.id.view_action_2);
		// When the project is conference-only with calling disabled, the whole parent group of
		// each call button is hidden.
		if (NgnProject.isConferenceOnly() && NgnProject.isCallingDisabled())
		{
			ViewGroup group = (ViewGroup) actionOne.getParent();
			group.setVisibility(View.GONE);
		}

		actionTwo.setId(R.id.view_action_1);
		if (NgnProject.isConferenceOnly() && NgnProject.isCallingDisabled())
		{
			ViewGroup group = (ViewGroup) actionTwo.getParent();
			group.setVisibility(View.GONE);
		}

		findViewById(R.id.action_one_text).setVisibility(View.GONE);
		findViewById(R.id.action_two_text).setVisibility(View.GONE);
		findViewById(R.id.action_three_text).setVisibility(View.GONE);
		findViewById(R.id.action_four_text).setVisibility(View.GONE);

		actionThree.setId(R.id.view_action_3);

		actionOne.setOnClickListener(this.actionClickListener);
		actionTwo.setOnClickListener(this.actionClickListener);
		actionThree.setOnClickListener(this.actionClickListener);

		// The add-contact button appears only when the directory has no contact under this key.
		if (!contactManager.containsContact(contact.getKey()))
		{
			actionFour.setId(R.id.view_action_4);
			actionFour.setOnClickListener(this.actionClickListener);
			final ViewGroup actionGroup = (ViewGroup) actionFour.getParent();
			actionGroup.setVisibility(View.VISIBLE);
		}
		else
		{
			// removing action4
			final ViewGroup actionGroup = (ViewGroup) actionFour.getParent();
			actionGroup.setVisibility(View.GONE);
		}
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_detail_history);
		setTitle(R.string.string_history);

		// Registered before any early return, so the deleteObserver in onDestroy always has a
		// matching registration.
		NotificationEngine.getInstance().getHistoryStore().getHistoryNotifier().addObserver(this);

		Intent intent = getIntent();
		String date = null;
		Bundle bundle = intent.getExtras();
		long eventId = -1;

		if (bundle != null)
		{
			// Bundle.getLong returns 0 when the key is missing, so the -1 default survives only
			// when there are no extras at all.
			eventId = bundle.getLong("event_id");
			date = bundle.getString("date");
			try
			{
				// Any lookup failure is swallowed and leaves historyEvent null, which sends
				// control to the saved-state fallback.
				this.historyEvent = NotificationEngine.getInstance().getHistoryStore().findEvent(date, eventId);
			}
			catch (Exception ignored)
			{
			}
		}

		if (this.historyEvent == null && savedInstanceState != null)
		{
			NgnHistoryEvent event = (NgnHistoryEvent) savedInstanceState.getSerializable("event");
			if (event != null)
			{
				this.historyEvent = event;
			}
		}
		// With no event from either source, the method returns here and leaves the layout unbound.
		if (this.historyEvent == null)
		{
			StringBuilder builder = new StringBuilder("NOT FOUND HISTORY EVENT: ");
			builder.append("Extra == null ? ").append(bundle == null).append(", eventId = ").append(eventId);
			List<NgnHistoryEvent> all = new ArrayList<NgnHistoryEvent>();
			for (Map.Entry<String, List<NgnHistoryEvent>> entry : (Set<Map.Entry<String, List<NgnHistoryEvent>>>) historyStore.getHistoryNotifier().entrySet())
			{
				all.addAll(entry.getValue());
			}
			String ids = "";
			for (NgnHistoryEvent e : all)
			{
				ids += (e.getDBId() + ", ");
			}
			return ;
		}

		ListView listView = (ListView) this.findViewById(R.id.call_history_list);

		// The list shows the events the caller passed in, not a fresh query of the store.
		List<NgnHistoryEvent> events = (List<NgnHistoryEvent>) bundle.getSerializable("events");

		this.adapter = new com.pelnerio.norlevan.screen.ui.CallHistoryAdapter(events);
		listView.setAdapter(this.adapter);

		// Bind to holder
		View view = this.findViewById(R.id.contact_item_main_layout);

		this.contactView.avatarView = (ImageView) view.findViewById(R.id.contact_item_avatar);
		this.contactView.addressView = (TextView) view.findViewById(R.id.contact_item_id);
		this.contactView.nameView = (TextView) view.findViewById(R.id.contact_item_name);

		this.actionOne = this.findViewById(R.id.one);
		this.actionTwo = this.findViewById(R.id.two);
		this.actionThree = this.findViewById(R.id.three);
		this.actionFour = this.findViewById(R.id.four);

		this.contact = this.contactManager.findContact(this.historyEvent.getRemoteParty());
		this.contactView.bind(this.contact);

		// Overrides the title set at the top with a blank one once the header is bound.
		this.setTitle(" ");

		// Configure action(s)
		this.configureActions();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.single_menu, menu);
		MenuItem item = menu.findItem(R.id.menu1);
		item.setIcon(R.drawable.save_50_60_white);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		NotificationEngine.getInstance().getHistoryStore().getHistoryNotifier().deleteObserver(this);
		this.contactView.recycle();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id)
		{
			// Persists whatever the adapter now holds, including events added by update, then
			// closes the screen.
			case R.id.menu1:
			{
				if (adapter != null)
					historyStore.saveEvents(adapter.getEvents());
				this.finish();
				return true;
			}
			case android.R.id.home:
			{
				this.finish();
				return true;
			}
		}

		// Unhandled items return false so other handlers may process them.
		return false;
	}

	@Override
	public void onRestoreInstanceState(Bundle outState, PersistableBundle persistentState)
	{
		super.onRestoreInstanceState(outState, persistentState);

		if (outState != null)
		{
			// Replaces the field even when the saved state has no "event" entry, which can leave
			// it null.
			this.historyEvent = (NgnHistoryEvent) outState.getSerializable("event");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Saved before calling super so the entry is part of the state Android stores.
		if (this.historyEvent != null)
		{
			outState.putSerializable("event", this.historyEvent);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void update(Observable observable, Object data)
	{
		// Only history notifications are handled, and only Bundle data that says type "call" and
		// act "add"; non-Bundle data keeps both strings "null" and returns at the next check.
		if (observable instanceof org.norlevan.ngn.utils.HistoryNotifier)
		{
			Bundle bundle = null;
			String action = "null";
			String type = "null";
			if (data instanceof Bundle)
			{
				bundle = (Bundle) data;
				action = bundle.getString("act");
				type = bundle.getString("type");
			}
			if (!type.equalsIgnoreCase("call") || !action.equalsIgnoreCase("add")) return;

			NgnHistoryEvent event = (NgnHistoryEvent) bundle.getSerializable("event");

			// The new event must match the shown remote party and fall on the same day by
			// DateTimeUtils.isSameDay, and onCreate must have built the adapter.
			if (event == null || historyEvent == null || adapter == null || !event.getRemoteParty().equals(historyEvent.getRemoteParty())
					|| !org.norlevan.ngn.utils.DateTimeUtils.isSameDay(new Date(event.getStartTime()), new Date(historyEvent
							                                                                     .getStartTime())))
				return;

			// This local shadows the field, so inside run() historyEvent means the new event.
			final NgnHistoryEvent historyEvent = event;
			ScreenDetailHistory.this.runOnUiThread(new Runnable()
			                                       {
				                                       @Override
				                                       public void run()
				                                       {
					                                       // A missed call that arrives while this screen is
					                                       // open is marked seen at once and persisted.
					                                       if (historyEvent.getStatus() == NgnHistoryEvent.StatusType.Missed)
					                                       {
						                                       historyEvent.setStatus(NgnHistoryEvent.StatusType.Seen);
						                                       NotificationEngine.getInstance().getHistoryStore().updateEvent(historyEvent);
					                                       }

					                                       int size = ScreenDetailHistory.this.adapter.getEvents().size();
					                                       // True when the new event's start time equals that
					                                       // of the adapter's first event: first at 1000 and
					                                       // new at 1000 gives true, new at 1200 gives false,
					                                       // and an empty list always gives false.
					                                       boolean isLastEvent =
							                                       size > 0
									                                       && historyEvent.getStartTime() ==
											                                       ((NgnHistoryEvent) adapter.getEvents().get(0)).getStartTime();

					                                       ScreenDetailHistory.this.adapter.addEvent(historyEvent, isLastEvent);
				                                       }
			                                       }
			);
		}
	}
}
