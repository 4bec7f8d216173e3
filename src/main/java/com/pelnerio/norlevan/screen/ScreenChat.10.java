package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import chat.ChatActionListener;
import chat.ChatEvents;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.circleimageview.CircularImageView;
import com.pelnerio.norlevan.im.ChatAdapter;
import com.pelnerio.norlevan.im.ChatEngine;
import com.pelnerio.norlevan.im.ChatSession;
import com.pelnerio.norlevan.im.IMService;
import com.pelnerio.norlevan.im.ImAttachmentHelper;
import com.pelnerio.norlevan.im.ImHistoryManager;
import com.pelnerio.norlevan.im.MessageContentProcessor;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.service.ChatSettings;
import app.conference.CallObservable;
import contacts.ContactDirectory;
import app.ar.AutoEraseTask;
import app.ar.DelayedRunner;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import location.LocationPayload;
import app.meeting.api.MeetingApi;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.StringUtil2;
import org.norlevan.ngn.utils.StringUtils2;
import app.settings.UserAccount;
import app.util.AsyncTaskHelper;
import app.util.NetworkUtils;
import app.util.StringParts;

public class ScreenChat extends BaseScreen implements
	OnGetGeoCoderResultListener, ChatEvents.ChatEventListener, ChatActionListener, Observer, CompoundButton.OnCheckedChangeListener {

	private static String chatTitle;
	private static boolean isListUpToDate = true;
	private static NgnHistorySMSEvent lastSmsEvent;

	private        NgnHistorySMSEvent dummyUnused;
	public         NgnHistorySMSEvent editingEvent;
	private        boolean                finishOnStop;
	private        ChatAdapter            chatAdapter;
	private        TextView               contactNameView;
	private        ContactDirectory       contactDirectory;
	private        NgnContact             contact;
	private        NgnGroupChat           groupChat;
	private        TextView               durationView;
	private        TextView               groupNameView;

	private final int maxItems;
	private boolean pendingScroll;
	private Uri                  fileUri;
	private MultiAutoCompleteTextView inputField;
	private View containerView;
	private Context context;
	boolean                    isAtBottom;
	String                     draftText;
	private boolean                    ignoreIncoming;
	private boolean                    hasPendingAction;
	private ChatSession chatManager;
	MessageContentProcessor contentProcessor;
	private View chatRootView;
	String           initialSearch;
	boolean          canPlayAudio;
	private int              unreadPosition;
	private ImHistoryManager draftStore;
	ActionBar       actionBar;

    private CircularImageView avatarView;

    public ChatSettings chatService;
    private CheckBox burnCheckBox;
    private MCUMeetingParticipantList participantList;


	@Override
	protected void onResume() {
		super.onResume();
		registerReceivers();
		ImHistoryManager.tag2  = chatManager.getTargetJid();

		AppLog.debug("ScreenChat: " + "@CONNECTION STATE >> onResume >> isNetworkAvailable = " + NetworkUtils.checkNetworkAvailable(context, false));
		// 1 means connected, 2 means connecting; 0 while the network is up leaves the connection
		// state unchanged.
		int ntwVal = 0;
		if (NetworkUtils.checkNetworkAvailable(context, false)) {
			AppLog.debug("ScreenChat: " + "(connected,connecting) = " + IMService.getInstance().isConnected() + "," + IMService.getInstance().isConnecting());
			if (IMService.getInstance().isConnected())     ntwVal = 1;
			else if (IMService.getInstance().isConnecting()) ntwVal = 2;
			if(ntwVal==1) handleConnectionState("available");
			else if(ntwVal==2) handleConnectionState("state_connecting");
		} else handleConnectionState("state_connecting_no_network");

		int unseenCount = draftStore.getUnseenCount(chatManager.getTargetJid());
		// Registering as observer before markAllSeen means the store's change notifications reach
		// update() from this point on; handleForwardOrSearch removes the observer again.
		draftStore.addObserver(this);
		draftStore.markAllSeen(chatManager.getTargetJid());

		// The list is rebuilt only when a static flag marks it stale or unseen messages arrived
		// while away; unseenCount is read before markAllSeen, otherwise it would always be zero
		// here.
		if (!isListUpToDate || unseenCount > 0) {
			setupChatList();
			loadPage(0);
			isListUpToDate = true;
			loadInitialMessages();
		}
		if (!TextUtils.isEmpty(ImAttachmentHelper.getPendingPath())) {
			Intent intent = new Intent();
			// The pending attachment path is replayed through onActivityResult with request code
			// 19 and an empty intent, so a picked file still gets sent after the screen resumes.
			onActivityResult(19, Activity.RESULT_OK, intent);
		}
		if (!chatManager.isGroup()) {
			AsyncTaskHelper.executeParallel(new ContactCheckTask(), new Void[0]);
		}

		if (contentProcessor == null)
			contentProcessor = new MessageContentProcessor();

		updateActionButton();
		updateSendState();

		//Disable chat input if deactivate
		int code = chatManager.getCode();
		// Codes 301 and 307 both disable input, clear the hint and deactivate the session; any
		// other code leaves the input usable.
		if (code == 301) {
			inputField.setEnabled(false);
			inputField.setHint("");
			chatManager.deactivate();
		} else if (code == 307) {
			inputField.setEnabled(false);
			inputField.setHint("");
			chatManager.deactivate();
		}

		// The draft is taken from the store, so it is shown on one resume only unless saved again.
		String draftText = draftStore.takeDraftContent(chatManager.getTargetJid());
		if (!TextUtils.isEmpty(draftText))
			inputField.setText(draftText);
	}




	@Override
	protected void onStop() {
		super.onStop();
		if (finishOnStop)
			finish();
	}






	/**
	 * Observer callback for three sources: call events, burn settings changes, and history store
	 * changes. Store changes arrive as an Integer (PTT invite count) or a Bundle holding exactly
	 * one of "add", "update" or "delete", checked in that order.
	 */
	@Override
	public void update(Observable observable, Object data) {
        ChatSession.writeBurnLog("SCREEN_CHAT update() from: " + observable.getClass().getName());

		if (data instanceof Bundle){
            ChatSession.writeBurnLog("SCREEN_CHAT update() Bundle = " + StringUtil2.bundleToString((Bundle) data));
        }

        if (observable instanceof CallObservable) {
            Bundle bundle = (Bundle) data;
            if (bundle == null) return;
            String state = bundle.getString("STATE");
            String chatID = bundle.getString("CONFERENCE_ID");
            String targetUserID;
            if (!chatManager.isGroup()) {
                targetUserID = StringParts.getPartBeforeAt(chatManager.getTargetJid());
            } else {
                targetUserID = StringParts.getPartBeforeAt(chatManager.getTargetJid());
            }

            // chatID is dereferenced without a null check, so a terminated event must carry
            // CONFERENCE_ID.
            if ("CONFERENCE_TERMINATED".equals(state) && chatID.equalsIgnoreCase(targetUserID)) {
                finish();
            }
            else if ("PERMISSION_CHAT".equals(state) || "WAITING_ROOM_STATE_CHANGED".equals(state) ) {
                refreshParticipants();
            }
            else if ("ROLE_CHANGED".equals(state)) {
                String newRole = bundle.getString("NEW_ROLE");
                // Only the local user's entry is updated; an unknown role value leaves the flags
                // as they were but still refreshes the list.
                for (final MCUMeetingParticipant mcuMeetingParticipant : participantList.getData()) {
                    if (mcuMeetingParticipant.getContact().getUserId().equals(UserAccount.getInstance().getContact().getUserId())) {
                        if ("normal".equals(newRole)) {
                            mcuMeetingParticipant.setCoChairman(false);
                            mcuMeetingParticipant.setCurrentChairman(false);
                        } else if ("co_chairman".equals(newRole)) {
                            mcuMeetingParticipant.setCoChairman(true);
                            mcuMeetingParticipant.setCurrentChairman(false);
                        } else if ("chairman".equals(newRole)) {
                            mcuMeetingParticipant.setCoChairman(false);
                            mcuMeetingParticipant.setCurrentChairman(true);
                        }
                        break;
                    }
                }
                refreshParticipants();
            }
            else if ("ROOM_MANAGER_CHANGED".equals(state)) {
                // With no participant list the event is ignored entirely, before the manager value
                // is read.
                if (participantList == null) {
                    return;
                }
                String roomManager = bundle.getString("KEY_ROOM_MANAGER");
                // An empty manager value closes the screen. Otherwise every co-chairman flag is
                // cleared first, then set again for each non-empty id in the comma list, e.g.
                // "a,,b" marks a and b.
                if (TextUtils.isEmpty(roomManager)) {
                    finish();
                } else {
                    for (MCUMeetingParticipant mcuMeetingParticipant : participantList.getData()) {
                        mcuMeetingParticipant.setCoChairman(false);
                    }
                    String[] roomManagerList = roomManager.split(",");
                    for (String item : roomManagerList) {
                        if (!TextUtils.isEmpty(item)) {
                            for (MCUMeetingParticipant mcuMeetingParticipant : participantList.getData()) {
                                if (mcuMeetingParticipant.getContact().getUserId().equals(item)) {
                                    mcuMeetingParticipant.setCoChairman(true);
                                }
                            }
                        }
                    }
                    refreshParticipants();
                }
            } else if ("PARTICIPANT_STATE_CHANGED".equals(state)) {
                if (participantList != null) {
                    MCUMeetingParticipant updatingParticipant = (MCUMeetingParticipant) bundle.getSerializable("KEY_VALUE");
                    // Remove then add replaces any existing entry for the same user id, so the
                    // list holds at most one copy.
                    participantList.removeParticipantByNorlevanId(updatingParticipant.getContact().getUserId());
                    participantList.addParticipant(updatingParticipant);
                    ChatSession.writeBurnLog("BURN user id = " + updatingParticipant.getContact().getUserId()
                            + ", status = " + updatingParticipant.getStatus()
                            + ", current private = " + (contact == null ? "NULL" : contact.getUserId())
                            + ", group chat ? " + (groupChat != null ? groupChat.getId() : "NUlL"));
                    // A non-zero status for the current private chat partner drops the private
                    // target: the receiver id is cleared and persisted before the UI is rebuilt on
                    // the main thread.
                    if ((updatingParticipant.getStatus() != 0 &&  contact != null) &&  updatingParticipant.getContact().getUserId().equals(contact.getUserId())) {
                        contact = null;
                        groupChat.setReceiverId("");
                        getEngine().getGroupChatService().updateGroupChat(groupChat);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ScreenChat.setGroupChat(ScreenChat.this, ScreenChat.getCurrentChat(ScreenChat.this));
                            }
                        });
                    }
                    else if (updatingParticipant.isInChairmanGroup()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ScreenChat.setGroupChat(ScreenChat.this, ScreenChat.getCurrentChat(ScreenChat.this));
                            }
                        });
                    }
                }
            } else if ("EVENT_FORCE_CLOSE_CHAT_SCREEN".equals(state)) {
                // The screen is not finished immediately; onStop finishes it once it leaves the
                // foreground.
                this.finishOnStop = true;
            }
        } else if (observable instanceof ChatSettings) {
            Bundle bundle = (Bundle) data;
            String jid = bundle.getString("jid");
            ChatSession.writeBurnLog("BURN jid = " + jid);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChatSession.writeBurnLog("BURN jid now on UI = " + chatService.isBurn(jid));
                    ScreenChat.getOptionCheckBox(ScreenChat.this).setChecked(chatService.isBurn(jid));
                }
            });
            handleChangeNotice(bundle);
        } else if (data != null) {
            if (data instanceof Integer) {
                if (((Integer) data) > 0)
                    showPttInvite(true);
                else showPttInvite(false);
                return;
            }
            Bundle changeEvt = (Bundle) data;

            ChatSession.writeBurnLog("SCREEN_CHAT check key: add=" + changeEvt.containsKey("add") + ", update=" + changeEvt.containsKey("update") + ", delete=" + changeEvt.containsKey("delete"));

            if (changeEvt.containsKey("add")) {
                final NgnHistorySMSEvent historyEvent =
                        (NgnHistorySMSEvent) changeEvt.getSerializable("add");

                ChatSession.writeBurnLog("SCREEN_CHAT receeived: " + historyEvent.getMessageInDetails() + " Status = " + historyEvent.getStatus().name());
                // Drafts and events arriving while incoming is ignored are not shown; the check
                // runs before posting to the UI thread.
                if (!ignoreIncoming && (NgnHistoryEvent.StatusType.Draft != historyEvent.getStatus())) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            if (historyEvent.getRemoteParty().equalsIgnoreCase(ScreenChat.getChatManager(ScreenChat.this).getTargetJid())) {
                                    // Types 9 and 7 are added without marking the conversation
                                    // seen; other types are marked seen unless finishing or in
                                    // group mode.
                                    if (historyEvent.getImType() == 9 || historyEvent.getImType() == 7) {
                                        addMessageToList(historyEvent);
                                    } else {
                                        addMessageToList(historyEvent);
                                        if (!isFinishing() && !ScreenChat.isInGroupMode(ScreenChat.this))
                                            ImHistoryManager.getInstance().markAllSeen(historyEvent.getRemoteParty());
                                    }
                            }
                            // When the user has scrolled away from the bottom, the indicator view
                            // and its parent are made visible instead of jumping down.
                            if (!isAtBottom && historyEvent.getRemoteParty().equals(ScreenChat.getContactNumber())) {
                                ScreenChat.getEmptyView(ScreenChat.this).setVisibility(View.VISIBLE);
                                ((View) ScreenChat.getEmptyView(ScreenChat.this).getParent()).setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            } else if (changeEvt.containsKey("update")) {
                final NgnHistorySMSEvent updated =
                        (NgnHistorySMSEvent) changeEvt.getSerializable("update");
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (updated.getRemoteParty().equalsIgnoreCase(ScreenChat.getChatManager(ScreenChat.this).getTargetJid())) {
                            refreshMessage(updated);
                        }
                    }
                });
            } else if (changeEvt.containsKey("delete")) {
                final NgnHistorySMSEvent deleted =
                        (NgnHistorySMSEvent) changeEvt.getSerializable("delete");

                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // The adapter may not exist yet when a delete arrives, so removal is
                        // skipped then.
                        if (ScreenChat.getChatAdapter(ScreenChat.this) != null) {
                            ScreenChat.getChatAdapter(ScreenChat.this).removeEvent(deleted);
                        }
                    }
                });
            }
        }
    }


	/**
	 * Stops observing the history store before forwarding or searching; an empty action means
	 * forward.
	 */
	public void handleForwardOrSearch(String action, List items, NgnHistorySMSEvent messageToForward) {
		draftStore.deleteObserver(this);
		if (TextUtils.isEmpty(action)) {
			forwardMessage(items, messageToForward);
		} else {
			searchInChat(action, messageToForward);
		}
	}

	/**
	 * Builds a share dialog for editingEvent, which must be set before calling; email is always
	 * offered.
	 */
	void showShareDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(2131231336);
		builder.setTitle(getString(R.string.share_via));
		final List<Pair<String, String>> items = new ArrayList<Pair<String, String>>();
		items.add(new Pair<String, String>("email", getString(R.string.string_send_email)));

		// Sharing by SMS is not offered for image, video and file messages
		if (editingEvent.getImType() != 4 &&  editingEvent.getImType() != 2 &&  editingEvent.getImType() != 5)
			items.add(new Pair<String, String>("sms", getString(R.string.string_sms)));
		LayoutInflater inflater = this.getLayoutInflater();
		final ListAdapter adapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				if (convertView == null)
					view = inflater.inflate(R.layout.view_action_item, null);
				else view = convertView;
				Pair<String, String> item = items.get(position);
				ImageView icon = (ImageView) view.findViewById(R.id.iv);
				if (item.first.toString().equals("email"))
					icon.setImageResource(2131231115);
				else if (item.first.toString().equals("sms"))
					icon.setImageResource(R.drawable.sms);
				TextView title = (TextView) view.findViewById(R.id.tv);
				title.setText(item.second.toString());
				return view;
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public int getCount() {
				return items.size();
			}
		};
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(
					DialogInterface dialog,
					int which) {
				// The chosen action is read back from the adapter's pair key, matching the keys
				// added to items.
				String action = ((Pair<String, String>) adapter.getItem(which)).first.toString();
				if (action.equals("sms")) {
					Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
					smsIntent.putExtra("sms_body", editingEvent.getContent());
					try {
						startActivity(smsIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (action.equals("email")) {
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
					emailIntent.putExtra(Intent.EXTRA_TEXT, editingEvent.getContent());

					// The local file is attached only if it exists and is readable; otherwise the
					// email carries text only.
					if (!StringUtils2.isEmptyString(editingEvent.getLocalPath())) {
						File imageFile = new File(editingEvent.getLocalPath());
						if (imageFile.exists() && imageFile.canRead()) {
							emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
						}
					}
					emailIntent.setData(Uri.parse("mailto:"));
					Intent chooser = null;
					// Sending fails inside the try are only logged, so a missing mail or SMS app
					// leaves the dialog closed with no message.
					emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					try {
						chooser = Intent.createChooser(emailIntent, getString(R.string.string_choose_email_client));
						startActivity(chooser);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		builder.show();

	}


	/**
	 * Does nothing unless burn mode is on; the erase task gets the adapter's current event list
	 * and runs after the runner's delay.
	 */
	public void scheduleAutoErase() {
		if (ChatEngine.isBurnModeEnabled()) {
			AutoEraseTask task = new AutoEraseTask(chatAdapter.getEvents());
			DelayedRunner.getInstance().runAfterDelay(task);
			chatAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}


    /**
     * Reverse-geocodes a coordinate in the background and sends a type 5 location item only when
     * an address was found.
     */
    private class GeocodeTask extends AsyncTask {
        String lat, lng;



        public GeocodeTask(String lat, String lng) {
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return resolveAddress((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleAddress((String) result);
        }

        protected String resolveAddress(String... params) {
            String address = reverseGeocode(lat, lng);
            if (!TextUtils.isEmpty(address)) {
                return address;
            }
            return "";
        }

        protected void handleAddress(String address) {
            if (!TextUtils.isEmpty(address)) {
                LocationPayload item = new LocationPayload();
                item.type = 5;
                // The payload carries the raw "lat,lng" text, not the resolved address, e.g.
                // "31.2,121.5".
                item.location = lat + "," + lng;
                sendMediaItem(item);
            }
        }

        private String reverseGeocode(String lat, String lng) {
            String addressLocation = "";
            try {
                Geocoder gcd = new Geocoder(ScreenChat.getContext(ScreenChat.this), Locale.getDefault());
                // Requests at most one result; parse failures and geocoder errors are caught and
                // yield an empty string, so nothing is sent.
                List<Address> addresses = gcd.getFromLocation(Double.parseDouble(lat), Double.parseDouble(lng), 1);
                if (addresses.size() > 0) {
                    Address address = addresses.get(0);
                    String country = address.getCountryName();
                    String fullAddress = address.getAddressLine(0);
                    // The loop stops before getMaxAddressLineIndex, so the last indexed line is
                    // not appended; the country is added at the end when known.
                    for (int i = 1; i < address.getMaxAddressLineIndex(); i++) {
                        fullAddress += ", " + address.getAddressLine(i);
                    }
                    addressLocation = TextUtils.isEmpty(country) ? fullAddress : fullAddress + ", " + country;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return addressLocation;
        }
    }

    /**
     * Checks in the background whether a one-to-one chat partner still exists and offers to leave
     * the screen if not.
     */
    private class ContactCheckTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return checkContactAvailable((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleContactCheck((Boolean) result);
		}

		protected Boolean checkContactAvailable(final Void... params) {
			String contactID = StringParts.getPartBeforeAt(ScreenChat.getChatManager(ScreenChat.this).getTargetJid());
			// A display name equal to the raw id suggests the contact is not in the local
			// directory, so the server is asked; known contacts count as available.
			if (ScreenChat.getContactDirectory(ScreenChat.this).findContact(contactID).getDisplayName().equals(contactID))
				return MeetingApi.checkUserExists(contactID);
			else return Boolean.TRUE;
		}

        protected void handleContactCheck(Boolean result) {
            super.onPostExecute(result);
            // Continue keeps the screen open; cancel finishes it.
            if (!result) {
                openDialog(R.string.string_alert, R.string.alert_contact_not_available, R.string.string_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, R.string.string_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        }
    }
}
