package com.zentetor.thermalsdk.live.importing;

import com.zentetor.thermalsdk.live.Camera;
import com.zentetor.thermalsdk.live.CommunicationInterface;

/**
 * A factory for creating Importers.
 */
public final class ImporterFactory {


    /**
     * Functional interface for creating an Importer.
     */
    public interface ImporterCreator {
        Importer create();
    }

    /**
     * Handle from the native getter, set once in the constructor and never released here.
     */
    private final long mNativeInstance;

    private static native long getNativeInstance();

    private static native Importer createNative(long nativeInstance, Camera camera);

    private static native void registerNative(long nativeInstance, CommunicationInterface communicationInterface, ImporterCreator creator);

    private static ImporterFactory mInstance;

    /**
     * Get object instance.
     *
     * @return The instance
     */
    public synchronized static ImporterFactory getInstance() {
        if (mInstance == null) {
            mInstance = new ImporterFactory();
        }
        return mInstance;
    }

    /**
     * Create an importer for the given camera.
     * @param camera to create importer for.
     * @return created importer.
     */
    public Importer create(final Camera camera) {
        // The creator is chosen in native code from the camera; create() does no Java-side checks.
        return createNative(mNativeInstance, camera);
    }

    /**
     * Register a creator function to the factory.
     * @param communicationInterface which interface will be handled by the creator.
     * @param creatorfunction the function which constructs importers.
     */
    public void register(CommunicationInterface communicationInterface, ImporterCreator creatorfunction) {
        // Registers the creator for one interface; create() later uses it for cameras on that
        // interface.
        registerNative(mNativeInstance, communicationInterface, creatorfunction);
    }

    // Application may not create factory
    private ImporterFactory() {
        mNativeInstance = getNativeInstance();
    }
}
