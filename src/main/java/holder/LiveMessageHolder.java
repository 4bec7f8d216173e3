package holder;

import com.pelnerio.norlevan.im.ChatAdapter;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

import app.chat.BaseMessageHolder;

/**
 * The row of a live-stream message (type 19): its caption and state, as every message row has.
 */
public class LiveMessageHolder extends BaseMessageHolder {
    public LiveMessageHolder(ChatAdapter chatAdapter, NgnHistorySMSEvent historyEvent) {
        super(chatAdapter, historyEvent);
    }
}
