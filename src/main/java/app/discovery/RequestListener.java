/*
 * Single-method callback handed an OnvifResponse through requestPerformed.
 */
package app.discovery;

public abstract interface RequestListener {
    public abstract void requestPerformed(com.ixvatro.onvif.onvifcamera.OnvifResponse response);
}
