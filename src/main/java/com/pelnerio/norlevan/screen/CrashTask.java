package com.pelnerio.norlevan.screen;

class CrashTask implements Runnable{
    final RemoteCommandHandler owner;
    final String url;


    CrashTask(RemoteCommandHandler owner, String url) {
        this.owner=owner;
        this.url = url;
    }

    @Override
    public void run() {
        // Deliberately crashes, carrying the log file URL in the message.
        throw new RuntimeException("crash meeting - log file url = " + url);
    }
}
