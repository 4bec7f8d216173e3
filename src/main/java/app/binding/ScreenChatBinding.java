/*
 * Gives typed access to the views of the screen_chat layout, whose root is a CoordinatorLayout.
 * Callers either inflate the layout here or pass an already inflated root to bind. bind looks up
 * each required child by id in a fixed order and stops at the first one that is absent, throwing a
 * NullPointerException that names it. The included settings sheet is wrapped in its own
 * MeetingSettingsBinding rather than kept as a raw view. Once built, the object holds only final
 * references and keeps no other state.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

public final class ScreenChatBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot, which narrows the return type to
     * CoordinatorLayout.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final LinearLayout bottomBar;

    @NonNull
    public final ImageView btnEmotion;

    @NonNull
    public final ImageButton chatActionSendOrPtt;

    @NonNull
    public final MultiAutoCompleteTextView chatMessageInputEdt;

    @NonNull
    public final ImageView ivIcon;

    @NonNull
    public final ImageView ivRoomPermission;

    @NonNull
    public final ListView list;

    @NonNull
    public final RelativeLayout mainLinearLayoutPrincipal1;

    @NonNull
    public final LinearLayout rootScreenChat;

    @NonNull
    public final TextView screenChatConnectionStatus;

    @NonNull
    public final LinearLayout screenChatFooterForEmoticons;

    @NonNull
    public final LinearLayout screenChatLayoutPttinvite;

    @NonNull
    public final TextView screenChatTvPttInvite;

    @NonNull
    public final TextView screenchatTvComposing;

    @NonNull
    public final TextView screenchatTvNewMessage;

    /**
     * Holds the binding of the included sheet, not the sheet's view; its views are reached through
     * this object.
     */
    @NonNull
    public final MeetingSettingsBinding sheetChatSettings;

    @NonNull
    public final FrameLayout topPanel;

    @NonNull
    public final TextView tvPrivate;

    @NonNull
    public final TextView tvReceiver;

    @NonNull
    public final TextView tvTo;

    @NonNull
    public final ConstraintLayout vgPrivateChat;

    @NonNull
    public final FrameLayout viewHold2Talk;

    private ScreenChatBinding(@NonNull CoordinatorLayout rootView, @NonNull LinearLayout bottomBar,
            @NonNull ImageView btnEmotion, @NonNull ImageButton chatActionSendOrPtt,
            @NonNull MultiAutoCompleteTextView chatMessageInputEdt, @NonNull ImageView ivIcon,
            @NonNull ImageView ivRoomPermission, @NonNull ListView list,
            @NonNull RelativeLayout mainLinearLayoutPrincipal1, @NonNull LinearLayout rootScreenChat,
            @NonNull TextView screenChatConnectionStatus,
            @NonNull LinearLayout screenChatFooterForEmoticons,
            @NonNull LinearLayout screenChatLayoutPttinvite, @NonNull TextView screenChatTvPttInvite,
            @NonNull TextView screenchatTvComposing, @NonNull TextView screenchatTvNewMessage,
            @NonNull MeetingSettingsBinding sheetChatSettings, @NonNull FrameLayout topPanel,
            @NonNull TextView tvPrivate, @NonNull TextView tvReceiver, @NonNull TextView tvTo,
            @NonNull ConstraintLayout vgPrivateChat, @NonNull FrameLayout viewHold2Talk) {
        this.rootView = rootView;
        this.bottomBar = bottomBar;
        this.btnEmotion = btnEmotion;
        this.chatActionSendOrPtt = chatActionSendOrPtt;
        this.chatMessageInputEdt = chatMessageInputEdt;
        this.ivIcon = ivIcon;
        this.ivRoomPermission = ivRoomPermission;
        this.list = list;
        this.mainLinearLayoutPrincipal1 = mainLinearLayoutPrincipal1;
        this.rootScreenChat = rootScreenChat;
        this.screenChatConnectionStatus = screenChatConnectionStatus;
        this.screenChatFooterForEmoticons = screenChatFooterForEmoticons;
        this.screenChatLayoutPttinvite = screenChatLayoutPttinvite;
        this.screenChatTvPttInvite = screenChatTvPttInvite;
        this.screenchatTvComposing = screenchatTvComposing;
        this.screenchatTvNewMessage = screenchatTvNewMessage;
        this.sheetChatSettings = sheetChatSettings;
        this.topPanel = topPanel;
        this.tvPrivate = tvPrivate;
        this.tvReceiver = tvReceiver;
        this.tvTo = tvTo;
        this.vgPrivateChat = vgPrivateChat;
        this.viewHold2Talk = viewHold2Talk;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ScreenChatBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent and no attach, the root gets no layout params from a parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ScreenChatBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the inflater can build matching layout params. Attaching is
        // done by hand below so that the inflated root, not the parent, is what gets bound;
        // inflating with attach set to true would return the parent.
        View root = inflater.inflate(R.layout.screen_chat, parent, false);
        if (attachToParent) {
            // When attachToParent is true, parent must be non-null.
            parent.addView(root);
        }
        // A layout missing any required child fails here rather than when a field is first used.
        return bind(root);
    }

    @NonNull
    public static ScreenChatBinding bind(@NonNull View rootView) {
        // Holds the id currently being searched, so after a break the error names the exact view
        // that was not found.
        int id;
        // A labeled block: break skips the return and lands on the throw; only passing every check
        // reaches the constructor call.
        missingId: {
            id = R.id.bottom_bar;
            // The generic result is cast to the declared type on assignment, so a view of another
            // type under this id throws ClassCastException rather than the missing-view error.
            LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
            if (bottomBar == null) {
                break missingId;
            }

            id = R.id.btnEmotion;
            ImageView btnEmotion = ViewBindings.findChildViewById(rootView, id);
            if (btnEmotion == null) {
                break missingId;
            }

            id = R.id.chat_action_send_or_ptt;
            ImageButton chatActionSendOrPtt = ViewBindings.findChildViewById(rootView, id);
            if (chatActionSendOrPtt == null) {
                break missingId;
            }

            id = R.id.chat_message_input_edt;
            MultiAutoCompleteTextView chatMessageInputEdt = ViewBindings.findChildViewById(rootView, id);
            if (chatMessageInputEdt == null) {
                break missingId;
            }

            id = R.id.ivIcon;
            ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivIcon == null) {
                break missingId;
            }

            id = R.id.ivRoomPermission;
            ImageView ivRoomPermission = ViewBindings.findChildViewById(rootView, id);
            if (ivRoomPermission == null) {
                break missingId;
            }

            // Uses the platform id android.R.id.list, not one from the app's R, so the layout must
            // declare the list with that platform id.
            id = android.R.id.list;
            ListView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.main_linearLayout_principal1;
            RelativeLayout mainLinearLayoutPrincipal1 = ViewBindings.findChildViewById(rootView, id);
            if (mainLinearLayoutPrincipal1 == null) {
                break missingId;
            }

            id = R.id.rootScreenChat;
            LinearLayout rootScreenChat = ViewBindings.findChildViewById(rootView, id);
            if (rootScreenChat == null) {
                break missingId;
            }

            id = R.id.screen_chat_connection_status;
            TextView screenChatConnectionStatus = ViewBindings.findChildViewById(rootView, id);
            if (screenChatConnectionStatus == null) {
                break missingId;
            }

            id = R.id.screen_chat_footer_for_emoticons;
            LinearLayout screenChatFooterForEmoticons = ViewBindings.findChildViewById(rootView, id);
            if (screenChatFooterForEmoticons == null) {
                break missingId;
            }

            id = R.id.screen_chat_layout_pttinvite;
            LinearLayout screenChatLayoutPttinvite = ViewBindings.findChildViewById(rootView, id);
            if (screenChatLayoutPttinvite == null) {
                break missingId;
            }

            id = R.id.screen_chat_tv_ptt_invite;
            TextView screenChatTvPttInvite = ViewBindings.findChildViewById(rootView, id);
            if (screenChatTvPttInvite == null) {
                break missingId;
            }

            id = R.id.screenchat_tvComposing;
            TextView screenchatTvComposing = ViewBindings.findChildViewById(rootView, id);
            if (screenchatTvComposing == null) {
                break missingId;
            }

            id = R.id.screenchat_tvNewMessage;
            TextView screenchatTvNewMessage = ViewBindings.findChildViewById(rootView, id);
            if (screenchatTvNewMessage == null) {
                break missingId;
            }

            id = R.id.sheetChatSettings;
            // Looked up as a plain View because only its presence is checked here; it is wrapped
            // on the next step.
            View sheetChatSettings = ViewBindings.findChildViewById(rootView, id);
            if (sheetChatSettings == null) {
                break missingId;
            }
            // Only the resulting binding is stored; the raw included view is not kept on this
            // object.
            MeetingSettingsBinding binding_sheetChatSettings = MeetingSettingsBinding.bind(sheetChatSettings);

            id = R.id.top_panel;
            FrameLayout topPanel = ViewBindings.findChildViewById(rootView, id);
            if (topPanel == null) {
                break missingId;
            }

            id = R.id.tvPrivate;
            TextView tvPrivate = ViewBindings.findChildViewById(rootView, id);
            if (tvPrivate == null) {
                break missingId;
            }

            id = R.id.tvReceiver;
            TextView tvReceiver = ViewBindings.findChildViewById(rootView, id);
            if (tvReceiver == null) {
                break missingId;
            }

            id = R.id.tvTo;
            TextView tvTo = ViewBindings.findChildViewById(rootView, id);
            if (tvTo == null) {
                break missingId;
            }

            id = R.id.vgPrivateChat;
            ConstraintLayout vgPrivateChat = ViewBindings.findChildViewById(rootView, id);
            if (vgPrivateChat == null) {
                break missingId;
            }

            id = R.id.viewHold2Talk;
            FrameLayout viewHold2Talk = ViewBindings.findChildViewById(rootView, id);
            if (viewHold2Talk == null) {
                break missingId;
            }

            // The root is cast to CoordinatorLayout only after every child is found; a root of
            // another type fails here with ClassCastException.
            return new ScreenChatBinding((CoordinatorLayout) rootView, bottomBar, btnEmotion,
                    chatActionSendOrPtt, chatMessageInputEdt, ivIcon, ivRoomPermission, list,
                    mainLinearLayoutPrincipal1, rootScreenChat, screenChatConnectionStatus,
                    screenChatFooterForEmoticons, screenChatLayoutPttinvite, screenChatTvPttInvite,
                    screenchatTvComposing, screenchatTvNewMessage, binding_sheetChatSettings,
                    topPanel, tvPrivate, tvReceiver, tvTo, vgPrivateChat, viewHold2Talk);
        }
        // getResourceName gives the full package:type/entry name, so a missing tvTo yields a
        // message ending in ":id/tvTo".
        String missingId = rootView.getResources().getResourceName(id);
        // Only the first missing id is reported; the children after it in the order are never
        // checked.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
