/*
 * Handles two contact actions, each sent through a ContactTask: renaming a contact from a small
 * dialog and adding a contact by user id. Successful results update the engine's contact registry
 * or its meeting manager. After an add, a contact command stanza may be sent over chat, and the
 * Observable's observers are notified.
 */
package app.databinding.shared;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import app.ar.ChatUtils;
import app.ar.ContactCommandStanza;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import app.settings.ContactTask;
import app.util.NetworkUtils;
import app.util.UiHelper;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.ChatSession;
import com.pelnerio.norlevan.im.ChatStartingTask;

import java.util.Observable;

import org.norlevan.ngn.model.NgnContact;

public class ContactManager extends Observable {
    private Context context;
    private NotificationEngine engine;
    public ContactManager(Context context, NotificationEngine engine) {
        this.context = context;
        this.engine = engine;
    }

    /**
     * Dialog prefilled with the contact's display name; Update sends the trimmed non-empty name
     * and Cancel closes it.
     */
    public class AliasDialog extends Dialog {
        private EditText input;
        private NgnContact contact;

        public AliasDialog(Context context, NgnContact contact) {
            super(context);
            this.contact = contact;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_change_alias_contact);
            input = (EditText) findViewById(R.id.edt);
            input.setText(contact.getDisplayName());

            findViewById(R.id.btUpdate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String inputValue = input.getText().toString().trim();
                    // Blank input keeps the dialog open and sends nothing.
                    if (TextUtils.isEmpty(inputValue)) {
                        return;
                    } else {
                        // Without a network connection the dialog closes and the alias stays
                        // unchanged.
                        if (!NetworkUtils.checkNetworkAvailable(AppContext.getAppContext(), true)) {
                            dismiss();
                            return;
                        }
                        setAlias(contact, inputValue);
                        dismiss();
                    }
                }
            });
            findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Sends the change only when the alias differs from the current display name. On success the
     * meeting manager learns the new name only if the registry reports the alias as updated;
     * errors are ignored.
     */
    private void setAlias(NgnContact contact, String alias) {
        if (alias.equals(contact.getDisplayName())) {
            return;
        }
        ContactTask task = new ContactTask(context, 10);
        ContactTask.Listener listener = new ContactTask.Listener() {
            @Override
            public void onError() {
            }

            @Override
            public void onSuccess(Object data) {
                if (NotificationEngine.getInstance().getContactRegistry().updateAlias(contact.getKey(), alias)) {
                    NotificationEngine.getInstance().getMeetingManager().addContact(contact.getSipId(), alias);
                }
            }
        };
        Bundle bundle = new Bundle();
        bundle.putString("contact_id", contact.getKey());
        bundle.putString("alias", alias);
        task.setArgs(bundle);
        task.setListener(listener);
        task.execute(new String[0]);
    }

    private boolean hasContact(String userId) {
        return engine.getContactRegistry().contains(userId);
    }

    /**
     * Treats userId and its 0-prefixed form as the same contact: "912345" is also checked as
     * "0912345", and "0912345" is checked unchanged. Adding one's own identity or a known contact
     * shows a toast and sends nothing. The request itself carries the id as given.
     */
    public void addContact(NgnContact contact) {
        final String userId = contact.getUserId();
        String phoneNumber = userId;
        if (!userId.startsWith("0")) {
            phoneNumber = "0" + userId;
        }
        if (!hasContact(userId) && !hasContact(phoneNumber)) {
            if (engine.getUserIdentity().equals(phoneNumber)) {
                // A duration of 0 is Toast.LENGTH_SHORT.
                Toast.makeText(context, context.getString(R.string.string_contact_is_yourself), 0).show();
                return;
            }
            ContactTask task = new ContactTask(context, 1);
            final ContactTask.Listener listener = new ContactTask.Listener() {
                @Override
                public void onError() {
                    Toast.makeText(AppContext.getAppContext(), context.getString(R.string.string_add_contact_nok), 0).show();
                }

                @Override
                public void onSuccess(Object data) {
                    if(data != null) {
                        NgnContact ngnContact = (NgnContact) data;
                        engine.getMeetingManager().addContact(ngnContact.getSipId(), ngnContact.getDisplayName());
                    }

                    if(AppContext.isChatEnabled()) {
                        String targetId = ChatUtils.withDefaultSuffix(userId);
                        // context must be an Activity here, because it is cast for the chat task.
                        ChatStartingTask chatTask = new ChatStartingTask((Activity) context, targetId);
                        ChatStartingTask.ChatStartingListener listener = new ChatStartingTask.ChatStartingListener() {
                            @Override
                            public void onChatStarted(String bareJid, int chatType) {
                                // The command stanza is sent only when the chat type is 1.
                                if (chatType == 1) {
                                    ChatSession chatSession = new ChatSession(bareJid);
                                    chatSession.sendStanza(new ContactCommandStanza(bareJid));
                                }
                            }
                        };
                        chatTask.setListener(listener);
                        chatTask.startTask();
                    }
                    UiHelper.showToast(context.getString(R.string.string_added_contact_to_friendlist, contact.getDisplayName()), Toast.LENGTH_SHORT);
                    // setChanged must come first, otherwise notifyObservers informs nobody.
                    setChanged();
                    notifyObservers();
                }
            };
            task.setListener(listener);
            Bundle bundle = new Bundle();
            bundle.putString("contact_id", userId);
            bundle.putString("contact_group", null);
            task.setArgs(bundle);
            task.execute(new String[0]);
        } else {
            Toast.makeText(context, context.getString(R.string.string_contact_added_already), 0).show();
        }
    }

    /**
     * Shows the dialog at once, stretches its window to full width with content height, then
     * returns it.
     */
    public Dialog createAliasDialog(NgnContact contact) {
        Dialog dialog = new AliasDialog(context, contact);
        dialog.setTitle(context.getString(R.string.change_alias_contact));
        dialog.show();
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }
}
