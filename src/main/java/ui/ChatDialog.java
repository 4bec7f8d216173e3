package ui;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog shown over the chat screen.
 */
public class ChatDialog extends Dialog {
    public ChatDialog(Context context) {
        super(context);
    }
}
