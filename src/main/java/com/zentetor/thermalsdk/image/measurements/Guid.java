package com.zentetor.thermalsdk.image.measurements;

/**
 * Opaque handle to a native shape, created only from native code and passed back to it.
 */
class Guid {

    private final int shapeId;


    // this is to be used only from JNI code
    @SuppressWarnings("unused")
    private Guid(int id) {
        super();
        shapeId = id;
    }

}
