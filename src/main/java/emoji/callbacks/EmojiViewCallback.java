package emoji.callbacks;

/** What an emoji view's item binder reports to (EmojiItemBinder takes it; no member is called on it yet). */
public interface EmojiViewCallback {
}
