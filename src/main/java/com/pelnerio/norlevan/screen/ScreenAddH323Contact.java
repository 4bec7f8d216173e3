package com.pelnerio.norlevan.screen;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnerio.facepro.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.model.NgnContact;

import app.notification.NotificationEngine;
import app.util.UiHelper;
import service.ContactDirectory;

/**
 * Adds an H.323/SIP device to the contacts, or edits the one passed under NgnContact's class name:
 * its name, IP address, alias and SIP URI, kept as the contact's H.323 information.
 */
public class ScreenAddH323Contact extends BaseScreen {
    private NgnContact editedContact;
    private EditText nameInput;
    private EditText ipInput;
    private EditText aliasInput;
    private EditText sipUriInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screen_h323_contact);
        setContentView(R.layout.screen_add_h323_contact);
        nameInput = findViewById(R.id.etDisplayName);
        ipInput = findViewById(R.id.etIpAddress);
        aliasInput = findViewById(R.id.etAlias);
        sipUriInput = findViewById(R.id.etSipUri);
        if (getIntent().getExtras() != null) {
            editedContact = (NgnContact) getIntent().getExtras().getSerializable(NgnContact.class.getSimpleName());
        }
        if (editedContact != null) {
            nameInput.setText(editedContact.getDisplayName());
            ipInput.setText(editedContact.getH323IpAddress());
            aliasInput.setText(editedContact.getH323Alias());
            sipUriInput.setText(editedContact.getH323SipUri());
        }
        findViewById(R.id.btSave).setOnClickListener(v -> save());
    }

    private void save() {
        String name = nameInput.getText().toString().trim();
        String ip = ipInput.getText().toString().trim();
        String alias = aliasInput.getText().toString().trim();
        String sipUri = sipUriInput.getText().toString().trim();
        if (TextUtils.isEmpty(name) || (TextUtils.isEmpty(ip) && TextUtils.isEmpty(alias) && TextUtils.isEmpty(sipUri))) {
            UiHelper.showToast(this, R.string.string_add_contact_nok, Toast.LENGTH_SHORT);
            return;
        }
        JSONObject info = new JSONObject();
        try {
            info.put(NgnContact.H323_DISPLAY_NAME, name);
            info.put(NgnContact.H323_IP_ADDRESS, ip);
            info.put(NgnContact.H323_ALIAS, alias);
            info.put(NgnContact.H323_SIP_URI, sipUri);
        } catch (JSONException e) {
            return;
        }
        ContactDirectory contacts = NotificationEngine.getInstance().getContactDirectory();
        if (editedContact != null) {
            contacts.deleteH323Contact(editedContact.getKey());
        }
        if (contacts.addH323Contact(new NgnContact(info.toString()))) {
            finish();
        } else {
            UiHelper.showToast(this, R.string.string_add_contact_nok, Toast.LENGTH_SHORT);
        }
    }
}
