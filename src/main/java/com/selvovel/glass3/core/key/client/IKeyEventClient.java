/*
 * Client interface that hands out the key session for a given glass device, or throws
 * BaseException when it cannot.
 */
package com.selvovel.glass3.core.key.client;

import com.selvovel.glass3.library.IBaseClient;
import com.selvovel.glass3.library.IGlassDevice;
import com.selvovel.glxss.common.exception.BaseException;

public interface IKeyEventClient extends IBaseClient {

    IGlassKeyEvent getGlassKeyEvent(IGlassDevice glassDevice) throws BaseException;
}
