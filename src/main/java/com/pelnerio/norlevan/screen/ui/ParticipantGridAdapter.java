/*
 * Adapts a list of meeting participants to a grid, one contact cell per item. Flags add optional
 * features: a blank placeholder at position 0 drawn as an "add" cell, delete buttons that remove a
 * participant and notify a listener, role icons, and a checkbox selection mode. The participants
 * list is the shared state; the mutators replace or edit it and then call notifyDataSetChanged so
 * that getView redraws. Selection keeps its own list of contacts alongside each contact's selected
 * flag, and the two are updated together. Every inflated view holder is also kept in a pool that
 * releaseHolders recycles.
 */
package com.pelnerio.norlevan.screen.ui;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.notification.NotificationEngine;
import app.settings.UserAccount;
import app.util.UiHelper;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;

import java.util.ArrayList;
import java.util.List;

import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.UserProfile;

public class ParticipantGridAdapter extends BaseAdapter{
	private Activity activity;
	/**
	 * When true, position 0 of participants holds a placeholder built from an empty contact, and
	 * getView draws it as the add cell.
	 */
	boolean showAddItem = false;
	private boolean deletable = false;
	private boolean selectionMode = false;
	private boolean showCheckBox = false;
	/**
	 * Read once when the adapter is built; getView copies this user's avatar and name into the
	 * matching contact.
	 */
	private UserProfile currentUser = UserAccount.getInstance().getAccountInfo();
	private LayoutInflater inflater;
    private RelativeLayout.LayoutParams params;
    private int mColumnCount;
    private int mLayoutId = 0;
    private OnItemRemovedListener mItemRemovedListener;
    private OnItemSelectedListener mItemSelectedListener;
	private Activity context;

	private ArrayList<ParticipantViewHolder> holderPool = new ArrayList<>();

	public interface OnItemSelectedListener {
        void onItemSelected(NgnContact contact, int position);
    }
    
    public interface OnItemRemovedListener {
    	void onItemRemoved(NgnContact item, int position);
    }
    
    /**
     * setup creates the inflater, an empty participants list and the cell layout; this constructor
     * shows no add cell.
     */
    public ParticipantGridAdapter (Activity context, int colCnt) {
		this.context = context;
		setup(context, colCnt);
		showAddItem = false;
	}

	/**
	 * A null participant list leaves the empty list from setup in place; otherwise setParticipants
	 * copies the data and inserts the placeholder when showAddItem is true.
	 */
	public ParticipantGridAdapter (Activity context, MCUMeetingParticipantList participants, int colCnt, boolean showAddItem, boolean deletable) {
		this(context, colCnt);
		setParticipants(participants, showAddItem);
		this.showAddItem = showAddItem;
		this.deletable = deletable;
	}

	public ParticipantGridAdapter (Activity context, MCUMeetingParticipantList participants, int colCnt, boolean showAddItem, boolean deletable, boolean showCheckbox) {
		this(context, participants, colCnt, showAddItem, deletable);
		this.showCheckBox = showCheckbox;
	}

	/**
	 * Created only by setSelectionMode(true), or by toggleSelectionMode when it enters selection
	 * mode; the selection methods need this list to exist first.
	 */
	List selectedContacts;

	private boolean isSelectedContact(NgnContact con) {
		// Matches by user id, so a different contact object for the same user counts as selected.
		for(NgnContact c : (List<NgnContact>) selectedContacts) {
			if(c.getUserId().equals(con.getUserId())) {
				return true;
			}
		}
		return false;
	}

	public void deselectAll() {
		for(NgnContact con : (List<NgnContact>)selectedContacts) {
			con.setSelected(false);
		}
		selectedContacts.clear();
		notifyDataSetChanged();
	}

	public synchronized void replaceParticipants(MCUMeetingParticipantList list) {
		// Both the adapter monitor and the list monitor are held while the list is rebuilt; any
		// exception, such as from a null list, is printed, and the list keeps whatever state it
		// had reached.
		synchronized (participants) {
			try {
				participants.clear();
				if(showAddItem)
					participants.add(0, new MCUMeetingParticipant(new NgnContact("", "")));
				participants.addAll(list.getData());
				notifyDataSetChanged();
			} catch (Exception e) {
			e.printStackTrace();
		}
		}
	}

	
	public synchronized void addParticipant(NgnContact contact) {
		synchronized (participants) {
			try {
				MCUMeetingParticipant participant = new MCUMeetingParticipant(contact);
				// contains uses MCUMeetingParticipant's equals, so a participant that is already
				// present is not added again and no redraw happens.
				if(!participants.contains(participant)) {
					participants.add(participant);
					notifyDataSetChanged();
				}
			} catch (Exception e) {
			e.printStackTrace();
		}
		}
	}
	
	
	public int getSelectedCount() {
		return selectedContacts.size();
	}
	public void addContacts(List selected) {
		for(NgnContact con : (List<NgnContact>) selected) {
			con.setSelected(false);
			addParticipant(con);
		}
		notifyDataSetChanged();
	}

	List participants;

	public List getParticipants() {
		return participants;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public MCUMeetingParticipant getItem(int position) {
		return (MCUMeetingParticipant) participants.get(position);
	}

	@Override
	public int getCount() {
		return participants.size();
	}

	private class ParticipantViewHolder extends com.pelnerio.norlevan.screen.ui.ContactViewHolder {
		ImageView deleteButton;
		ImageView roleIcon;

		public ParticipantViewHolder(Activity activity) {
			super(activity);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ParticipantViewHolder viewHolder = null;
		if (convertView == null) {
			// A new cell is inflated only when the grid has no view to recycle; its holder goes
			// into the view's tag and into holderPool, and a recycled view gets its holder back
			// from the tag.
			convertView = inflater.inflate(mLayoutId, null);
			viewHolder = new ParticipantViewHolder(context);
			viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.contact_item_avatar);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.contact_item_name);
			viewHolder.statusIcon = (ImageView) convertView.findViewById(R.id.contact_item_presence);
			viewHolder.roleIcon = (ImageView)convertView.findViewById(R.id.contact_item_role);
			viewHolder.statusMode = View.GONE;
			viewHolder.deleteButton = (ImageView)convertView.findViewById(R.id.contact_item_delete);
			viewHolder.selectBox  = (CheckBox)convertView.findViewById(R.id.cbxContact);

			convertView.setTag(viewHolder);
			holderPool.add(viewHolder);
		}

		else {
			viewHolder = (ParticipantViewHolder) convertView.getTag();
		}
		final MCUMeetingParticipant participant = getItem(position);

		// Role icons appear only when items are not deletable. The checks run in this order, so
		// the first matching role wins, and a participant with no role keeps the icon's space but
		// shows nothing.
		if(!deletable) {
			viewHolder.roleIcon.setVisibility(View.VISIBLE);
			if (participant.isOriginalChairman())
				viewHolder.roleIcon.setImageResource(R.drawable.icon_dialin_chair);
			else if(participant.isCurrentChairman())
				viewHolder.roleIcon.setImageResource(R.drawable.icon_chair_own);
			else if (participant.isCoChairman())
				viewHolder.roleIcon.setImageResource(R.drawable.icon_dialin_owner);
			else if(participant.getRole() == MCUMeetingParticipant.Role.SecondCam)
				viewHolder.roleIcon.setImageResource(R.drawable.icon_second_cam);
			else
				viewHolder.roleIcon.setVisibility(View.INVISIBLE);
		}

		viewHolder.nameView.setBackgroundColor(Color.TRANSPARENT);
		// The avatar is first reset to the add-participant image, so a recycled cell does not keep
		// the picture it showed before.
		viewHolder.avatarView.setImageResource(R.drawable.foreground_add_participant);
		final ParticipantViewHolder boundHolder = viewHolder;
        
	    // Click on delete button
		if(deletable) {
			viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// The click removes the participant captured when the cell was bound and
					// reports the position it had then.
					participants.remove(participant);
					notifyDataSetChanged();
					if (mItemRemovedListener != null) {
						mItemRemovedListener.onItemRemoved(participant.getContact(), position);
					}
				}
			});
		}

		// This is add new participants
	    if (position == 0 && showAddItem == true) {
	    	viewHolder.deleteButton.setVisibility(View.GONE);
	    	viewHolder.avatarView.setImageResource(R.drawable.actionbar_add_light_stretch);
	    	viewHolder.nameView.setText(NgnProject.isSgBuild ? "" : context.getString(R.string.string_add));
	    	viewHolder.statusIcon.setVisibility(View.INVISIBLE);
	    }
	    // These are participants -> show avatar, display name and presence
	    else {
	    	if (deletable)
	    		viewHolder.deleteButton.setVisibility(View.VISIBLE);
			else viewHolder.deleteButton.setVisibility(View.GONE);

	    	NgnContact contact = participant.getContact();

	    	// The signed-in user's contact gets the account's avatar and name written into it,
	    	// which changes that contact object itself, and it never shows a delete button.
	    	if(contact.getUserId().equals(currentUser.getFormattedPhoneNumber())) {
	    		contact.setAvatarRemoteUrl(currentUser.getAvatar());
				contact.setDisplayName(currentUser.getName());
				viewHolder.deleteButton.setVisibility(View.GONE);
			}
			viewHolder.bind(contact);
	    }

	    if(!showCheckBox) return convertView;

		// The original chairman can never be selected: its checkbox is hidden and its row click is
		// cleared.
		if (selectionMode && !participant.isOriginalChairman()) {
			viewHolder.selectBox.setVisibility(View.VISIBLE);
			// The checkbox has already toggled its checked state when this runs, so the new state
			// decides whether the contact is added to or removed from the selection.
			viewHolder.selectBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					if(cb.isChecked()) {
						participant.getContact().setSelected(true);
						selectedContacts.add(participant.getContact());
					} else{
						participant.getContact().setSelected(false);
						selectedContacts.remove(participant.getContact());
					}
					if (mItemSelectedListener != null) {
						mItemSelectedListener.onItemSelected(participant.getContact(), position);
					}
				}
			});

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap anywhere on the row flips the contact's flag and the selection list
					// together.
					if(!participant.getContact().isSelected()) {
						participant.getContact().setSelected(true);
						selectedContacts.add(participant.getContact());
					}
					else{
						participant.getContact().setSelected(false);
						selectedContacts.remove(participant.getContact());
					}
					// Sets the checkbox's checked state so the visible tick follows the contact's selection.
					boundHolder.selectBox.setChecked(participant.getContact().isSelected());
					if (mItemSelectedListener != null) {
						mItemSelectedListener.onItemSelected(participant.getContact(), position);
					}
				}
			});

		} else {
			// Clearing the row click stops a recycled cell from keeping a selection handler from
			// an earlier bind.
			viewHolder.selectBox.setVisibility(View.GONE);
			convertView.setOnClickListener(null);
		}

		return convertView;
	}

	public List getSelectedContacts() {
		return selectedContacts;
	}

	public boolean hasRemovableParticipants() {
		// Returns true as soon as one participant is not the original chairman; an empty list
		// gives false.
		for(MCUMeetingParticipant participant : (List<MCUMeetingParticipant>)participants) {
			if(!participant.isOriginalChairman())
				return true;
		}
		return false;
	}

	public boolean isAddItemShown() {
		return showAddItem;
	}
	
	public boolean isSelectionMode() {
		return selectionMode;
	}

	public void releaseHolders() {
		// Recycles every pooled holder and drops both activity references; getView needs the
		// context to create new holders, so no new cells should be drawn after this call.
		for(ParticipantViewHolder vh : holderPool) {
			vh.recycle();
		}
		holderPool.clear();
		activity = null;
		context = null;
	}

	// Remove participant
	public synchronized void removeParticipant(NgnContact contact) {
		synchronized (participants) {
			try {
				// Scans for the first participant with the contact's user id; when none matches,
				// index reaches the list size, remove throws, and the catch prints the exception,
				// leaving the list unchanged.
				int index = 0;
				while (index < participants.size() && !((MCUMeetingParticipant)participants.get(index)).getContact().getUserId().equals(contact.getUserId()))
					index++;
				participants.remove(index);
				notifyDataSetChanged();
			} catch (Exception e) {
			e.printStackTrace();
		}
		}
	}

	public synchronized void removeParticipantAt(int index) {
		synchronized (participants) {
			// Removes the object found at index; an index outside the list throws from getItem.
			participants.remove(getItem(index));
			notifyDataSetChanged();
		}
	}

	public void removeSelected() {
		// Each removal matches by user id; the selection list is emptied afterwards, but the
		// contacts' selected flags stay as they are.
		for(NgnContact con : (List<NgnContact>)selectedContacts) {
			removeParticipant(con);
		}
		selectedContacts.clear();
		notifyDataSetChanged();
	}

	public void selectAll() {
		for(MCUMeetingParticipant participant : (List<MCUMeetingParticipant>)participants) {
			// Skips the original chairman, contacts already selected by user id, and the
			// placeholder, which is recognised by identity as the first element while the add cell
			// is shown.
			if(participant.isOriginalChairman() || isSelectedContact(participant.getContact())) continue;
			if(showAddItem && participant == participants.get(0)) continue;
			participant.getContact().setSelected(true);
			selectedContacts.add(participant.getContact());
		}

		notifyDataSetChanged();
	}
	
	public synchronized void setParticipants(MCUMeetingParticipantList participants, boolean showAddItem)
	{
		if(participants == null) return;
		// The data is copied into a new list, so later edits here do not change the caller's list
		// object.
		this.participants = new ArrayList(participants.getData());
		this.showAddItem = showAddItem;
		if(showAddItem){
			this.participants.add(0, new MCUMeetingParticipant(new NgnContact("", "")));
		}
	}

	public synchronized void setContacts(List contacts) {
		// Replaces the participants with one wrapper per contact, in order; no redraw is
		// requested, so callers must call notifyDataSetChanged once the grid is showing.
		if(contacts == null) return;
		participants = new ArrayList();
		for(NgnContact com : (List<NgnContact>) contacts) {
			participants.add(new MCUMeetingParticipant(com));
		}
	}

	public void setSelectionMode(boolean b) {
		selectionMode = b;

		// Entering selection mode starts a fresh, empty selection; leaving it keeps the old list.
		if(b) selectedContacts = new ArrayList();
		notifyDataSetChanged();
	}

	public void setRemovalListener(OnItemRemovedListener listener) {
		mItemRemovedListener = listener;
	}
    
	public void setSelectionListener(OnItemSelectedListener listener) {
		mItemSelectedListener = listener;
	}

	public void toggleSelectionMode() {
		selectionMode = !selectionMode;
		if(selectionMode) {
			selectedContacts = new ArrayList();
		}
		notifyDataSetChanged();
	}

	/**
	 * Needs a non-empty list: the first item, normally the add placeholder, is replaced by the
	 * signed-in user's contact, and both deleting and the add cell are turned off.
	 */
	public void resetToCurrentUser() {
		deletable = false;
		showAddItem = false;
		removeParticipantAt(0);
		participants.add(0, new MCUMeetingParticipant(UserAccount.getInstance().getContact()));
		notifyDataSetChanged();
	}

	public void enableEditing(boolean deletable) {
		this.deletable = deletable;
		this.showAddItem = true;
		String userId = NotificationEngine.getInstance().getUserIdentity();
		for(MCUMeetingParticipant part : (List<MCUMeetingParticipant>)participants) {
			if(part.getContact().getUserId().equals(userId)) {
				// The break right after the removal keeps the for-each iterator from advancing
				// over the changed list.
				participants.remove(part);
				break;
			}
		}
		// The placeholder goes first, which matches the position 0 check in getView.
		participants.add(0, new MCUMeetingParticipant(new NgnContact("", "")));
		notifyDataSetChanged();
	}

	private void setup(Activity context, int colCnt) {
		mColumnCount = colCnt;
		activity = context;
		inflater = LayoutInflater.from(context);
		participants = new ArrayList();
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int marginPx = UiHelper.dpToPixels(metrics, 54);
		// The cell width is what remains of the screen after colCnt + 1 margins, divided by the
		// column count. For example, a width of 1080 pixels, a 100 pixel margin and 4 columns give
		// 1080 - 500 = 580, then 580 / 4 = 145.
		int flexedSpaceWidth = metrics.widthPixels - marginPx*(colCnt + 1);
		int cellWidth = flexedSpaceWidth / colCnt;
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellWidth);
		params.bottomMargin = 0;
		params.topMargin = 0;
		params.rightMargin = 0;
		params.leftMargin = 0;

		mLayoutId = R.layout.view_contact_item_4grid;
	}
}
