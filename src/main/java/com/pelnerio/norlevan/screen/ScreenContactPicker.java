package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnerio.facepro.R;

import org.norlevan.ngn.model.NgnContact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.engine.SessionManager;
import app.util.UiHelper;

/**
 * Picks contacts from the personal contact list. The result carries "selected_contacts", the
 * user ids of the picked contacts. Extras: "multiple" (several may be picked), "limitation" (at
 * most this many; 0 or less means no limit) and "init_contacts" (contacts shown as already picked).
 */
public class ScreenContactPicker extends BaseScreen {
    public static final String EXTRA_MULTIPLE = "multiple";
    public static final String EXTRA_LIMITATION = "limitation";
    public static final String EXTRA_INIT_CONTACTS = "init_contacts";
    public static final String RESULT_SELECTED = "selected_contacts";

    private final List<NgnContact> contacts = new ArrayList<>();
    private ListView listView;
    private int limitation;

    public static Intent createIntent(Context context, boolean multiple) {
        Intent intent = new Intent(context, ScreenContactPicker.class);
        intent.putExtra(EXTRA_MULTIPLE, multiple);
        return intent;
    }

    public static Intent createIntentWithLimit(Context context, boolean multiple, int limitation) {
        Intent intent = createIntent(context, multiple);
        intent.putExtra(EXTRA_LIMITATION, limitation);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_contact_picker);
        boolean multiple = getIntent().getBooleanExtra(EXTRA_MULTIPLE, false);
        limitation = getIntent().getIntExtra(EXTRA_LIMITATION, 0);

        List all = SessionManager.getInstance().getContactService().getPersonalContacts().getList();
        List<String> names = new ArrayList<>();
        for (Object o : all) {
            if (o instanceof NgnContact) {
                NgnContact contact = (NgnContact) o;
                contacts.add(contact);
                names.add(contact.getDisplayName());
            }
        }
        listView = findViewById(R.id.lvContacts);
        listView.setChoiceMode(multiple ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this,
                multiple ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_single_choice,
                names));
        preselect(getIntent().getSerializableExtra(EXTRA_INIT_CONTACTS));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (limitation > 0 && selectedIds().size() > limitation) {
                listView.setItemChecked(position, false);
                UiHelper.showToast(this, getString(R.string.mcu_meeting_limit_participant, String.valueOf(limitation)), Toast.LENGTH_SHORT);
            }
        });
        findViewById(R.id.btDone).setOnClickListener(v -> finishWithSelection());
        findViewById(R.id.btCancel).setOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
    }

    private void preselect(Serializable initial) {
        if (!(initial instanceof List)) {
            return;
        }
        for (Object o : (List) initial) {
            if (!(o instanceof NgnContact)) {
                continue;
            }
            String userId = ((NgnContact) o).getUserId();
            for (int i = 0; i < contacts.size(); i++) {
                if (userId != null && userId.equals(contacts.get(i).getUserId())) {
                    listView.setItemChecked(i, true);
                }
            }
        }
    }

    private ArrayList<String> selectedIds() {
        ArrayList<String> ids = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < contacts.size(); i++) {
            if (checked != null && checked.get(i)) {
                ids.add(contacts.get(i).getUserId());
            }
        }
        return ids;
    }

    private void finishWithSelection() {
        ArrayList<String> ids = selectedIds();
        if (ids.isEmpty()) {
            UiHelper.showToast(this, getString(R.string.no_contact_selected), Toast.LENGTH_SHORT);
            return;
        }
        Intent result = new Intent();
        result.putStringArrayListExtra(RESULT_SELECTED, ids);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
