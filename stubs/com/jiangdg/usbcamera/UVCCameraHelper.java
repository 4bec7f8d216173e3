// Stand-in for the AndroidUSBCamera library's com.jiangdg.usbcamera.UVCCameraHelper (no registry serves it;
// it drives USB video cameras through a native UVC driver). This stand-in has no driver, so it reports no
// camera attached: the count is 0, opening fails, and there are no frames, controls or ranges. The code
// calls it by short member names (a, b, ... B0), which it keeps.
package com.jiangdg.usbcamera;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.view.View;

import java.util.Collections;
import java.util.List;

import com.serenegiant.usb.common.AbstractUVCCameraHandler;

public class UVCCameraHelper {

    /** Told of USB cameras: attached (a), detached (b), connected (c), disconnected (d), permission refused. */
    public interface f {
        void a(UsbDevice device);

        void b(UsbDevice device);

        void c(UsbDevice device, boolean connected);

        void d(UsbDevice device);

        void onCancel(UsbDevice device);
    }

    /** Gives the views that show the camera's preview. */
    public interface g_2 {
        View a();

        View b();
    }

    private int previewWidth = 640;
    private int previewHeight = 480;

    /** The device's product name, for logs. */
    public static String I(UsbDevice device) {
        return device == null ? null : device.getProductName();
    }

    /** Sets up with the activity, the preview views and the device listener; with no camera ever attached, none is called. */
    public void T(Activity activity, g_2 viewProvider, f deviceListener) {
    }

    /** Starts watching for USB cameras. */
    public void k0() {
    }

    /** Stops watching for USB cameras. */
    public void l0() {
    }

    /** Releases everything. */
    public void B0() {
    }

    /** The preview format to ask cameras for. */
    public void r0(int format) {
    }

    /** The name of the camera to prefer. */
    public void y(String deviceName) {
    }

    /** The number of USB cameras attached: none. */
    public int R() {
        return 0;
    }

    /** The USB cameras attached: none. */
    public List<UsbDevice> S() {
        return Collections.emptyList();
    }

    /** Whether the device is a USB camera this helper can drive: none is. */
    public boolean V(UsbDevice device) {
        return false;
    }

    /** Whether a camera is open. */
    public boolean W() {
        return false;
    }

    /** Whether a camera is open. */
    public boolean r() {
        return false;
    }

    /** The default camera's id. */
    public int F() {
        return 0;
    }

    /** Opens the camera of that id: there is none, so false. */
    public boolean m0(int cameraId) {
        return false;
    }

    /** Whether the open camera is previewing. */
    public boolean d0() {
        return false;
    }

    /** Whether the open camera is waiting for its first frame. */
    public boolean X() {
        return false;
    }

    /** Starts the open camera's preview. */
    public void x0() {
    }

    /** Whether the device of that product name and vendor id is a camera this helper knows: none is. */
    public boolean c0(String productName, int vendorId) {
        return false;
    }

    /** Takes a still picture into that file: with no camera it fails at once. */
    public void o(String path, AbstractUVCCameraHandler.OnCaptureListener listener) {
        if (listener != null) {
            listener.onCaptureFailed(-1, "no USB camera is open");
        }
    }

    /** Closes the open camera. */
    public void y0() {
    }

    /** Stops the preview and the recording. */
    public void h0() {
    }

    public void s0(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    /** Changes the open camera's resolution to the level's (C0) or to the size {width, height}: no camera is open. */
    public void C0(int mode, int level, boolean keep) {
    }

    public void updateResolution(int mode, int[] size, boolean keep) {
    }

    public void D0(int width, int height, boolean keep) {
        s0(width, height);
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    /** The preview height. */
    public int C() {
        return previewHeight;
    }

    /** The preview width. */
    public int D() {
        return previewWidth;
    }

    /** The preview height. */
    public int L() {
        return previewHeight;
    }

    /** The preview width. */
    public int M() {
        return previewWidth;
    }

    /** The listeners of frames (t0), camera events (u0) and the camera's state (v0): no camera opens, so none is called. */
    public void t0(AbstractUVCCameraHandler.OnPreViewResultListener listener) {
    }

    public void u0(AbstractUVCCameraHandler.OnUVCCameraEventListener listener) {
    }

    public void v0(AbstractUVCCameraHandler.CameraCallback callback) {
    }

    /** Turns the flash on or off: no camera, so -1. */
    public int A(boolean internal) {
        return -1;
    }

    /** Zooms: no camera, so -1. */
    public int F0(int zoom, int direction) {
        return -1;
    }

    /** Sets the zoom level. */
    public void E0(int level) {
    }

    /** Turns auto focus on or off. */
    public void x(boolean enabled) {
    }

    /** Pan and tilt: start (o0), stop (q0), go to a position (n0). */
    public void o0(String action, boolean sync, boolean start) {
    }

    public void q0(boolean stop) {
    }

    public void n0(String action, boolean sync) {
    }

    /** Zoom range {min, max, step}: none. */
    public int[] Q() {
        return null;
    }

    /** Exposure range {min, max, step}: none. */
    public int[] J() {
        return null;
    }

    /** Pan and tilt range: none. */
    public int[] N() {
        return null;
    }

    /** Reads the pan and tilt position. */
    public void P() {
    }

    public int H() {
        return 0;
    }

    public int G() {
        return 0;
    }

    /** Whether exposure can be automatic. */
    public boolean U() {
        return false;
    }

    /** Whether exposure is locked. */
    public boolean E() {
        return false;
    }

    /** The focus mode, -1 without focus control. */
    public int K() {
        return -1;
    }

    /** Whether the camera can focus. */
    public boolean b0() {
        return false;
    }

    public int setExposure(int exposure, int type) {
        return -1;
    }

    public boolean isFocusAreaSupported() {
        return false;
    }

    /** Focuses on a point of a frame of the given size; -1: without a camera nothing is focused. */
    public int focus(android.graphics.PointF point, int width, int height, boolean drag) {
        return -1;
    }

    /** Suspends or resumes the preview while the camera is handed over; there is none. */
    public void setSuspended(boolean suspended) {
    }
}
