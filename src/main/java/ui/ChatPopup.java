package ui;

import android.view.View;
import android.widget.PopupWindow;

/**
 * A popup anchored in the chat screen, showing the given view.
 */
public class ChatPopup extends PopupWindow {
    public ChatPopup(View contentView, int width, int height) {
        super(contentView, width, height, true);
    }
}
