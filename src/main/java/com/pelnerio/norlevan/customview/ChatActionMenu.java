package com.pelnerio.norlevan.customview;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.ScreenVoiceChat;

import java.util.ArrayList;
import java.util.List;

import chat.menu.MenuItemAdapter;
import chat.menu.MenuPagerAdapter;
import chataction.ChatActions;
import chatui.ChatActionListener;

/**
 * The chat screen's attachment panel: the actions it was built with, as pages of icons in the
 * screen's bottom container (each tap goes to the activity's ChatActionListener with the action's
 * id), an emoji grid for the input, and the voice recorder.
 */
public class ChatActionMenu {

    /** Label and icon of each action id the chat screen handles. */
    private static int[] labelAndIcon(int actionId) {
        switch (actionId) {
            case 12: return new int[]{R.string.label_image_from_gallery, R.drawable.ic_file_image};
            case 13: return new int[]{R.string.label_video_from_camera, R.drawable.video_record};
            case 14: return new int[]{R.string.label_image_from_camera, R.drawable.ic_cam};
            case 15: return new int[]{R.string.recording, R.drawable.call_microphone_light};
            case 16: return new int[]{R.string.string_location, R.drawable.ic_pin_location};
            case 17: return new int[]{R.string.string_file, R.drawable.ic_chat_attach};
            case 18: return new int[]{R.string.string_file, R.drawable.ic_file_unknown};
            case 19: return new int[]{R.string.string_contact, R.drawable.thumb_vcard};
            case 20: return new int[]{R.string.add_contact, R.drawable.call_user_contact};
            case 21: return new int[]{R.string.string_call, R.drawable.videocall_chat};
            case 22: return new int[]{R.string.group_chat, R.drawable.icon_group_new2};
            default: return new int[]{R.string.meeting_schedule, R.drawable.ic_clock};
        }
    }

    private static final String[] EMOJI = {
            "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0A", "\uD83D\uDE0D", "\uD83D\uDE0E", "\uD83D\uDE22",
            "\uD83D\uDE21", "\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4F", "\uD83D\uDE4F", "\u2764\uFE0F"};

    public static class Builder {
        private final Activity activity;
        private final LinearLayout root;
        private final EditText input;
        private final List ids = new ArrayList();

        public Builder(Activity activity, LinearLayout root, EditText input) {
            this.activity = activity;
            this.root = root;
            this.input = input;
        }

        public Builder addItem(int actionId) {
            ids.add(actionId);
            return this;
        }

        public ChatActionMenu build() {
            return new ChatActionMenu(activity, root, input, ids);
        }
    }

    private final Activity activity;
    private final LinearLayout root;
    private final ViewPager pager;
    private final GridView emojiGrid;

    private ChatActionMenu(final Activity activity, LinearLayout root, EditText input, final List ids) {
        this.activity = activity;
        this.root = root;
        final List items = new ArrayList();
        for (Object id : ids) {
            int[] res = labelAndIcon((Integer) id);
            items.add(new MenuPagerAdapter.MenuItem(activity.getString(res[0]), res[1]));
        }
        pager = new ViewPager(activity);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        pager.setAdapter(new MenuPagerAdapter(activity, items, width, new MenuItemAdapter.ChatEventListener() {
            @Override
            public void onItemSelected(MenuPagerAdapter.MenuItem item) {
                ChatActions.Action action = new ChatActions.Action();
                action.actionId = (Integer) ids.get(items.indexOf(item));
                ((ChatActionListener) activity).onActionClick(action);
            }
        }));
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (220 * activity.getResources().getDisplayMetrics().density)));
        emojiGrid = new GridView(activity);
        emojiGrid.setNumColumns(6);
        emojiGrid.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, EMOJI));
        emojiGrid.setVisibility(View.GONE);
        root.addView(emojiGrid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.setVisibility(View.GONE);
    }

    /** Emoji instead of the actions, inserted where the input's cursor is. */
    public void showEmojiPanel(final EditText input) {
        emojiGrid.setOnItemClickListener((parent, view, position, id) ->
                input.getText().insert(Math.max(input.getSelectionStart(), 0), EMOJI[position]));
        pager.setVisibility(View.GONE);
        emojiGrid.setVisibility(View.VISIBLE);
        root.setVisibility(View.VISIBLE);
    }

    /** Back to the actions, emoji closed. */
    public void hidePanels() {
        emojiGrid.setVisibility(View.GONE);
        pager.setVisibility(View.VISIBLE);
    }

    /** The voice recorder screen; the recording comes back to the chat screen as request 1116. */
    public void showVoiceRecorder() {
        dismiss();
        Intent intent = new Intent(activity, ScreenVoiceChat.class);
        intent.putExtra("KEY_REQUEST_CODE", 1116);
        activity.startActivityForResult(intent, 1116);
    }

    public void hide() {
        hidePanels();
        root.setVisibility(View.GONE);
    }

    public void dismiss() {
        hide();
    }

    public void close() {
        hide();
    }
}
