package com.selvovel.glass3.core.lcd.client;

import com.selvovel.glass3.library.IBaseClient;
import com.selvovel.glass3.library.IGlassDevice;
import com.selvovel.glxss.common.exception.BaseException;

/**
 * The LCD display module interface.
 */
public interface ILCDClient extends IBaseClient {

    /**
     * Get a lcd display client interface to control the display feature.
     *
     * @param device The glass3 device we need control.
     * @return {@link GlassDisplay}.
     */
    IGlassDisplay getGlassDisplay(IGlassDevice device) throws BaseException;
}
