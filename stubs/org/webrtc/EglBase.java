// Stand-in for org.webrtc.EglBase of the app's WebRTC build (a native media engine that no registry serves): the
// shared EGL context that renderers and texture helpers are made on. No GL runs on this host, so the context is
// only a handle that the parts pass between them; after release() there is none.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        context = null;
    }
}
