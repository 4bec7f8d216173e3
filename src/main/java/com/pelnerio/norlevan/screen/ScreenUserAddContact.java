package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.pelnerio.facepro.R;

import org.json.JSONObject;
import org.norlevan.ngn.model.NgnHistoryEvent;

import app.meeting.api.MeetingApi;
import app.settings.ContactGroupManager;
import app.util.AsyncTaskHelper;

/**
 * A user who is not yet a contact (from a call record or a chat): the user's name from the server
 * (3070) and a button that adds the user to the personal contacts (ContactGroupManager.addContact,
 * which closes this screen once added).
 */
public class ScreenUserAddContact extends BaseScreen {
    private static final String EXTRA_USER_ID = "user_id";
    private String userId;

    public static void open(Activity activity, String userUri) {
        Bundle args = new Bundle();
        args.putString(EXTRA_USER_ID, NgnHistoryEvent.getIdFromRemoteParty(userUri));
        showScreen(activity, ScreenUserAddContact.class, args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.add_contact);
        setContentView(R.layout.screen_user_add_contact);
        userId = getIntent().getStringExtra(EXTRA_USER_ID);
        if (TextUtils.isEmpty(userId)) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tvUserId)).setText(userId);
        findViewById(R.id.btAdd).setOnClickListener(v -> {
            if (isNetworkConnected()) {
                ContactGroupManager.addContact(this, userId, "");
            }
        });
        final TextView nameView = findViewById(R.id.tvName);
        AsyncTaskHelper.executeParallel(new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                JSONObject info = MeetingApi.getUserInfo(userId);
                if (info == null) {
                    return null;
                }
                JSONObject user = info.has("user_id") ? info : info.optJSONObject("user");
                return user != null ? user.optString("name", null) : null;
            }

            @Override
            protected void onPostExecute(String name) {
                if (!isFinishing() && !TextUtils.isEmpty(name)) {
                    nameView.setText(name);
                }
            }
        });
    }
}
