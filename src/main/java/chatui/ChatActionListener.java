package chatui;

import chataction.ChatActions;

/**
 * Receives the item that the user picks in the chat's attachment menu.
 */
public interface ChatActionListener {

    void onActionClick(ChatActions.Action action);
}
