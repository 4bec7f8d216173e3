package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;

import org.norlevan.ngn.model.NgnContact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks the one participant a meeting chat message goes to privately. Extras: "participants", or
 * "joined_participants" and "waiting_participants" (each an MCUMeetingParticipantList); waiting
 * ones are listed after the joined ones. The result carries "select_contact", the picked contact.
 */
public class ScreenSelectPrivateContact extends BaseScreen {
    public static final String RESULT_CONTACT = "select_contact";

    private final List<NgnContact> contacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_contact_picker);
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        add(extras.getSerializable("participants"));
        add(extras.getSerializable("joined_participants"));
        add(extras.getSerializable("waiting_participants"));

        List<String> names = new ArrayList<>();
        for (NgnContact contact : contacts) {
            names.add(contact.getDisplayName());
        }
        ListView listView = findViewById(R.id.lvContacts);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent result = new Intent();
            result.putExtra(RESULT_CONTACT, contacts.get(position));
            setResult(Activity.RESULT_OK, result);
            finish();
        });
        findViewById(R.id.btDone).setVisibility(android.view.View.GONE);
        findViewById(R.id.btCancel).setOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
    }

    private void add(Serializable list) {
        if (!(list instanceof MCUMeetingParticipantList)) {
            return;
        }
        for (MCUMeetingParticipant participant : ((MCUMeetingParticipantList) list).getData()) {
            if (participant.getContact() != null) {
                contacts.add(participant.getContact());
            }
        }
    }
}
