// Stand-in for the UVCCamera library's com.serenegiant.usb.widget.CameraViewInterface (no registry serves
// that USB camera library): a view that shows a USB camera's preview.
package com.serenegiant.usb.widget;

import android.view.Surface;

public interface CameraViewInterface {

    interface Callback {
        void onSurfaceCreated(CameraViewInterface view, Surface surface);

        void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height);

        void onSurfaceDestroy(CameraViewInterface view, Surface surface);
    }

    void setAspectRatio(float aspectRatio);

    void setCallback(Callback callback);

    void onPause();
}
