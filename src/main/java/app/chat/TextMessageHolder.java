/*
 * Binds the text part of a chat row and keeps a translation panel in step with it. bindContent
 * records the bound message and fills contentView by message type. For the two plain text types it
 * also shows a stored translation through translate. update, as an Observer, re-runs translate
 * when the notified event equals the bound one, and passes every event to the callback. The panel
 * is looked up in rootView's parent rather than in rootView itself.
 */
package app.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.ChatAdapter;
import com.pelnerio.norlevan.service.ChatSettings;

import java.util.Observable;

import app.ar.ChatUtils;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import app.settings.UserAccount;
import app.util.DateFormatter;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistorySMSEvent;

public class TextMessageHolder extends EventDirection {
    public TextView contentView;
    /**
     * Optional; when null, update skips the scroll request.
     */
    private Callback callback;
    /**
     * Set at the start of bindContent and compared in update, so a reused holder follows only its
     * newest message.
     */
    private NgnHistorySMSEvent boundMessage;

    public TextMessageHolder(ChatAdapter chatAdapter) {
        super(chatAdapter);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof NgnHistorySMSEvent) {
            NgnHistorySMSEvent smsEvent = (NgnHistorySMSEvent) data;

            // Only the event bound to this row refreshes its translation.
            if (smsEvent.equals(boundMessage)) {
                translate(smsEvent);
            }
            // The callback hears every NgnHistorySMSEvent, whether or not it matched this row.
            if (callback != null) {
                callback.onScrollRequested(smsEvent);
            }
        }
    }

    @Override
    public View bindView(View view, int position) {
        super.bindView(view, position);

        {
            this.contentView = (TextView) view.findViewById(R.id.chat_item_tvContent);
        }
        return view;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Call after bindView, since each handled type writes to contentView.
     */
    public void bindContent(NgnHistorySMSEvent message, Context context, int messageType, boolean isMe) {
        boundMessage = message;
        boolean isTranslated = false;
        // Types 0 and 1 take the same path. Types 7, 8 and 9 set fixed content and never
        // translate. Any other type leaves contentView unchanged and only reaches the hide step
        // after the switch.
        switch (messageType) {
            // text content with clickable links
            case 0: {
                String textContent = message.getContent();
                org.norlevan.ngn.utils.AppLog.debug("#111 " + textContent);
                SpannableStringBuilder strBuilder = message.getDisplayContent();

                // The span range is the raw content's length; making each span clickable edits the
                // builder in place before it is set on the view.
                URLSpan[] urls = strBuilder.getSpans(0, textContent.length(), URLSpan.class);
                for (URLSpan span : urls) {
                    makeLinkClickable(context, strBuilder, span);
                }

                org.norlevan.ngn.utils.AppLog.debug("#5 strBuilder = " + strBuilder);
                contentView.setText(strBuilder);
                contentView.setMovementMethod(LinkMovementMethod.getInstance());
                // The result decides whether the translation panel is hidden after the switch.
                isTranslated = translate(message);
            }
            break;
            case 1: {
                String textContent = message.getContent();
                org.norlevan.ngn.utils.AppLog.debug("#111 " + textContent);
                SpannableStringBuilder strBuilder = message.getDisplayContent();

                URLSpan[] urls = strBuilder.getSpans(0, textContent.length(), URLSpan.class);
                for (URLSpan span : urls) {
                    makeLinkClickable(context, strBuilder, span);
                }

                org.norlevan.ngn.utils.AppLog.debug("#5 strBuilder = " + strBuilder);
                contentView.setText(strBuilder);
                contentView.setMovementMethod(LinkMovementMethod.getInstance());
                isTranslated = translate(message);
            }
            break;
            // message text shown in bold
            case 7:
                // ChatUtils.getMessageText derives the shown text from the raw content, which is
                // then drawn bold.
                String content = ChatUtils.getMessageText(message.getContent());
                contentView.setText(content);
                contentView.setTypeface(null, Typeface.BOLD);
                break;

            // group chat name change
            case 9:
                String nameChange;
                // When the sender is the remote party itself, the group_chat_name_change_to string
                // is used. Otherwise the sender is named: the contact's display name, or the raw
                // sender value when no contact is found.
                if (message.getSender().equals(message.getRemoteParty())) {
                    // Name and title are HTML-escaped because the result goes through
                    // Html.fromHtml; a title such as a<b>c then shows literally instead of turning
                    // bold.
                    nameChange =
                        context.getString(R.string.group_chat_name_change_to) + "\"" + TextUtils.htmlEncode(message.getContent()) + "\"";
                } else {
                    NgnContact contact =
                        NotificationEngine.getInstance().getContactService().findContact(message.getSender());
                    String name = contact != null ? contact.getDisplayName() : message.getSender();
                    nameChange =
                        context.getString(R.string.group_chat_name_change_by, TextUtils.htmlEncode(name)) + " \"" + TextUtils.htmlEncode(message.getContent()) + "\"";
                }

                contentView.setText(Html.fromHtml(nameChange));
                break;
            // timestamp
            case 8:
                contentView.setText(DateFormatter.formatSmartDateMillis(message.getStartTime()));
                break;
        }

        // Hides a panel left visible by an earlier binding of this row whenever no translation was
        // shown, types 7, 8 and 9 included. Without a rootView or a parent, the panel is left as
        // it was.
        if (!isTranslated && rootView != null && rootView.getParent() != null) {
            View vgContentTranslated = ((View) rootView.getParent())
                .findViewById(R.id.vgContentTranslated);
            if (vgContentTranslated != null) {
                vgContentTranslated.setVisibility(View.GONE);
            }
        }
    }

    private boolean translate(NgnHistorySMSEvent smsEvent) {
        // Returns true only when text was written into the panel. Every early return leaves the
        // panel untouched: bindContent then hides it, while update does not.
        if (!UserAccount.getInstance().isTransAvailable()) {
            return false;
        }

        // The code comes from a string resource, so it follows the resource configuration in use;
        // codes outside the five listed leave the text empty.
        String strCodeLanguage = AppContext.getContext().getString(R.string.naver_language_code);
        String contentTranslate = "";
        switch (strCodeLanguage) {
            case "ko":
                contentTranslate = smsEvent.getContentKo();
                break;
            case "zh-CN":
                contentTranslate = smsEvent.getContentCn();
                break;
            case "zh-TW":
                contentTranslate = smsEvent.getContentTw();
                break;
            case "en":
                contentTranslate = smsEvent.getContentEn();
                break;
            case "vi":
                contentTranslate = smsEvent.getContentVi();
                break;
        }
        // With no stored translation for that code, getAnyTranslationText is tried only when auto
        // translation is off for the remote party; with it on, an empty field means no panel.
        if (TextUtils.isEmpty(contentTranslate) && !ChatSettings.getInstance()
            .isAutoTranslation(smsEvent.getRemoteParty()))
            contentTranslate = smsEvent.getAnyTranslationText(strCodeLanguage);

        org.norlevan.ngn.utils.AppLog.debug("setUpTranslateLanguage" + contentTranslate + " code = " + strCodeLanguage);
        // An empty text and the literal N2MT05 both count as no translation.
        if (TextUtils.isEmpty(contentTranslate) || contentTranslate.equals("N2MT05")) {
            return false;
        }
        if (rootView == null) {
            return false;
        }
        // Both the panel and its text view are searched from rootView's parent.
        View v = (View) rootView.getParent();

        if (v == null) {
            return false;
        }
        View vgContentTranslated = v.findViewById(R.id.vgContentTranslated);
        if (vgContentTranslated == null) {
            return false;
        }
        vgContentTranslated.setVisibility(View.VISIBLE);
        TextView contentTranslateView = v.findViewById(R.id.tvChatContentTranslate);
        contentTranslateView.setText(contentTranslate);
        return true;
    }
}
