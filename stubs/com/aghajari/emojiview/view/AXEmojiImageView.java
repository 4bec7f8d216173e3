// Stand-in for AXEmojiView's com.aghajari.emojiview.view.AXEmojiImageView (no registry serves that library):
// the code only names the type in its emoji callbacks.
package com.aghajari.emojiview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AXEmojiImageView extends ImageView {

    public AXEmojiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
