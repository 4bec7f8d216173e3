/*
 * Abstract base for binding an Emoji into an AXEmojiImageView shown in a RecyclerView. Subclasses
 * supply reset, isActive and bindEmoji. The constructor ignores its arguments, and by default
 * interceptTouch returns false so no touch is intercepted.
 */
package app.emoji;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.aghajari.emojiview.emoji.Emoji;
import com.aghajari.emojiview.view.AXEmojiImageView;

import emoji.callbacks.EmojiViewCallback;

public abstract class EmojiItemBinder {
    public EmojiItemBinder(View rootView, EmojiViewCallback callback) {}

    public abstract void reset();

    public abstract boolean isActive();

    public boolean interceptTouch(MotionEvent motionEvent, RecyclerView recyclerView) {
        return false;
    }

    public abstract void bindEmoji(AXEmojiImageView emojiImageView, Emoji emoji, boolean flag);
}
