/*
 * Contract exposing an EmojiView, its EmojiCategory list, and a destroy call.
 */
package app.emoji2;

public interface EmojiProvider {
    EmojiView getEmojiView();
    EmojiCategory[] getCategories();
    void destroy();
}
