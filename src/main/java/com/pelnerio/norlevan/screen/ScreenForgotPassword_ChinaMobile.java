/*
 * Runs a three-step password reset: the user enters a phone number and requests a passcode,
 * submits the passcode for verification, then sets and confirms a new password. Each step runs as
 * a ResetTask in the background, and onPostExecute moves the screen to the next step only when the
 * task returns 0; any other code shows an error dialog. Activity fields carry state between steps:
 * username after the passcode request, verifiedPassCode, vmeetId and sipServer after verification,
 * and all of these go back to the caller once the change succeeds. Text watchers enable the timer
 * button and the single options item, and the item's title (next or complete) decides which stage
 * a press starts.
 */
package com.pelnerio.norlevan.screen;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.facepro.R;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.meeting.api.MeetingApi;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import app.util.AsyncTaskHelper;
import app.util.NetworkUtils;
import app.util.UiHelper;
import oauth.OAuthClient;

public class ScreenForgotPassword_ChinaMobile extends BaseScreen implements View.OnClickListener {

    private View changePasswordLayout, getPasscodeLayout;
    private TextView timerButton;
    private EditText phoneNumberField, passCodeField, passwordField, confirmPasswordField;

    private ProgressDialog progressDialog;
    /**
     * username is set only after a successful passcode request and is reused for verification and
     * the change; vmeetId and sipServer are written on the background thread and stay null if the
     * verification response lacks either key.
     */
    private String username, vmeetId, sipServer, verifiedPassCode;
    /**
     * The watchers flip this flag and call invalidateOptionsMenu, so onCreateOptionsMenu rebuilds
     * the item with the new visibility.
     */
    boolean menuVisible = false;

    /**
     * Stays null until createWarningPopup runs after a successful verification;
     * applyPopupVisibility needs it to be non-null.
     */
    private PopupWindow warningPopup;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btTimer:
                // Stop here when isNetworkConnected reports no connection; no request is started.
                if (!isNetworkConnected())
                    return;

                // In airplane mode no request is sent; the dialog's settings button opens wireless
                // settings and falls back to general settings when no activity handles the first
                // intent.
                if (UiHelper.isAirplaneModeOn(this)) {
                    openDialog(R.string.notice, R.string.you_are_in_airplane_mode, R.string.string_setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = UiHelper.createWirelessSettingsIntent();
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException ignore) {
                                intent = new Intent(Settings.ACTION_SETTINGS);
                                startActivity(intent);
                            }
                        }
                    }, R.string.string_cancel, null);

                    return;
                }

                // The raw phone text becomes params[0] of the GetPassCode stage; the result comes
                // back in onPostExecute on the UI thread.
                AsyncTaskHelper.executeParallel(new ResetTask(ResetStage.GetPassCode), phoneNumberField.getText().toString());

                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_forgot_password_china_mobile);

        setTitle(R.string.reset_password);
        getPasscodeLayout = findViewById(R.id.llGetPasscode);
        timerButton = (TextView) getPasscodeLayout.findViewById(R.id.btTimer);
        // The button stays disabled until phoneWatcher sees a long enough number, and the passcode
        // field stays disabled until a passcode request succeeds.
        timerButton.setEnabled(false);
        timerButton.setOnClickListener(this);
        passCodeField = (EditText) getPasscodeLayout.findViewById(R.id.etPassCode);
        passCodeField.addTextChangedListener(passCodeWatcher);
        passCodeField.setEnabled(false);
        phoneNumberField = (EditText) getPasscodeLayout.findViewById(R.id.etPhoneNumber);
        phoneNumberField.addTextChangedListener(phoneWatcher);

        changePasswordLayout = findViewById(R.id.llChangePassword);
        passwordField = (EditText) changePasswordLayout.findViewById(R.id.etPassword);
        // The hint is a format string filled with the configured minimum password length.
        passwordField.setHint(String.format(getActivityContext().getString(R.string.string_password_new), AppContext.getPasswordMinLength()));
        confirmPasswordField = (EditText) changePasswordLayout.findViewById(R.id.etConfirmPassword);
        // Both password fields share one watcher, so edits in either field run the character check
        // and the menu toggling.
        confirmPasswordField.addTextChangedListener(passwordWatcher);
        passwordField.addTextChangedListener(passwordWatcher);

        progressDialog = UiHelper.createProgressDialog(this, R.string.please_wait);

        // A phone number passed in the "phoneNumber" extra prefills the field; because
        // phoneWatcher is already attached, setText can enable the timer button at once.
        if (getIntent() != null && getIntent().getStringExtra("phoneNumber") != null) {
            phoneNumberField.setText(getIntent().getStringExtra("phoneNumber"));
            UiHelper.moveCursorToEnd(phoneNumberField);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.single_text_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.menu1);
        // The title tells onOptionsItemSelected which stage to start: next while the passcode
        // field is on screen, complete once the password layout has replaced it.
        menuItem.setVisible(menuVisible);
        if (menuVisible) {
            if (passCodeField.isShown()) {
                menuItem.setTitle(R.string.string_next);
            } else {
                menuItem.setTitle(R.string.string_complete);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuID = item.getItemId();
        // A null title becomes an empty string, which matches neither branch, so the press does
        // nothing.
        String menuTitle = item.getTitle() != null ? item.getTitle().toString() : "";

        if (menuID == R.id.menu1) {
            if (!isNetworkConnected()) {
                return true;
            }

            if (menuTitle.equals(getString(R.string.string_next))) {
                // Verification uses the username stored by the GetPassCode success and the code
                // typed so far.
                AsyncTaskHelper.executeParallel(new ResetTask(ResetStage.VerifyPassCode), username, passCodeField.getText().toString());
            } else if (menuTitle.equals(getString(R.string.string_complete))) {
                // Hide the invalid-character popup before validating.
                applyPopupVisibility(null, false);

                // Checks run in order: minimum length and equality, then the format rule, then the
                // network; the first one that fails stops the change.
                if (!isPasswordConfirmed())
                    return false;

                if (!isPasswordFormatValid())
                    return false;

                if (!NetworkUtils.checkNetworkAvailable(AppContext.getContext(), true)) {
                    return false;
                }

                // ChangePassword receives username, the verified passcode and the new password as
                // params 0 to 2.
                AsyncTaskHelper.executeParallel(new ResetTask(ResetStage.ChangePassword), username, verifiedPassCode, passwordField.getText().toString());
            }
        } else if (menuID == android.R.id.home) {
            finish();
        }

        return true;
    }

    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The button needs more than 5 characters when short numbers are allowed, otherwise
            // more than 9; with short numbers off, 10 digits enable it and 9 keep it disabled.
            int length = AppContext.allowsShortPhoneNumbers() ? 5 : 9;
            boolean menuToBeVisible = s.toString().length() > length;

            // The state and color change only when enablement actually changes.
            if (menuToBeVisible && !timerButton.isEnabled()) {
                timerButton.setEnabled(true);
                timerButton.setTextColor(getResources().getColor(R.color.app_main_color));
            } else if (!menuToBeVisible && timerButton.isEnabled()) {
                timerButton.setEnabled(false);
                timerButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
        }
    };

    private TextWatcher passCodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Four or more characters show the next item; the flag and the menu rebuild change
            // only when visibility changes.
            boolean menuToBeVisible = s.toString().length() >= 4;
            if (menuVisible != menuToBeVisible) {
                menuVisible = menuToBeVisible;
                invalidateOptionsMenu();
            }
        }
    };

    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The toast fires when the field reaches exactly 16 characters, the cap that
            // afterTextChanged enforces.
            if (s.length() == 16) {
                UiHelper.showToast(AppContext.getContext(), R.string.string_notify_password_length, Toast.LENGTH_SHORT);
            }
        }

        // Allowed characters are letters, digits and the listed symbols; the trailing hyphen in
        // the class is literal.
        private final String pattern = "[a-zA-Z0-9_@#$%&+()*?-]+";

        @Override
        public void afterTextChanged(Editable s) {
            String input = s.toString();
            int length = input.length();

            // Any other character removes the last character, on the assumption that it was just
            // typed. Editing s re-enters this watcher with the shorter text, and that nested pass
            // runs the else branch; because the popup is shown only after the delete, the nested
            // dismiss finds it not yet showing.
            if (length > 0 && !Pattern.matches(pattern, input)) {
                //delete the last input
                s.delete(length - 1, length);

                if (passwordField.isFocused()) {
                    applyPopupVisibility(passwordField, true);
                } else if (confirmPasswordField.isFocused()) {
                    applyPopupVisibility(confirmPasswordField, true);
                }
            } else {
                //1. limit password length to 16
                if (length == 17) {//remove extra character
                    // At 17 characters the last one is dropped; the nested call then sees 16 and
                    // takes this branch again without trimming.
                    s.delete(length - 1, length);
                }

                //2. dismiss warning popup
                applyPopupVisibility(null, false);

                //3. make menu item visible if fields are filled value
                boolean allFieldsIfed = areFieldsFilled();
                // Returning after showing the item is enough, since the hide condition below
                // cannot also hold.
                if (allFieldsIfed && !menuVisible) {
                    menuVisible = true;
                    invalidateOptionsMenu();
                    return;
                }
                if (!allFieldsIfed && menuVisible) {
                    menuVisible = false;
                    invalidateOptionsMenu();
                }
            }
        }
    };

    /**
     * The whole password must match one of three alternatives, each capped at 16 characters: a
     * digit and a symbol, a letter and a symbol, or a letter and a digit. "abc123" passes the
     * third, "abc@" passes the second, and "abcdef" and "123456" fail all three.
     */
    private boolean isPasswordFormatValid() {
        String upperCaseRegEx = "^";
        upperCaseRegEx += "(?=.*[0-9])(?=.*[_@#$%&+()*?-]).{0,16}$";//password contains digit and symbol
        upperCaseRegEx += "|";
        upperCaseRegEx += "^(?=.*[a-zA-Z])([0-9])?(?=.*[_@#$%&+()*?-]).{0,16}$";//password contains letter and symbol
        upperCaseRegEx += "|";
        upperCaseRegEx += "^(?=.*[a-zA-Z])(?=.*[0-9]).{0,16}$";//password contains letter and digit

        String password = passwordField.getText().toString();
        if (!Pattern.matches(upperCaseRegEx, password)) {
            UiHelper.showToast(AppContext.getContext(), R.string.string_new_password_should_have_, Toast.LENGTH_SHORT);
            passwordField.requestFocus();
            return false;
        }

        return true;
    }

    private boolean areFieldsFilled() {
        // Text made only of whitespace counts as empty.
        return passwordField.getText().toString().trim().length() != 0 &&
                confirmPasswordField.getText().toString().trim().length() != 0;
    }

    private boolean isPasswordConfirmed() {
        String password = this.passwordField.getText().toString();
        String confirmPassword = this.confirmPasswordField.getText().toString();

        final int passwordMinLength = AppContext.getPasswordMinLength();
        // The length check comes first, so a mismatch is reported only once both fields reach the
        // minimum.
        if (password.length() < passwordMinLength || confirmPassword.length() < passwordMinLength) {
            UiHelper.showToast(AppContext.getContext(), String.format(getActivityContext().getString(R.string.password_should_at_least_characters), passwordMinLength), Toast.LENGTH_SHORT);
            return false;
        }

        if (!password.equals(confirmPassword)) {
            UiHelper.showToast(AppContext.getContext(), R.string.string_new_password_not_match, Toast.LENGTH_SHORT);
            confirmPasswordField.requestFocus();
            return false;
        }
        return true;
    }

    private void createWarningPopup() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.view_simple_warning_popup, null);
        TextView textView = (TextView) layout.findViewById(R.id.text);
        textView.setText(getString(R.string.password_invalid_characters));

        warningPopup = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    private void applyPopupVisibility(View anchor, boolean visible) {
        // The popup is shown 12 pixels up from the anchor's bottom edge, and only when it isn't
        // already showing and the activity isn't finishing.
        if (visible && !warningPopup.isShowing() && !isFinishing()) {
            warningPopup.showAsDropDown(anchor, 0, -12);
        } else if (!visible && warningPopup.isShowing()) {
            warningPopup.dismiss();
        }
    }

    private enum ResetStage {
        GetPassCode,
        VerifyPassCode,
        ChangePassword
    }

    /**
     * One instance serves one stage and reads its params by position for that stage. It returns 0
     * on success, -1 for a missing or unparsable response, and otherwise a code from the server
     * call.
     */
    private class ResetTask extends AsyncTask<String, Void, Integer> {
        private ResetStage stage;

        public ResetTask(ResetStage stage) {
            this.stage = stage;
        }

        @Override
        protected Integer doInBackground(String... params) {
            Integer result;
            if (stage == ResetStage.GetPassCode) {
                OAuthClient oAuthClient = new OAuthClient();
                // checkUser's result is passed through unchanged; onPostExecute treats only 0 as
                // success.
                result = oAuthClient.checkUser(params[0]);
                return result;
            } else if (stage == ResetStage.VerifyPassCode) {
                OAuthClient oAuthClient = new OAuthClient();
                JSONObject authJson = oAuthClient.authenticate(params[0], params[1]);
                // A null response or one without a "c" key maps to -1.
                if (authJson == null || !authJson.has("c")) {
                    return -1;
                }

                try {
                    int code = authJson.getInt("c");
				/* verification failed, return the error code */
                    if (code != 0) {
                        return code;
                    }

				/* verification succeeded, parse the account details */
                    if (authJson.has("extra")) {
                        // "extra" holds a JSON object encoded as a string, so it is parsed a
                        // second time.
                        JSONObject extra = new JSONObject(authJson.getString("extra"));
                        if (extra.has("vmeet_id") && extra.has("sip_svr")) {
                            vmeetId = extra.getString("vmeet_id");
                            sipServer = extra.getString("sip_svr");
                        }
                        // Success requires "extra": if it is absent, or parsing throws, execution
                        // falls through to -1 even when "c" was 0.
                        return 0;
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            } else if (stage == ResetStage.ChangePassword) {
                result = MeetingApi.verifyUser(params[0], params[1], params[2]);
                // verifyUser's 1 becomes 0 so onPostExecute treats it as success; every other
                // value passes through as an error code.
                return result == 1 ? 0 : result;
            }

            return -1;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Integer code) {
            super.onPostExecute(code);

            // If the activity finished while the task ran, all UI work is skipped, including
            // dismissing the progress dialog.
            if (NotificationEngine.isActivityFinished(ScreenForgotPassword_ChinaMobile.this)) {
                return;
            }

            progressDialog.dismiss();
            if (code == 0) {
                switch (stage) {
                    case GetPassCode:
                        // The username is the phone text at the moment of success, and disabling
                        // the phone field keeps it fixed until the countdown ends.
                        username = phoneNumberField.getText().toString();
                        passCodeField.setEnabled(true);
                        passCodeField.requestFocus();
                        timerButton.setClickable(false);
                        phoneNumberField.setEnabled(false);

                        // A 60-second countdown ticks once a second, so about 42000 ms left shows
                        // "42s". On finish it restores the label, allows a new request, clears the
                        // passcode and re-enables the phone field.
                        new CountDownTimer(60000, 1000) {

                            public void onTick(long millisUntilFinished) {
                                timerButton.setText(millisUntilFinished / 1000 + "s");
                            }

                            public void onFinish() {
                                timerButton.setText(getString(R.string.string_receive_sms));
                                timerButton.setClickable(true);
                                passCodeField.setText("");
                                phoneNumberField.setEnabled(true);
                            }
                        }.start();
                        break;
                    case VerifyPassCode:
                        // Removing the watcher stops later passcode edits from toggling
                        // menuVisible, which now belongs to the password step; the countdown keeps
                        // running and clears this field when it ends.
                        passCodeField.removeTextChangedListener(passCodeWatcher);
                        // The code is kept so the ChangePassword stage can send it along with the
                        // new password.
                        verifiedPassCode = passCodeField.getText().toString();
                        getPasscodeLayout.setVisibility(View.GONE);
                        changePasswordLayout.setVisibility(View.VISIBLE);

                        changePasswordLayout.setAlpha(0);
                        changePasswordLayout.setTranslationY(-50);

                        changePasswordLayout
                                .animate()
                                .translationY(changePasswordLayout.getHeight())
                                .alpha(1)
                                .setDuration(700);

                        passwordField.requestFocus();

                        // Hide the item until passwordWatcher sees both password fields filled.
                        menuVisible = false;
                        invalidateOptionsMenu();

                        // Create the popup here, before any password input can call
                        // applyPopupVisibility.
                        createWarningPopup();
                        break;
                    case ChangePassword:
                        openDialog(R.string.notice, R.string.string_change_password_success, R.string.string_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // The caller gets username, the new password, vmeetId and
                                // sipServer; the last two may be null if verification returned no
                                // account details.
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("username", username);
                                returnIntent.putExtra("password", passwordField.getText().toString());
                                returnIntent.putExtra("vmeet_id", vmeetId);
                                returnIntent.putExtra("sip_svr", sipServer);

                                setResult(RESULT_OK, returnIntent);
                                finish();
                            }
                        });
                        break;
                }
            } else {
                // Unmapped codes show the generic text with the code appended, so -1 yields
                // "(-1)"; codes 200 through 5000 each pick their own message.
                String errorMsg = getString(R.string.error_unknown_error) + " (" + code + ")";
                if (code == 200) {
                    errorMsg = getString(R.string.error_invalid_verification);
                } else if (code == 300) {
                    errorMsg = getString(R.string.error_invalid_user_or_sms_code);
                } else if (code == 400) {
                    errorMsg = getString(R.string.error_user_not_found);
                } else if (code == 1000) {
                    errorMsg = getString(R.string.error_auth_not_available);
                } else if (code == 3000) {
                    errorMsg = getString(R.string.error_failed_access_auth);
                } else if (code == 4000) {
                    errorMsg = getString(R.string.error_invalid_response_auth);
                } else if (code == 5000) {
                    errorMsg = getString(R.string.error_sms_delivery_failure);
                }

                showWarningDialog(R.string.string_error, errorMsg, R.string.string_back);
            }
        }
    }
}
