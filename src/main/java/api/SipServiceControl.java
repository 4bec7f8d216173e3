package api;

/**
 * How the app drives the SIP service: start, sign in and out, and follow the network and the
 * screen (implemented by NgnSipService).
 */
public interface SipServiceControl {
    boolean start();

    void login(int maxRetries);

    int logout();

    void forceLogout();

    void refreshPassword();

    void registerImmediately();

    void connectIfDisconnected(boolean checkNetwork);

    void checkSipConnectionFromUI(String who);

    void onNetworkStateChanged(boolean available);

    void startPowerSaving(long delayMillis);
}
