/*
 * Searches remote contacts by the entered text and lists them in pages of pageSize, each row
 * offering an add button unless the user is already a contact. doSearch runs
 * MeetingApi.searchContacts on a background task and passes the JSON to parseSearchResult.
 * parseSearchResult either replaces the adapter for a fresh search or appends rows for a load-more
 * request. The offset and loadingMore fields carry paging state between the footer button and the
 * next request. ContactManager is observed so that adding a contact refreshes the rows, and the
 * observer is removed in onDestroy.
 */
package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.ui.ContactViewHolder;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import app.meeting.api.MeetingApi;
import app.contacts.ContactApi;
import app.engine.SessionManager;
import app.databinding.shared.ContactManager;
import app.notification.NotificationEngine;
import app.util.AsyncTaskHelper;
import app.util.UiHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.norlevan.ngn.model.NgnContact;

public class ScreenAddContact extends BaseScreen implements Observer {

	private EditText editTextSearch;
	private Button btnSearchContact;
	private ListView lvContact;
	private Dialog progressDialog;
	private ContactManager contactModel;
	private SearchResultAdapter lstSearchResultAdapter;
	Button btnLoadMore;
	/**
	 * Sent as the page limit, and also used with the response's from value to decide whether
	 * another page exists.
	 */
	final int pageSize =20;
	/**
	 * Read by the background task when it runs, not captured when it is created, so it must be set
	 * before doSearch is called.
	 */
	int offset = 0;
	/**
	 * True while the next response should be appended to the current list rather than replace it.
	 */
	boolean loadingMore = false;
	/**
	 * The footer button is created once and reused; parseSearchResult re-wires its click handler
	 * for each page.
	 */
	private void createLoadMoreButton() {
		btnLoadMore = new Button(this);
		btnLoadMore.setBackgroundColor(getResources().getColor(R.color.app_main_color));
		btnLoadMore.setTextColor(Color.WHITE);
		btnLoadMore.setText(R.string.load_more);
	}
	/**
	 * A contact id from the starting intent, held until onResume copies it into the search field
	 * and clears it.
	 */
	private static String pendingContactId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.add_contact);
		this.setContentView(R.layout.screen_add_contact);

		btnSearchContact = (Button) this.findViewById(R.id.search_start); //search contacts
		editTextSearch = (EditText) this.findViewById(R.id.search_edt);//input text
		lvContact = (ListView) this.findViewById(android.R.id.list);

		// Setup result view
		((LinearLayout.LayoutParams)lvContact.getLayoutParams()).topMargin = UiHelper.dpToPixels(this,10);

		editTextSearch.setFocusableInTouchMode(true);
		editTextSearch.setFocusable(true);
		editTextSearch.requestFocus();
		//Auto show keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Focus is requested first so the forced soft keyboard opens on the search field.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		//Init model
		NotificationEngine impl = NotificationEngine.getInstance();
		contactModel = new ContactManager(this, impl);
		contactModel.addObserver(this);
		
		//Setup view
		lvContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		btnSearchContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch(true);
			}
		});
		editTextSearch.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        doSearch(true);
                        return true;
                    }
                }
				return false;
			}
		});
		createLoadMoreButton();

		// Only the field is prefilled later; the search itself waits for the user.
		pendingContactId = getIntent().getStringExtra("contact_id");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (lstSearchResultAdapter != null) {
			lstSearchResultAdapter.releaseHolders();
		}
		// Stops model notifications from reaching this destroyed screen.
		contactModel.deleteObserver(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(progressDialog!=null && progressDialog.isShowing()){
			progressDialog.dismiss();
			progressDialog=null;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (lstSearchResultAdapter != null) {
			// Redraws rows so add-button visibility matches contacts that may have changed while
			// the screen was paused.
			lstSearchResultAdapter.notifyDataSetChanged();
		}
		if (pendingContactId != null) {
			editTextSearch.setText(pendingContactId);
			UiHelper.moveCursorToEnd(editTextSearch);
			// Cleared after use so later resumes do not overwrite what the user typed.
			pendingContactId = null;
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// notifyDataSetChanged must run on the UI thread, so the observer callback posts the
		// refresh there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (lstSearchResultAdapter != null) {
					lstSearchResultAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	public class SearchResultAdapter extends BaseAdapter{
		ArrayList<NgnContact> contacts;
		private LayoutInflater inflater;
		private ArrayList<ContactItemHolder> holders;
		
		public SearchResultAdapter(ArrayList<NgnContact> data) {
			contacts = data;
			inflater = getLayoutInflater();
			holders = new ArrayList<ContactItemHolder>();
		}
		
		/**
		 * Empty or null pages are ignored and trigger no redraw.
		 */
		public void addContacts(ArrayList<NgnContact> data) {
			if (data != null && data.size() > 0) {
				contacts.addAll(data);
				notifyDataSetChanged();
			}
		}
		
		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public NgnContact getItem(int position) {
			return contacts.get(position);
		}
		
		/**
		 * Every holder ever created is kept in holders, so this reaches all rows, including ones
		 * off screen, when the screen is destroyed.
		 */
		public void releaseHolders() {
			for (ContactItemHolder h : holders) {
				h.recycle();
			}
			holders.clear();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final NgnContact contact = getItem(position);
			ContactItemHolder holder;
			// A new row inflates its views once and caches them in a holder stored as the view
			// tag; a recycled row reuses that holder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.view_contact_item_search_result, null);
				holder = new ContactItemHolder(ScreenAddContact.this);
				holder.avatarView = (ImageView) convertView.findViewById(R.id.contact_item_avatar);
                holder.statusIcon =  (ImageView) convertView.findViewById(R.id.contact_item_status_img);
				holder.nameView = (TextView) convertView.findViewById(R.id.contact_item_name);
				holder.addressView = (TextView) convertView.findViewById(R.id.contact_item_status_msg);
				holder.addButton = convertView.findViewById(R.id.contact_item_ibAddContact);
                holder.titleView = (TextView) convertView.findViewById(R.id.contact_item_title);
				holder.parenthesizeTitle = false;
				convertView.setTag(holder);
				holders.add(holder);
			} else {
				holder = (ContactItemHolder) convertView.getTag();
			}
			holder.bind(contact);

			// Hide the status indicator
			holder.statusIcon.setVisibility(View.GONE);
			
			// Membership is checked against the contact service on each bind, so the button
			// reflects additions made through the observer refresh.
			boolean isFriend = hasContact(contact.getUserId());
			if (isFriend) {
				holder.addButton.setVisibility(View.GONE);
			} else {
				holder.addButton.setVisibility(View.VISIBLE);
			}
			
			// The listener is replaced on every bind, because a recycled row would otherwise add
			// the contact it showed before.
			holder.addButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    contactModel.addContact(contact);
				}
			});
			return convertView;
		}
	}
	static class ContactItemHolder extends ContactViewHolder {
		public View addButton;
		public ContactItemHolder(Activity activity) {
			super(activity);
		}
	}

    // Parse from string JSON response to view contact info
    private void parseSearchResult(JSONObject obj){
        try {
            String ownerId = SessionManager.getCurrentUserId();
            JSONArray jList = obj.getJSONArray("contacts");
            ArrayList<NgnContact> list = new ArrayList<>();
            for (int i = 0; i < jList.length(); i++) {
                list.add(ContactApi.parseContactWithBase(jList.getJSONObject(i), ownerId));
            }

            // A fresh search swaps in a new adapter and empty view; a load-more response only
            // appends to the existing adapter.
            if (!loadingMore) {
                lstSearchResultAdapter = new SearchResultAdapter(list);
                lvContact.setAdapter(lstSearchResultAdapter);
                UiHelper.setEmptyView(getActivityContext(), lvContact, getString(R.string.search_no_result), R.drawable.empty_contacts);
            } else {
                lstSearchResultAdapter.addContacts(list);
            }

            try {
                // The footer is removed before deciding whether to re-add it, so at most one is
                // attached; removal is wrapped because the first page has none yet.
                lvContact.removeFooterView(btnLoadMore);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final int total = obj.getInt("total");
            final int from = obj.getInt("from");
            // Example with total 45: from 0 gives 20 < 45 and adds the footer; its click sets
            // offset 20. From 20 gives 40 < 45, so offset becomes 40. From 40 gives 60, which is
            // not below 45, so no footer appears.
            if (from + pageSize < total) {
                btnLoadMore.setEnabled(true);
                btnLoadMore.setText(R.string.load_more);
                btnLoadMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        btnLoadMore.setText(R.string.text_loading);
                        btnLoadMore.setEnabled(false);
                        offset = from + pageSize;
                        loadingMore = true;
                        doSearch(false);

                    }
                });
                lvContact.addFooterView(btnLoadMore);
            }

        } catch (Exception e) {
            lstSearchResultAdapter = new SearchResultAdapter( new ArrayList<NgnContact>());
        }
    }
    private boolean hasContact(String address) {
        return NotificationEngine.getInstance().getContactService().containsContact(address);
    }
	private void doSearch(final boolean isSearch) {
		// The network check comes before the paging reset, so an offline tap leaves the previous
		// paging state untouched.
		if (!isNetworkConnected()) {
            return;
        }
        // A new search restarts at offset 0 in replace mode; a load-more call keeps the offset set
        // by the footer click.
        if (isSearch) {
            loadingMore = false;
            offset = 0;
        }
		//get text search
		final String url = editTextSearch.getText().toString().trim();

		// Empty text stops here, after any reset has already taken effect.
		if (TextUtils.isEmpty(url)) return;

		AsyncTask<String,Void,JSONObject> doSearch = new AsyncTask<String,Void,JSONObject>() {
			protected void onPreExecute() {
                // Only a fresh search locks the search button and hides the list; load-more leaves
                // the current rows visible.
                if (isSearch) {
                    btnSearchContact.setText(R.string.searching);
                    btnSearchContact.setEnabled(false);
                    lvContact.setVisibility(View.GONE);
                    hideSoftInput(editTextSearch, true);
                }
			}
			protected JSONObject doInBackground(String... urls) {
				String url = urls[0];
				return MeetingApi.searchContacts(offset,pageSize, url);
			}
			protected void onPostExecute(JSONObject obj) {
                handleResult(obj);
			}

            private void handleResult(JSONObject obj) {
                // The response can arrive after the user has left, so no views are touched once
                // finishing.
                if (isFinishing()) return;

                if(isSearch){
                    btnSearchContact.setEnabled(true);
                    btnSearchContact.setText(R.string.text_search);
                    lvContact.setVisibility(View.VISIBLE);
                }
                if (obj != null) {
                    parseSearchResult(obj);
                } else if (!isSearch) {
                    btnLoadMore.setEnabled(true);
                    btnLoadMore.setText(R.string.load_more);
                }
            }
        };
		AsyncTaskHelper.executeParallel(doSearch, url);
			
	}

}
