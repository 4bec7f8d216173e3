/*
 * Callback handed to VideoStab that receives frame bytes with width and height.
 */
package com.selvovel.glass3.library.camera;

/**
 * setStabilizeFrameCallback中使用
 */
public interface IStabilizeFrameCallback {
	void onFrameCallback(byte[] frame, int frame_width, int frame_height);
}
