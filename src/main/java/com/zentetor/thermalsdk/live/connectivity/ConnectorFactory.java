package com.zentetor.thermalsdk.live.connectivity;

import com.zentetor.thermalsdk.live.CommunicationInterface;

/**
 * <p>
 * This class is responsible for holding the {@link Connector}
 * that will facilitate the connection between the host
 * and the camera.
 * </p>
 *
 * @see CommunicationInterface
 * @see Connector
 */
public final class ConnectorFactory {
    /**
     * A registered creator is handed to native code, which calls it to build a Connector for one
     * interface.
     */
    @SuppressWarnings("WeakerAccess")
    public interface ConnectorCreator {
        Connector create();
    }

    /**
     * Handle to the native factory, fetched once in the constructor and shared by every create and
     * register call.
     */
    private final long mNativeInstance;
    /**
     * Only read and written inside the synchronized getInstance(), so at most one factory is
     * created.
     */
    private static ConnectorFactory mInstance;

    private static native Connector createNative(long nativeInstance, CommunicationInterface commInterfaceId);

    private static native void registerNative(long nativeInstance, CommunicationInterface commInterfaceId, ConnectorCreator connectorCreator);

    private static native long getNativeInstance();

    private ConnectorFactory() {
        mNativeInstance = getNativeInstance();
    }

    /**
     * Get the ConnectorFactory instance
     *
     * @return ConnectorFactory instance
     */
    public synchronized static ConnectorFactory getInstance() {
        // Lazy creation under the class lock; two threads calling at once still get the same
        // instance.
        if (mInstance == null) {
            mInstance = new ConnectorFactory();
        }

        return mInstance;
    }

    /**
     * Create a new {@link Connector} object with the selected
     * {@link CommunicationInterface}
     *
     * @param commInterfaceId the id of the interface
     * @return the Connector created for the interface
     */
    public Connector create(CommunicationInterface commInterfaceId) {
        // The native side decides which Connector to return for the given interface, including
        // ones added through register().
        return createNative(mNativeInstance, commInterfaceId);
    }

    /**
     * Registers the creator used to create connectors for the given communication interface
     *
     * @param commInterfaceId the communication interface ID
     * @param createMethod    the method used to create the communication interface
     * @see Connector
     * @see CommunicationInterface
     */
    public void register(CommunicationInterface commInterfaceId, ConnectorCreator createMethod) {
        registerNative(mNativeInstance, commInterfaceId, createMethod);
    }
}
