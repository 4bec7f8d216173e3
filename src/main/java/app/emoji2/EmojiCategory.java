package app.emoji2;

import com.aghajari.emojiview.emoji.Emoji;

/**
 * One tab of emojis: the drawable icon for the tab and every emoji listed under it.
 */
public interface EmojiCategory {

    /***
     * @return @DrawableRes icon
     */
    int getIcon();

    /**
     * @return All emojis of this category
     */
    Emoji[] getEmojis();
}
