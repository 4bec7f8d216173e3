/*
 * Shows one contact passed in the launching Intent's extras. It works out how that contact relates
 * to the signed-in user and wires the call, message and meeting buttons to one shared click
 * listener. Call buttons record a pending action code and target, then either run handleMakeCall
 * at once or request the missing permissions first; handleMakeCall dispatches on that code to
 * startCallFlow or dialPhone. Profile details load off the UI thread through LoadProfileTask and
 * survive recreation through onSaveInstanceState. Contact changes arrive through update, which
 * re-runs refreshContactView on the UI thread; that method recomputes contactState, which the menu
 * and the listener both read.
 */
package com.pelnerio.norlevan.screen;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MeetingStartTask;
import com.pelnerio.norlevan.screen.ui.ContactViewHolder;

import java.util.Observable;
import java.util.Observer;

import app.databinding.shared.ContactManager;
import app.settings.ContactGroupManager;
import app.settings.ContactTask;
import app.settings.UserAccount;
import app.ar.ChatUtils;
import app.conference.ConferenceCallMaker;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import app.util.AsyncTaskHelper;
import app.util.DateFormatter;
import app.util.NetworkUtils;
import app.util.UiHelper;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.model.NgnContact;

/**
 * Implements Observer so that changes from ContactManager and from the contact service's
 * observable reach update().
 */
public class ScreenDetailContact extends BaseScreen implements Observer {

    /**
     * onCreate assigns this holder's views before the first bind in refreshContactView; onDestroy
     * unobserves the contact and recycles the holder.
     */
    private final ContactViewHolder contactHeader = new ContactViewHolder(this);
    private ContactManager contactManager;
    private NgnContact contact;
    private TextView groupText;

    // Relation of the shown contact to the current user
    final int stateSelf = 1, stateCug = 2, stateH323 = 3, stateStranger = 4;
    /**
     * Starts at 0, which matches none of the state constants, until refreshContactView assigns
     * one. The click listener and onCreateOptionsMenu both branch on it.
     */
    int contactState = 0;
    private final boolean dialogShown = false;
    /**
     * One listener serves the copy, call, message and meeting buttons and dispatches on the view
     * id. The copy ids are handled before the self check, so copying still works on the user's own
     * profile.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            // Copies the registered email, which applyProfile stored on the contact after the
            // profile loaded.
            if (id == R.id.copy1) {
                final android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText(getContact(ScreenDetailContact.this).getRegisterEmail());
                Toast.makeText(getBaseContext(), getString(R.string.message_copied_to_clipboard), Toast.LENGTH_SHORT).show();
                return;
            } else if (id == R.id.copy2) {
                final android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText(getContact(ScreenDetailContact.this).getPhoneNumber());
                Toast.makeText(getBaseContext(), getString(R.string.message_copied_to_clipboard), Toast.LENGTH_SHORT).show();
                return;
            }
            // Any action other than copying is refused on the user's own contact, with an
            // explanatory dialog.
            if (contactState == stateSelf) {
                openDialog(com.pelnerio.facepro.R.string.app_name, R.string.can_not_call_chat_yourself, R.string.string_ok, null);
                return;
            }
            // When telephonyEnabled is false, calls go over the app's own session, so both the
            // network and a signed-in chat (XMPP) connection are needed first.
            if (!telephonyEnabled && (id == R.id.call_video || id == R.id.call_audio)) {
                // Returns with no message when there is no network.
                if (!NetworkUtils.isNetworkAvailable(ScreenDetailContact.this)) {
                    return;
                }
                boolean isP2PConnected = getEngine().getXmppEngine().isLoggedIn();
                if (!isP2PConnected) {
                    openDialog(R.string.notice, R.string.string_not_login, R.string.string_ok, null);
                    return;
                }
            }
            if (id == R.id.call_video) {
                // The account must have P2P enabled before either call button does anything.
                if (!UserAccount.getInstance().isP2PEnabled()) {
                    UiHelper.showToast(ScreenDetailContact.this, R.string.notify_user_permission_make_call, Toast.LENGTH_LONG);
                    return;
                }
                // checkRequiredPermissions gives null when every permission in the set is granted,
                // and otherwise gives the denied ones to request.
                String[] required_permissions = ConferenceConfiguration.primaryLabels;
                String[] permissionDeny = checkRequiredPermissions(required_permissions);
                // The action code and target are stored before branching, so handleMakeCall can
                // still run after a later permission grant. Code 1 maps to startCallFlow in
                // handleMakeCall.
                pendingActionCode = 1;
                pendingTargetId = getContact(ScreenDetailContact.this).getSipId();
                if (permissionDeny == null) {
                    handleMakeCall();
                } else {
                    requestRequiredPermissions(permissionDeny);
                }
            } else if (id == R.id.call_audio) {
                if (!UserAccount.getInstance().isP2PEnabled()) {
                    UiHelper.showToast(ScreenDetailContact.this, R.string.notify_user_permission_make_call, Toast.LENGTH_LONG);
                    return;
                }
                String[] required_permissions = ConferenceConfiguration.secondaryLabels;
                String[] permissionDeny = checkRequiredPermissions(required_permissions);
                // Code 2 maps to dialPhone in handleMakeCall.
                pendingActionCode = 2;
                pendingTargetId = getContact(ScreenDetailContact.this).getSipId();
                if (permissionDeny == null) {
                    handleMakeCall();
                } else {
                    requestRequiredPermissions(permissionDeny);
                }
            } else if (id == R.id.send_message) {
                // The target starts as the sipId, an empty account name falls back to it, and a
                // Phone-type contact uses its primary number instead. For example, a Phone contact
                // with sipId "u1" and account "a1" sends to its primary number.
                String sipId = getContact(ScreenDetailContact.this).getSipId();
                String account = getContact(ScreenDetailContact.this).getAccountName();
                if (TextUtils.isEmpty(account)) {
                    account = sipId;
                }
                if (getContact(ScreenDetailContact.this).getType() == NgnContact.Type.Phone) {
                    account = getContact(ScreenDetailContact.this).getPrimaryNumber();
                }
                // The SMS path uses the resolved account. The chat path always uses the sipId with
                // the default suffix, whatever the account is.
                if (smsFallback) {
                    invokeSendSms(ScreenDetailContact.this, account, null);
                } else {
                    ScreenChat.startChat(ScreenDetailContact.this, ChatUtils.withDefaultSuffix(sipId));
                }
            } else if (id == R.id.start_meeting || id == R.id.btNow) {
                if (!UserAccount.getInstance().isMcuEnabled()) {
                    UiHelper.showToast(ScreenDetailContact.this, R.string.notify_user_permission_create_meeting, Toast.LENGTH_LONG);
                    return;
                }
                if (!NetworkUtils.isNetworkAvailable(ScreenDetailContact.this)) {
                    return;
                }
                // Builds an immediate meeting with this contact as its only added participant and
                // passes it serialized under "meeting" to the meeting-creation screen.
                MCUMeeting meeting = MCUMeeting.createStartNowMeeting();
                meeting.getParticipants().addParticipant(new MCUMeetingParticipant(getContact(ScreenDetailContact.this)));
                Bundle bundle = new Bundle();
                bundle.putSerializable("meeting", meeting);
                showScreen(ScreenDetailContact.this, ScreenMCUCreateNewMeeting_ChinaMobile.class, bundle);
            }
        }
    };

    /**
     * Returns with no action when offline. H323 contacts are removed locally and the screen
     * closes; other contacts go through ContactTask operation 5 keyed by "contact_id", and only
     * success closes the screen.
     */
    private void deleteContact() {
        if (!isNetworkConnected()) {
            return;
        }
        if (contact.getType() == NgnContact.Type.H323) {
            getEngine().getContactService().removeContact(contact.getKey());
            finish();
            return;
        }
        Bundle args = new Bundle();
        args.putString("contact_id", contact.getKey());
        ContactTask task = new ContactTask(ScreenDetailContact.this, 5);
        task.setListener(new ContactTask.Listener() {
            @Override
            public void onSuccess(Object data) {
                finish();
            }

            @Override
            public void onError() {
                // On failure the screen stays open so the user can retry.
                Toast.makeText(getBaseContext(), "Failed to delete this contact!", Toast.LENGTH_SHORT).show();
            }
        });
        task.setArgs(args);
        task.execute();
    }

    /**
     * Fetches the contact's profile bundle in the background and fills the detail area on the UI
     * thread. The constructor flag controls whether a progress dialog is shown while it runs.
     */
    private class LoadProfileTask extends AsyncTask<Void, Integer, Bundle> {

        private ProgressDialog progressDialog;
        private boolean showProgress;

        public LoadProfileTask(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        protected Bundle doInBackground(Void... params) {
            return fetchProfile(params);
        }

        @Override
        protected void onPostExecute(Bundle data) {
            applyProfile(data);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress) {
                progressDialog = UiHelper.createProgressDialog(ScreenDetailContact.this, R.string.loading);
                progressDialog.show();
            }
        }

        protected Bundle fetchProfile(Void... params) {
            // Looks the profile up by user id, not by sipId or account name.
            return ContactGroupManager.getInstance().parseContactBundle(getContact(ScreenDetailContact.this).getUserId());
        }

        protected void applyProfile(Bundle data) {
            // Called from onPostExecute, so this runs on the UI thread after the fetch.
            super.onPostExecute(data);
            // The activity may have finished while the fetch ran, so its views are left alone in
            // that case.
            if (NotificationEngine.isActivityFinished(ScreenDetailContact.this)) {
                return;
            }
            if (data != null) {
                TextView tv = (TextView) findViewById(R.id.contact_email);
                String email = data.getString("email");
                // Stores the email on the contact, which the copy1 handler in the click listener
                // reads.
                getContact(ScreenDetailContact.this).setRegisterEmail(email);
                if (TextUtils.isEmpty(email)) {
                    tv.setText(getString(R.string.unknown));
                    // With no email, the copy icon is hidden and the row's tap handler is cleared,
                    // so nothing can be copied.
                    findViewById(R.id.copy1).setVisibility(View.GONE);
                    ((ViewGroup) tv.getParent()).setOnClickListener(null);
                } else {
                    tv.setText(email);
                    findViewById(R.id.copy1).setOnClickListener(ScreenDetailContact.getClickListener(ScreenDetailContact.this));
                    ((ViewGroup) tv.getParent()).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            findViewById(R.id.copy1).performClick();
                        }
                    });
                }

                tv = (TextView) findViewById(R.id.contact_phone_number);
                String phoneNumber = data.getString("phone_number");
                // Handled the same way as the email, but the phone number is not written back to
                // the contact; the copy2 handler reads the contact's own phone number.
                if (TextUtils.isEmpty(phoneNumber)) {
                    tv.setText(getString(R.string.unknown));
                    findViewById(R.id.copy2).setVisibility(View.GONE);
                    ((ViewGroup) tv.getParent()).setOnClickListener(null);
                } else {
                    tv.setText(phoneNumber);
                    findViewById(R.id.copy2).setOnClickListener(ScreenDetailContact.getClickListener(ScreenDetailContact.this));
                    ((ViewGroup) tv.getParent()).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            findViewById(R.id.copy2).performClick();
                        }
                    });
                }
                String[] genders = getResources().getStringArray(R.array.gender);
                // The "gender" entry must be a decimal integer string. A value of 1 gives
                // genders[0] and 2 gives genders[1]; 0, a negative value or anything above 2 falls
                // back to genders[2].
                int genderNumber = Integer.parseInt(data.getString("gender"));
                String genderString = genderNumber > 2 || genderNumber <= 0 ? genders[2] : genders[genderNumber - 1];
                ((TextView) findViewById(R.id.contact_gender)).setText(genderString);

                tv = (TextView) findViewById(R.id.contact_dob);
                String dob = data.getString("dob");
                // A "dob" entry must be present because equals is called on it; an empty string
                // shows the unknown label.
                if (dob.equals("")) {
                    tv.setText(getString(R.string.unknown));
                } else {
                    String dobFormatted = DateFormatter.parseDateToText(dob, "-", true);
                    tv.setText(dobFormatted);
                }

                // Joins only the non-empty parts of country, state and city; if all three are
                // empty, the unknown label is shown.
                String address = UiHelper.joinNonEmpty(data.getString("country"), data.getString("state"), data.getString("city"));
                if (TextUtils.isEmpty(address)) {
                    address = getString(R.string.unknown);
                }
                ((TextView) findViewById(R.id.contact_address)).setText(address);
            }
            // The area is made visible even when the bundle was null, and onSaveInstanceState keys
            // off this visibility.
            findViewById(R.id.profile_detail_area).setVisibility(View.VISIBLE);
            // The dialog exists only when showProgress was set, so it is dismissed only in that
            // case and only if it is still showing.
            if (showProgress && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

    }

    /**
     * Reads a TextView's current text; onSaveInstanceState uses it to save the displayed profile
     * values.
     */
    private String getTextById(int id) {
        TextView tv = (TextView) findViewById(id);
        return tv.getText().toString();
    }

    /**
     * Resolves the target the same way as the message button: sipId, then a non-empty account
     * name, then the primary number for Phone contacts.
     */
    private void dialPhone() {
        String targetId = getContact(this).getSipId();
        String account = getContact(this).getAccountName();
        if (!TextUtils.isEmpty(account)) {
            targetId = account;
        }
        if (getContact(this).getType() == NgnContact.Type.Phone) {
            targetId = getContact(this).getPrimaryNumber();
        }
        // With telephony on, opens the system dialer with a tel: URI rather than placing the call.
        // It returns early when the SIM is not ready, and a missing dialer app is silently
        // ignored.
        if (telephonyEnabled) {
            if (!UiHelper.isSimReady(this)) {
                return;
            }
            String uri = "tel:" + targetId;
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(uri));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
        } else {
            // Without telephony, the in-app audio call always goes to the sipId, not to the
            // resolved target.
            new ConferenceCallMaker(this)
                    .callAudio(getContact(this).getSipId());
        }
    }

    /**
     * Resolves the target like dialPhone. A Phone contact without a norlevan id only gets the SMS
     * invite dialog; any other contact gets a meeting or an audio-video call, depending on
     * mcuEnabled.
     */
    private void startCallFlow() {
        String targetId = getContact(this).getSipId();
        String account = getContact(this).getAccountName();
        if (!TextUtils.isEmpty(account)) {
            targetId = account;
        }
        if (getContact(this).getType() == NgnContact.Type.Phone) {
            targetId = getContact(this).getPrimaryNumber();
        }
        // A phone contact without a norlevan id cannot be called in the app, so the user is offered
        // an SMS invite instead.
        if (getContact(this).getType() == NgnContact.Type.Phone
                && !getContact(this).hasNorlevanId()) {
            // The invite text is built from the signed-in user's name, the app name and the
            // download-page string.
            String fullname = UserAccount.getInstance().getAccountInfo()
                    .getName();
            final String smsBody = getString(R.string.sharing_message, fullname,
                    getString(com.pelnerio.facepro.R.string.app_name),
                    getString(R.string.app_download_page));
            final String phone = targetId;
            openDialog(com.pelnerio.facepro.R.string.app_name,
                    R.string.warning_local_contact, R.string.string_yes_dialog,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            invokeSendSms(ScreenDetailContact.this, phone, smsBody);
                        }
                    }, R.string.string_cancel, null);
            return;
        }
        // In meeting mode, starts an immediate meeting with this contact with close-when-done
        // turned off; otherwise places an audio-video call to the sipId.
        if (mcuEnabled) {
            MeetingStartTask task = new MeetingStartTask(
                    getActivityContext());
            task.setCloseWhenDone(false);
            task.startNowWithContact(contact);
        } else {
            new ConferenceCallMaker(this)
                    .callAudioVideo(getContact(this).getSipId());
        }

    }

    /**
     * Static accessors let the anonymous listeners and the inner task reach private members
     * through an explicit screen instance.
     */
    static NgnContact getContact(ScreenDetailContact screen) {
        return screen.contact;
    }

    static View.OnClickListener getClickListener(ScreenDetailContact screen) {
        return screen.clickListener;
    }

    static void invokeDelete(ScreenDetailContact screen) {
        screen.deleteContact();
    }

    static void invokeRefresh(ScreenDetailContact screen) {
        screen.refreshContactView();
    }

    static void invokeSendSms(ScreenDetailContact screen, String target, String body) {
        screen.sendSms(target, body);
    }

    /**
     * Rebinds the header and recomputes contactState. Checks run in order: own user id gives
     * stateSelf, then Cug type gives stateCug, then H323 type gives stateH323. A non-friend then
     * gives stateStranger or stateH323 depending on a build flag, and a friend gives stateH323.
     * For example, an H323 contact with the user's own id is stateSelf.
     */
    private void refreshContactView() {
        contactHeader.bind(contact);
        if (getEngine().getUserIdentity().equals(contact.getUserId())) {
            ImageView img = contactHeader.statusIcon;
            if (img != null) {
                img.setVisibility(View.INVISIBLE);
            }
            contactState = stateSelf;
        } else if (contact.getType() == NgnContact.Type.Cug) {
            contactState = stateCug;
        } else if (contact.getType() == NgnContact.Type.H323) {
            contactState = stateH323;
        } else if (!getEngine().getContactService().isFriend(contact.getUserId())) {
            if (!NgnProject.isChinaMobile()) {
                contactState = stateStranger;
                ImageView statusImg = contactHeader.statusIcon;
                if (statusImg != null) {
                    statusImg.setVisibility(View.INVISIBLE);
                }
            } else {
                contactState = stateH323;
                ImageView statusImg = contactHeader.statusIcon;
                if (statusImg != null) {
                    statusImg.setVisibility(View.VISIBLE);
                }
            }
        } else {
            contactState = stateH323;
            ImageView statusImg = contactHeader.statusIcon;
            if (statusImg != null) {
                statusImg.setVisibility(View.VISIBLE);
            }
        }
        contactHeader.statusIcon.setVisibility(View.GONE);
        // Friends show their group name, or the generic friend label when it is empty; non-friends
        // show the group name as a breadcrumb.
        if (NotificationEngine.getInstance().getContactService()
                .isFriend(contact.getUserId())) {
            if (TextUtils.isEmpty(contact.getGroupName())) {
                groupText.setText(getString(R.string.friend));
            } else {
                groupText.setText(contact.getGroupName());
            }
        } else {
            groupText.setText(UiHelper.formatBreadcrumb(contact.getGroupName()));
        }
        // Rebuilds the options menu, since its items depend on the contactState just computed.
        invalidateOptionsMenu();
    }

    /**
     * Does nothing when the SIM is not ready, and shows a dialog when no app can handle the SMS
     * intent; a null body opens the SMS app with no prefilled text.
     */
    private void sendSms(String phone, String body) {
        if (!UiHelper.isSimReady(this)) {
            return;
        }
        Intent sendIntent;
        try {
            sendIntent = UiHelper.createSmsIntent(phone, body);
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            openDialog(com.pelnerio.facepro.R.string.app_name,
                    R.string.no_sms_app_available, R.string.string_back, null);
        }
    }

    /**
     * Runs the call action that was pending on the permission request.
     */
    @Override
    protected boolean handleMakeCall() {
        // Any code other than 1 or 2, including the initial 0, returns false and nothing runs.
        if (pendingActionCode == 1) {
            startCallFlow();
        } else if (pendingActionCode == 2) {
            dialPhone();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Fixed per instance at construction. mcuEnabled and telephonyEnabled come from the same
     * check, so they always agree.
     */
    final boolean mcuEnabled, telephonyEnabled, smsFallback;

    /**
     * Runs before onCreate, so the flags are already set when the click listener and the call
     * methods read them.
     */
    public ScreenDetailContact() {
        mcuEnabled = AppContext.isCarrierBuild();
        telephonyEnabled = AppContext.isCarrierBuild();
        smsFallback = NgnProject.isChinaMobile();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both layouts must provide every view id this class looks up.
        setContentView(NgnProject.isChinaMobile() ? R.layout.cm_screen_detail_contact
                : R.layout.screen_detail_contact);
        setTitle(" ");
        Bundle extras = getIntent().getExtras();
        // The screen closes if there are no extras or if no contact is stored under NgnContact's
        // simple class name.
        if (extras != null) {
            contact = (NgnContact) extras.getSerializable(NgnContact.class
                    .getSimpleName());
            if (contact == null) {
                finish();
                return;
            }

            // Registers for both change sources; onDestroy deregisters from the contact service's
            // observable.
            contactManager = new ContactManager(this, getEngine());
            contactManager.addObserver(this);
            NotificationEngine.getInstance().getContactService().getContactsObservable()
                    .addObserver(this);

            // Header views must be assigned before refreshContactView binds the contact.
            contactHeader.nameView = (TextView) findViewById(R.id.contact_item_name);
            contactHeader.avatarView = (ImageView) findViewById(R.id.contact_item_avatar);
            contactHeader.addressView = (TextView) findViewById(R.id.contact_item_id);
            contactHeader.statusIcon = (ImageView) findViewById(R.id.contact_item_status_img);
            contactHeader.statusMode = 0;
            groupText = (TextView) findViewById(R.id.contact_item_group);
            contactHeader.titleView = (TextView) findViewById(R.id.contact_item_title);
            contactHeader.parenthesizeTitle = false;
            findViewById(R.id.send_message).setOnClickListener(clickListener);
            ImageView imgAudio = (ImageView) findViewById(R.id.call_audio);
            // In the simplified enterprise UI the audio button's container is hidden, but its
            // listener is still attached.
            if (NgnProject.isEnterprise() && NgnProject.isSimplifiedUi()) {
                ((ViewGroup) imgAudio.getParent()).setVisibility(View.GONE);
            }
            imgAudio.setOnClickListener(clickListener);
            ImageView imgVideo = (ImageView) findViewById(R.id.call_video);
            if (NgnProject.isEnterprise() && NgnProject.isSimplifiedUi()) {
                // Renaming the view to btNow makes the shared click listener start a meeting
                // instead of a video call.
                imgVideo.setId(R.id.btNow);
                ((TextView) findViewById(R.id.action_two_text)).setText(R.string.create_meeting);
            }
            imgVideo.setOnClickListener(clickListener);
            // Hides all three action captions, including the one relabelled just above.
            findViewById(R.id.action_one_text).setVisibility(View.GONE);
            findViewById(R.id.action_two_text).setVisibility(View.GONE);
            findViewById(R.id.action_three_text).setVisibility(View.GONE);

            View startMeeting = findViewById(R.id.start_meeting);
            // Phone contacts never get the start-meeting button; for other contacts it is hidden
            // in the simplified UI but still wired.
            if (contact.getType().equals(NgnContact.Type.Phone)) {
                startMeeting.setVisibility(View.GONE);
            } else {
                if (NgnProject.isSimplifiedUi()) {
                    startMeeting.setVisibility(View.GONE);
                }
                startMeeting.setOnClickListener(clickListener);
            }
            // Sets contactState and the header before any saved profile values are restored.
            refreshContactView();

            if (savedInstanceState != null) {
                String email = savedInstanceState.getString("email");
                String gender = savedInstanceState.getString("gender");
                String dob = savedInstanceState.getString("dob");
                String address = savedInstanceState.getString("address");
                String phoneNumber = savedInstanceState.getString("phone_number");
                // Saved profile values are restored only when the saved email is non-empty; the
                // other fields are shown exactly as they were saved.
                if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(email)) {
                    ((TextView) findViewById(R.id.contact_email)).setText(email);
                    ((TextView) findViewById(R.id.contact_phone_number)).setText(phoneNumber);
                    ((TextView) findViewById(R.id.contact_gender)).setText(gender);
                    ((TextView) findViewById(R.id.contact_dob)).setText(dob);
                    ((TextView) findViewById(R.id.contact_address)).setText(address);
                    findViewById(R.id.profile_detail_area).setVisibility(View.VISIBLE);
                }
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only when the detail area is visible, which matches the restore path in onCreate.
        if (findViewById(R.id.profile_detail_area).getVisibility() == View.VISIBLE) {
            outState.putString("email", getTextById(R.id.contact_email));
            outState.putString("gender", getTextById(R.id.contact_gender));
            outState.putString("dob", getTextById(R.id.contact_dob));
            outState.putString("address", getTextById(R.id.contact_address));
            outState.putString("phone_number", getTextById(R.id.contact_phone_number));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu appears for the user's own contact or under the project build flag.
        if (contactState == stateSelf) {
            return false;
        }
        if (NgnProject.isChinaMobile()) {
            return false;
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_screen_detail_contact, menu);
        // stateH323 turns the shared item into delete, and every other state turns it into add.
        // onOptionsItemSelected later tells the two apart by this title.
        if (contactState == stateH323) {
            MenuItem addDeleteItem = menu
                    .findItem(R.id.menu_add_delete_contact);
            addDeleteItem.setTitle(getString(R.string.delete_contact));
            addDeleteItem.setIcon(R.drawable.ic_trash_can);
            if (contact.getType() == NgnContact.Type.Norlevan) {
            }
        } else {
            MenuItem addDeleteItem = menu
                    .findItem(R.id.menu_add_delete_contact);
            addDeleteItem.setTitle(getString(R.string.add_contact));

        }
        // Only H323-type contacts get the edit item.
        if (contact.getType() == NgnContact.Type.H323) {
            menu.findItem(R.id.menu_edit_contact).setVisible(true);
        }
        // Under this project flag the detail-info item still appears but cannot be selected.
        if (NgnProject.isProfileHidden()) {
            menu.findItem(R.id.menu_view_detail_info).setEnabled(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The header holder is unobserved only when a contact was loaded, since onCreate can
        // finish before setting one.
        super.onDestroy();
        NotificationEngine.getInstance().getContactService().getContactsObservable()
                .deleteObserver(this);
        if (contact != null) {
            contactHeader.unobserve(contact);
        }
        contactHeader.recycle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_add_delete_contact) {
            // The action is chosen by comparing the item title with the strings set in
            // onCreateOptionsMenu, so those titles must stay in step.
            CharSequence menuText = item.getTitle();
            if (menuText.equals(getString(R.string.delete_contact))) {
                openDialog(R.string.confirm,
                        R.string.confirm_delete_contact_message,
                        R.string.string_delete,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                invokeDelete(ScreenDetailContact.this);
                            }
                        }, R.string.string_cancel, null);
            } else if (menuText.equals(getString(R.string.add_contact))) {
                contactManager.addContact(contact);
            }
        } else if (id == R.id.menu_view_detail_info) {
            if (!isNetworkConnected()) {
                return true;
            }
            // Fetches the profile with a progress dialog, using the parallel executor.
            AsyncTaskHelper.executeParallel(new LoadProfileTask(true), new Void[0]);
        } else if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_change_alias_contact) {
            // The alias dialog is kept in mScreenDialog, and the soft keyboard is forced visible
            // for it.
            mScreenDialog = contactManager.createAliasDialog(contact);
            mScreenDialog.getWindow().setSoftInputMode(
                    LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else if (id == R.id.menu_edit_contact) {
            Bundle args = new Bundle();
            // Passes the contact under the same key that onCreate reads, for the H323 edit screen.
            args.putSerializable(NgnContact.class.getSimpleName(), contact);
            showScreen(this, ScreenAddH323Contact.class, args);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any notification without a contact payload refreshes the current contact. The refresh is
        // posted to the UI thread because observers may be called from other threads.
        if ((data == null) || (!(data instanceof NgnContact))) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ScreenDetailContact.invokeRefresh(ScreenDetailContact.this);
                }
            });
            return;
        }
        NgnContact updatedContact = (NgnContact) data;
        // Changes to other contacts are ignored; the match is by user id.
        if (!updatedContact.getUserId().equals(contact.getUserId())) {
            return;
        }
        // Swaps in the updated copy so that later actions and the refresh use its data.
        contact = updatedContact;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ScreenDetailContact.invokeRefresh(ScreenDetailContact.this);
            }
        });
    }

}
