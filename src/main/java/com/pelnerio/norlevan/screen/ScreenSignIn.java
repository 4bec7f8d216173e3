package com.pelnerio.norlevan.screen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnerio.facepro.R;

import java.util.Date;

import app.databinding.shared.LoginManager;
import app.engine.SessionManager;
import app.util.DateFormatter;
import app.util.UiHelper;

/**
 * The sign-in screen: the server, user name and password go to LoginManager, which signs in with
 * the login server and then registers with SIP; once registered, the home screen opens. It also
 * tells why the server signed the account out (LOGOUT_CODE) and leads to the forgotten-password
 * screen.
 */
public class ScreenSignIn extends BaseScreen {
    private EditText serverField;
    private EditText userField;
    private EditText passwordField;
    private Button signInButton;
    private LoginManager authenticator;
    private ProgressDialog progressDialog;
    private boolean signedIn;

    private final LoginManager.LoginListener listener = new LoginManager.LoginListener() {
        @Override
        public void onLoginSuccess() {
            if (getEngine().getSipService().isRegistered()) {
                openHome();
            } else {
                authenticator.registerSip();
            }
        }

        @Override
        public void onError(int errorCode, Bundle data) {
            failed(errorMessage(errorCode, data));
        }

        @Override
        public void onRegistrationOk() {
            openHome();
        }

        @Override
        public void onRegistrationFailed(int code) {
            failed(code == 401 ? getString(R.string.string_register_authorization_failed)
                    : getString(R.string.string_register_failed) + " (" + code + ")");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isInnerScreen = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_sign_in);
        setTitle(R.string.sign_in);
        serverField = findViewById(R.id.sign_in_server);
        userField = findViewById(R.id.sign_in_user);
        passwordField = findViewById(R.id.sign_in_password);
        signInButton = findViewById(R.id.sign_in_button);
        serverField.setText(LoginManager.stripScheme(SessionManager.getLoginServer()));
        userField.setText(getEngine().getConfiguration().getString("OAUTH_USER", ""));
        signInButton.setOnClickListener(v -> signIn());
        findViewById(R.id.sign_in_forgot).setOnClickListener(v -> showScreen(ScreenForgotPassword_ChinaMobile.class));

        int logoutCode = SessionManager.getInstance().getInt("LOGOUT_CODE", -1);
        if (logoutCode >= 0) {
            openDialog(R.string.notice, logoutCode == 500 ? getString(R.string.signed_out_replaced)
                    : errorMessage(logoutCode, null), R.string.string_ok, null);
            // told once: the screens opened from here (forgot password) would otherwise close at once as signed out
            SessionManager.getPreferences().putInt("LOGOUT_CODE", -1, true);
        }
    }

    private void signIn() {
        String server = serverField.getText().toString().trim();
        String user = userField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (TextUtils.isEmpty(server) || TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
            UiHelper.showToast(this, R.string.sign_in_fields_missing, Toast.LENGTH_SHORT);
            return;
        }
        signInButton.setEnabled(false);
        progressDialog = UiHelper.createProgressDialog(this, R.string.processing);
        progressDialog.show();
        authenticator = new LoginManager(this);
        authenticator.setLoginListener(listener);
        authenticator.setServerUrl(LoginManager.refineServerAddress(server));
        authenticator.setBasicCredentials(user, password);
        authenticator.login();
    }

    private void failed(String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        signInButton.setEnabled(true);
        openDialog(R.string.sign_in, message, R.string.string_ok, null);
    }

    private void openHome() {
        if (signedIn) {
            return;
        }
        signedIn = true;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        SessionManager.getPreferences().putInt("LOGOUT_CODE", -1, true);
        getEngine().setAccessLocked(false);
        Intent intent = new Intent(this, ScreenHome.class);
        intent.putExtra("login", true);
        startActivity(intent);
        finish();
    }

    private String errorMessage(int code, Bundle data) {
        switch (code) {
            case 100:
            case 200:
                return getString(R.string.string_verifycode_error);
            case 300:
            case 401:
                return getString(R.string.string_register_authorization_failed);
            case 2500:
                return getString(R.string.string_register_but_version_too_old);
            case 2600:
                return getString(R.string.string_register_disallow);
            case 9000:
                return getString(R.string.string_register_exceed_limitation);
            case 500: {
                String device = data == null ? null : data.getString("devicename");
                if (TextUtils.isEmpty(device)) {
                    device = getString(R.string.string_another_device);
                }
                long time = data == null ? 0 : data.getLong("time");
                return getString(R.string.string_register_but_replaced_before, device,
                        DateFormatter.formatRelativeDateTime(new Date(time), true));
            }
            case 10001:
                return getString(R.string.string_connect_failed);
        }
        return getString(R.string.string_register_failed) + " (" + code + ")";
    }

    @Override
    protected void onDestroy() {
        if (authenticator != null) {
            authenticator.stop();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
