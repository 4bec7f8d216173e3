package com.pelnerio.norlevan.screen;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.pelnerio.facepro.R;

import org.norlevan.ngn.model.UserProfile;

import app.settings.UserAccount;

/**
 * Edits one field of the signed-in user's profile, named by the "type" extra (Email, DisplayName
 * or PhoneNumber) and starting from "value"; saving stores it in the profile and tells the
 * profile's observers (ScreenUserManager redraws).
 */
public class ScreenUserUpdateEmail extends BaseScreen {
    private String type;
    private EditText valueInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_user_update_info);
        type = getIntent().getStringExtra("type");
        valueInput = findViewById(R.id.etValue);
        if ("Email".equals(type)) {
            setTitle(R.string.screen_update_email);
            valueInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if ("PhoneNumber".equals(type)) {
            setTitle(R.string.screen_update_phone);
            valueInput.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if ("DisplayName".equals(type)) {
            setTitle(R.string.screen_update_name);
            valueInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        } else {
            finish();
            return;
        }
        String value = getIntent().getStringExtra("value");
        valueInput.setText(value != null ? value : "");
        findViewById(R.id.btSave).setOnClickListener(v -> save());
    }

    private void save() {
        String value = valueInput.getText().toString().trim();
        UserAccount account = UserAccount.getInstance();
        UserProfile profile = account.getAccountInfo();
        if (profile == null || ("DisplayName".equals(type) && TextUtils.isEmpty(value))) {
            return;
        }
        Bundle info = new Bundle();
        if ("Email".equals(type)) {
            profile.setEmail(value);
            info.putString("info", "email");
        } else if ("PhoneNumber".equals(type)) {
            // ScreenUserManager shows the phone number from the profile's location field.
            profile.setLocation(value);
            info.putString("info", "phone");
        } else {
            profile.setName(value);
            info.putString("info", "name");
        }
        info.putBoolean("info_changed", true);
        account.pushAccount();
        account.notifyInfoChanged(info);
        finish();
    }
}
