/*
 * Callback through which native code pushes a type code and a byte buffer.
 */
package com.selvovel.glass3.library.proxy;

import java.nio.ByteBuffer;

public interface IDataCallback {

    public void updateData(int type, ByteBuffer data);

}
