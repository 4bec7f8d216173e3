package com.pelnerio.norlevan.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pelnerio.facepro.R;

import org.norlevan.ngn.model.UserProfile;

import app.settings.UserAccount;

/**
 * Edits the state and city of the signed-in user's profile, starting from the "state" and "city"
 * extras; saving stores them in the profile and tells its observers.
 */
public class ScreenUserUpdateLocation_ChinaMobile extends BaseScreen {
    private EditText stateInput;
    private EditText cityInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screen_update_location);
        setContentView(R.layout.screen_user_update_info);
        stateInput = findViewById(R.id.etValue);
        stateInput.setHint(R.string.screen_state);
        cityInput = findViewById(R.id.etValue2);
        cityInput.setHint(R.string.screen_city);
        cityInput.setVisibility(View.VISIBLE);
        String state = getIntent().getStringExtra("state");
        String city = getIntent().getStringExtra("city");
        stateInput.setText(state != null ? state : "");
        cityInput.setText(city != null ? city : "");
        findViewById(R.id.btSave).setOnClickListener(v -> save());
    }

    private void save() {
        UserAccount account = UserAccount.getInstance();
        UserProfile profile = account.getAccountInfo();
        if (profile == null) {
            return;
        }
        profile.setState(stateInput.getText().toString().trim());
        profile.setCity(cityInput.getText().toString().trim());
        Bundle info = new Bundle();
        info.putString("info", "location");
        info.putBoolean("info_changed", true);
        account.pushAccount();
        account.notifyInfoChanged(info);
        finish();
    }
}
