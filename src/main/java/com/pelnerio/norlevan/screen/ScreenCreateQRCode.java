/*
 * Collects an id and password, builds a login URI from them and the session's login server, and
 * runs a QrCodeTask on it. A non-empty result is returned to the caller as the "info" extra with
 * RESULT_OK, and the screen closes. A shared text watcher enables the create button only while
 * both fields hold non-blank text.
 */
package com.pelnerio.norlevan.screen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import app.util.QrCodeUtils;
import com.pelnerio.facepro.R;
import app.engine.SessionManager;

public class ScreenCreateQRCode extends BaseScreen {
    private EditText idInput;
    private EditText passwordInput;
    private Button createButton;

    /**
     * Mirrors the button's enabled state so setEnabled is only called on a change. It starts true,
     * so the button is not disabled until the first edit, even if both fields start empty.
     */
    boolean createEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screen_input_qr_code);
        setContentView(R.layout.screen_input_qrcode_info);

        idInput = (EditText) findViewById(R.id.edtId);
        passwordInput = (EditText) findViewById(R.id.edtPassword);
        createButton = (Button) findViewById(R.id.btnCreateQRCode);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = QrCodeUtils.buildLoginUri(idInput.getEditableText().toString(),
                        passwordInput.getEditableText().toString(),
                        SessionManager.getLoginServer());

                QrCodeUtils.QrCodeTask task = new QrCodeUtils.QrCodeTask();
                task.callback = new QrCodeUtils.QrResultCallback() {
                    @Override
                    public void onResult(String interestId) {
                        // An empty or null result sets no result and leaves the screen open, so
                        // the user can try again.
                        if(!TextUtils.isEmpty(interestId)) {
                            Intent result = new Intent();
                            result.putExtra("info", interestId);
                            setResult(RESULT_OK, result);
                            finish();
                        }
                    }
                };

                task.execute(new Uri[]{uri});
            }
        });

        idInput.addTextChangedListener(textWatcher);
        passwordInput.addTextChangedListener(textWatcher);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home: {
                // Up navigation closes the screen without setting a result.
                finish();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bring up the keyboard for the id field if it is not already active
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The call toggles the keyboard, so calling it while the keyboard is already shown would
        // hide it again.
        if (!mgr.isActive(idInput)) {
            mgr.toggleSoftInputFromWindow(idInput.getApplicationWindowToken(),
                    InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Both fields are re-read on every edit, whichever one changed. Text is trimmed, so an
            // id of "  " counts as empty and disables the button.
            boolean enabled = idInput.getText().toString().trim().length() > 0
                    && passwordInput.getText().toString().trim().length() > 0;
            if(enabled && !createEnabled) {
                createEnabled = true;
                createButton.setEnabled(true);
            }
            else if(!enabled && createEnabled){
                createEnabled = false;
                createButton.setEnabled(false);
            }
        }
    };
}
