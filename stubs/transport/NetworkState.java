// Part of the stand-in for Fast-Android-Networking (no registry serves that library).
package transport;

public final class NetworkState {
    private NetworkState() {
    }

    /**
     * Part of the library's start-up. This stand-in keeps no network state of its own: each call
     * learns from OkHttp whether the network is there, and fails with an ANError when it is not.
     */
    public static void initialize() {
    }
}
