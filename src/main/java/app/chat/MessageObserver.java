/*
 * Keeps the message it was built with but ignores every Observable notification, since update does
 * nothing; the adapter goes to the EventDirection base.
 */
package app.chat;

import java.util.Observable;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

import com.pelnerio.norlevan.im.ChatAdapter;

public class MessageObserver extends EventDirection {
    NgnHistorySMSEvent message;

    public MessageObserver(ChatAdapter chatAdapter, NgnHistorySMSEvent historyEvent) {
        super(chatAdapter);

        this.message = historyEvent;
    }

    @Override
    public void update(Observable observable, Object data) {}
}
