package com.pelnerio.norlevan.screen;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.ui.ContactIndexAdapter;

import org.norlevan.ngn.model.NgnContact;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.notification.NotificationEngine;

/**
 * The phone's address book as imported and matched by the contact directory, by initial letter,
 * with a search field; a contact opens ScreenDetailContact.
 */
public class ScreenPhoneContacts extends BaseScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screen_phone_contacts);
        setContentView(R.layout.screen_phone_contacts);
        // The adapter sorts and filters the lists it is given, so it gets copies.
        Map<String, List<NgnContact>> sections = new LinkedHashMap<>();
        Map<String, List<NgnContact>> phoneContacts = NotificationEngine.getInstance().getContactDirectory().getPhoneContactMap();
        if (phoneContacts != null) {
            for (Map.Entry<String, List<NgnContact>> entry : phoneContacts.entrySet()) {
                sections.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
        }
        final ContactIndexAdapter adapter = new ContactIndexAdapter(this, sections);
        final ExpandableListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            list.expandGroup(i);
        }
        list.setOnGroupClickListener((parent, v, groupPosition, id) -> true);
        list.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            NgnContact contact = (NgnContact) adapter.getChild(groupPosition, childPosition);
            Bundle args = new Bundle();
            args.putSerializable(NgnContact.class.getSimpleName(), contact);
            showScreen(ScreenDetailContact.class, args);
            return true;
        });
        EditText search = findViewById(R.id.etSearch);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                adapter.getFilter().filter(s);
            }
        });
    }
}
