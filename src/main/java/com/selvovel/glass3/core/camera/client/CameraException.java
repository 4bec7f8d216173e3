package com.selvovel.glass3.core.camera.client;

/**
 * An error of the glasses camera, with its code (e.g. 3: the camera service is disconnected).
 */
public class CameraException extends Exception {
    private final int code;

    public CameraException(int code) {
        this(code, "camera error " + code);
    }

    public CameraException(int code, String message) {
        super(message);
        this.code = code;
    }

    public CameraException(int code, Throwable cause) {
        super("camera error " + code, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "CameraException{code=" + code + ", " + getMessage() + "}";
    }
}
