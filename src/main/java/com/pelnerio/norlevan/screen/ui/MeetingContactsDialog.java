/*
 * Shows a dialog with participant avatars in two expandable grids and reports taps to an optional
 * listener. Callers pass lists of user ids; resolveContacts turns each id into a contact from the
 * shared contact manager, and updateViews pushes the result into the grid adapters and sizes the
 * window. The views and adapters exist only after onCreate, which Dialog runs on the first show,
 * so showContacts calls show before setContacts.
 */
package com.pelnerio.norlevan.screen.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import app.notification.NotificationEngine;
import app.util.UiHelper;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.ExpandableGridView;

import java.util.ArrayList;
import java.util.List;

import org.norlevan.ngn.model.NgnContact;

public class MeetingContactsDialog extends Dialog {

	ParticipantGridAdapter showingAdapter;
	ParticipantGridAdapter othersAdapter;
	List showingContacts = new ArrayList();
	List othersContacts = new ArrayList();
	Activity activity;
	ExpandableGridView showingGrid;
	ExpandableGridView othersGrid;
	TextView showingLabel;
	TextView othersLabel;

	private OnContactClickListener listener;
	private final boolean allowDismiss = true;

	public interface OnContactClickListener {
		void onContactClick(NgnContact contact);
	}
	
	// Resolve user ids; an id with a "_" suffix becomes a sub-contact of the base user
	private List resolveContacts(List ids) {
		List contacts = new ArrayList();
		for(int i = 0; i < ids.size(); i++) {
			String id = (String) ids.get(i);
			int idx = id.indexOf("_");
			// Only the first underscore splits the id, so "u1_2" looks up "u1" and yields a
			// sub-contact that keeps the id "u1_2" and copies the base user's display name and
			// avatar.
			String trueId = idx == -1 ? id : id.substring(0, idx);
			NgnContact contact = NotificationEngine.getInstance().getContactManager().getContactById(trueId);
			if(idx != -1) {
				// An id whose base user is unknown is skipped.
				if(contact == null) continue;
				NgnContact con = new NgnContact(id, contact.getDisplayName());
				con.setSubContact(true);
				con.setAvatarRemoteUrl(contact.getAvatarRemoteUrl());
				contacts.add(con);
			}
			else contacts.add(contact);
		}
		return contacts;
	}

	private void updateViews() {
		// Does nothing until onCreate has built both adapters; contacts set earlier wait in the
		// fields, and onCreate hands them to the adapters.
		if(showingAdapter == null || othersAdapter == null) return;
		showingAdapter.setContacts(this.showingContacts);
		showingAdapter.notifyDataSetChanged();

		// Integer division runs first: a screen 1920 pixels tall gives 1920 / 3 = 640, then 640 *
		// 2 = 1280 pixels of window height.
		int height = UiHelper.getScreenSize(activity).height/3*2;
		getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, height);
		
		showingLabel.setVisibility(View.GONE);

		// Each grid is hidden when its list is empty, and the others label follows the others
		// list.
		showingGrid.setVisibility(showingContacts.size() > 0 ? View.VISIBLE : View.GONE);
		othersLabel.setVisibility(othersContacts.size() > 0 ? View.VISIBLE : View.GONE);
		othersGrid.setVisibility(othersContacts.size() > 0 ? View.VISIBLE : View.GONE);
	}

	public void releaseAdapters() {
		// Frees the view holders that both adapters have pooled; either adapter is still null if
		// the dialog was never shown.
		if(showingAdapter != null) {
			showingAdapter.releaseHolders();
		}
		if(othersAdapter != null) {
			othersAdapter.releaseHolders();
		}
	}

	public void setListener(OnContactClickListener listener) {
		this.listener = listener;
	}

	public void showContacts(List showingIds, List othersIds) {
		show();
		setContacts(showingIds, othersIds);
	}

	public void setContacts(List showingIds, List othersIds) {
		this.showingContacts = resolveContacts(showingIds);
		List list = resolveContacts(othersIds);
		showingContacts.addAll(list);
		updateViews();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		dismiss();
	}

	public MeetingContactsDialog(Context context) {
		super(context);
		activity = (Activity) context;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_show_meeting_contact_info);

        showingGrid = (ExpandableGridView)findViewById(R.id.gvShowing);
        othersGrid = (ExpandableGridView)findViewById(R.id.gvOthers);

        showingLabel = (TextView)findViewById(R.id.tvShow);
        othersLabel = (TextView)findViewById(R.id.tvOther);

        int colCnt = UiHelper.getColumnCount(activity);
        // The grids get one column fewer than UiHelper reports, while the adapters are built with
        // the full count.
        showingGrid.setNumColumns(colCnt - 1);
        othersGrid.setNumColumns(colCnt - 1);

        showingAdapter = new ParticipantGridAdapter(activity, colCnt);
        showingAdapter.setContacts(showingContacts);

        showingGrid.setAdapter(showingAdapter);
        showingGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int pos, long id) {
				// The listener reads the showingContacts field at click time, so it sees the list
				// set most recently; positions line up because the adapter wraps that same list in
				// order.
				NgnContact con = (NgnContact) showingContacts.get(pos);
				if(listener != null)
					listener.onContactClick(con);
			}
		});

        othersAdapter = new ParticipantGridAdapter(activity, colCnt);
        othersAdapter.setContacts(othersContacts);
        
		othersGrid.setAdapter(othersAdapter);
		othersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int pos, long id) {
				NgnContact con = (NgnContact) othersContacts.get(pos);
				if(listener != null)
					listener.onContactClick(con);
			}
		});
    }
}
