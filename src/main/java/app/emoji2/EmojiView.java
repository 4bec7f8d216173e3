package app.emoji2;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view an EmojiProvider shows its emoji categories in.
 */
public class EmojiView extends FrameLayout {
    public EmojiView(Context context) {
        super(context);
    }
}
