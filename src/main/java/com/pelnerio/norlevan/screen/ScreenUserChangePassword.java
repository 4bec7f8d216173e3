package com.pelnerio.norlevan.screen;

import android.os.Bundle;
import android.text.TextUtils;

import com.pelnerio.facepro.R;

import org.norlevan.ngn.model.UserProfile;

import app.settings.UserAccount;

/**
 * Changes the signed-in user's password through the server's reset steps: a passcode to the
 * account's phone number, then the new password (ScreenForgotPassword_ChinaMobile, with the
 * number filled in).
 */
public class ScreenUserChangePassword extends ScreenForgotPassword_ChinaMobile {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UserProfile account = UserAccount.getInstance().getAccountInfo();
        if (account != null && getIntent().getStringExtra("phoneNumber") == null) {
            // the profile keeps the mobile phone (user_phone) as its location, its "phone number" is the user id
            String number = !TextUtils.isEmpty(account.getLocation()) ? account.getLocation() : account.getAccountName();
            getIntent().putExtra("phoneNumber", number);
        }
        super.onCreate(savedInstanceState);
        setTitle(R.string.screen_change_password);
    }
}
