package com.pelnerio.norlevan.screen;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnerio.facepro.R;

import org.norlevan.ngn.model.NgnContact;

import java.util.ArrayList;
import java.util.List;

import app.binding.ContactManagerBinding;
import app.notification.NotificationEngine;
import app.settings.ContactGroupManager;
import app.settings.ContactTask;
import app.util.AsyncTaskHelper;
import app.util.UiHelper;

/**
 * The personal contacts, searchable: a contact opens ScreenDetailContact, the button adds one
 * (ScreenAddContact), and a long press manages the contact's groups through ContactGroupManager:
 * move it to another group or a new one (3050), rename its group (3055), delete its group with the
 * group's members (3060, 3065), or remove it from the list (3060).
 */
public class ScreenPersonalContactManager extends BaseScreen {
    private ContactManagerBinding binding;
    private final List<NgnContact> shown = new ArrayList<>();
    private String filter = "";

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_contact_item_phone, parent, false);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final NgnContact contact = shown.get(position);
            ((TextView) holder.itemView.findViewById(R.id.contact_item_name)).setText(contact.getDisplayName());
            UiHelper.setAvatarImage(ScreenPersonalContactManager.this, contact, (ImageView) holder.itemView.findViewById(R.id.contact_item_avatar));
            holder.itemView.findViewById(R.id.contact_item_checked).setVisibility(View.INVISIBLE);
            holder.itemView.setOnClickListener(v -> {
                Bundle args = new Bundle();
                args.putSerializable(NgnContact.class.getSimpleName(), contact);
                showScreen(ScreenDetailContact.class, args);
            });
            holder.itemView.setOnLongClickListener(v -> {
                manage(contact);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screen_personal_contacts);
        binding = ContactManagerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.rvContactList.setLayoutManager(new LinearLayoutManager(this));
        binding.rvContactList.setAdapter(adapter);
        binding.floatingButton.setOnClickListener(v -> showScreen(ScreenAddContact.class));
        binding.searchBar.clearAllButton.setOnClickListener(v -> binding.searchBar.searchEdit.setText(""));
        binding.searchBar.searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter = s.toString().trim().toLowerCase();
                refresh();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        shown.clear();
        List<NgnContact> contacts = NotificationEngine.getInstance().getContactDirectory().getPersonalContacts().getList();
        synchronized (contacts) {
            for (NgnContact contact : contacts) {
                String name = contact.getDisplayName() != null ? contact.getDisplayName() : "";
                if (filter.isEmpty() || name.toLowerCase().contains(filter) || contact.getUserId().contains(filter)) {
                    shown.add(contact);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void manage(final NgnContact contact) {
        final String group = contact.getGroupName();
        CharSequence[] actions = {getString(R.string.screen_move_to_group), getString(R.string.screen_rename_group),
                getString(R.string.screen_delete_group), getString(R.string.delete_contact)};
        new AlertDialog.Builder(this).setTitle(contact.getDisplayName()).setItems(actions, (dialog, which) -> {
            Bundle args = new Bundle();
            if (which == 0) {
                askGroupName(R.string.screen_move_to_group, "", name -> {
                    args.putStringArray("contact_ids", new String[]{contact.getKey()});
                    args.putString("new_group", name);
                    runTask(ContactTask.MODE_MOVE_GROUP_LIST, args);
                });
            } else if (which == 1) {
                askGroupName(R.string.screen_rename_group, group, name -> {
                    args.putString("old_group", group);
                    args.putString("new_group", name);
                    runTask(ContactTask.MODE_RENAME_GROUP, args);
                });
            } else if (which == 2) {
                List<String> members = new ArrayList<>();
                List<NgnContact> contacts = NotificationEngine.getInstance().getContactDirectory().getPersonalContacts().getList();
                synchronized (contacts) {
                    for (NgnContact c : contacts) {
                        if (group != null && group.equals(c.getGroupName())) members.add(c.getKey());
                    }
                }
                args.putStringArray("contact_ids", members.toArray(new String[0]));
                args.putStringArray("deleted_groups", new String[]{group});
                runTask(ContactTask.MODE_EDIT_GROUP_LIST, args);
            } else {
                confirmDelete(contact);
            }
        }).show();
    }

    private interface NameListener {
        void onName(String name);
    }

    private void askGroupName(int title, String current, NameListener listener) {
        View view = getLayoutInflater().inflate(R.layout.dialog_input, null);
        final EditText input = view.findViewById(R.id.value);
        input.setHint(R.string.screen_group_name);
        input.setText(current);
        new AlertDialog.Builder(this).setTitle(title).setView(view)
                .setPositiveButton(R.string.string_ok, (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    if (!name.isEmpty()) listener.onName(name);
                })
                .setNegativeButton(R.string.string_cancel, null).show();
    }

    private void runTask(int mode, Bundle args) {
        ContactTask task = new ContactTask(this, mode);
        task.setArgs(args);
        task.setListener(new ContactTask.Listener() {
            @Override
            public void onSuccess(Object data) {
                refresh();
            }

            @Override
            public void onError() {
                UiHelper.showToast(ScreenPersonalContactManager.this, R.string.update_info_failed, Toast.LENGTH_SHORT);
                refresh();
            }
        });
        task.start();
    }

    private void confirmDelete(final NgnContact contact) {
        openDialog(R.string.notice, getString(R.string.screen_delete_contact, contact.getDisplayName()), R.string.string_ok,
                (dialog, which) -> AsyncTaskHelper.executeParallel(new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        return ContactGroupManager.getInstance().updateContactGroups(new String[]{contact.getKey()}, null);
                    }

                    @Override
                    protected void onPostExecute(Boolean removed) {
                        if (!removed) {
                            UiHelper.showToast(ScreenPersonalContactManager.this, R.string.update_info_failed, Toast.LENGTH_SHORT);
                        }
                        refresh();
                    }
                }), R.string.string_cancel, null);
    }
}
