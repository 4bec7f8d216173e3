/*
 * Callback for status reports: class, event, selector, attribute and a payload buffer.
 */
package com.selvovel.glass3.library.camera;

import java.nio.ByteBuffer;

/**
 * IUVCCameraService#setStatusCallback
 */
public interface IStatusCallback {
	void onStatus(int statusClass, int event, int selector, int statusAttribute, ByteBuffer data);
}
