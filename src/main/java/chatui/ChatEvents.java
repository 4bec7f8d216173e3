package chatui;

/**
 * Chat screen events. ScreenChat registers as the listener; the chat classes name no callback on it.
 */
public interface ChatEvents {

    interface ChatEventListener {
    }
}
