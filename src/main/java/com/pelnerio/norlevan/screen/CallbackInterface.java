package com.pelnerio.norlevan.screen;

/**
 * Work to run once the screen has fetched the current location (ScreenGroupCall.getCurrentLocation),
 * whether or not one was found.
 */
interface CallbackInterface {
    void run();
}
