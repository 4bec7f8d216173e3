// Stand-in for Xiaomi MiPush's com.xiaomi.mipush.sdk.MiPushMessage (no registry serves that SDK): a pushed
// message; with no push server here none arrives.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {

    private final String content;
    private final int notifyId;

    MiPushMessage(String content, int notifyId) {
        this.content = content;
        this.notifyId = notifyId;
    }

    public String getContent() {
        return content;
    }

    public int getNotifyId() {
        return notifyId;
    }

    @Override
    public String toString() {
        return "notifyId={" + notifyId + "}, content={" + content + "}";
    }
}
