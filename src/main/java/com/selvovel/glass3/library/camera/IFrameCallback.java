/*
 * Callback receiving a frame as a ByteBuffer, registered through setFrameCallback.
 */
package com.selvovel.glass3.library.camera;

import java.nio.ByteBuffer;

/**
 * setFrameCallback中使用
 */
public interface IFrameCallback {
	void onFrame(ByteBuffer frame);
}
