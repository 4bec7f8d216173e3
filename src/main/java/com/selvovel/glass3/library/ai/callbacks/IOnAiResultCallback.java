/*
 * Receives a routed frame along with its unsigned channel byte and signed subcommand byte.
 */
package com.selvovel.glass3.library.ai.callbacks;

public interface IOnAiResultCallback {
    void onFrameAvailable(int msgType, int subType, byte[] data);
}
