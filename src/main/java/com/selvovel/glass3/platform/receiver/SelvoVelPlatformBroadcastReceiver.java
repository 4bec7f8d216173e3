/*
 * Forwards a ban-connection broadcast to an already bound SelvoVelPlatformService, but only while
 * the static flag set through changeBanConnectionFlag is true.
 */
package com.selvovel.glass3.platform.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.selvovel.glass3.platform.IPlatformServiceAIDL;
import com.selvovel.glass3.platform.service.SelvoVelPlatformService;

import java.util.Locale;

public class SelvoVelPlatformBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION = "android.intent.action.selvovel.platform.BAN.CONNECTION";
    public static final String EXTRA_FROM_PACKAGE_NAME = "from_package_name";
    /**
     * Shared by all instances and false by default, so every broadcast is ignored until
     * changeBanConnectionFlag(true) is called.
     */
    static boolean banConnectionFlag = false;

    public static void changeBanConnectionFlag(boolean isConnected) {
        banConnectionFlag = isConnected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (banConnectionFlag) {
            if (ACTION.toLowerCase(Locale.ENGLISH).equals(intent.getAction().toLowerCase(Locale.ENGLISH))) {
                // peekService only returns the binder of a service that is already bound and never
                // starts it, so it yields null and no call is made when nothing is bound.
                IBinder binder = peekService(context, new Intent(context,SelvoVelPlatformService.class));
                // Only a Stub living in this process can be cast directly; a remote proxy fails
                // this check and is skipped.
                if (binder instanceof IPlatformServiceAIDL.Stub) {
                    IPlatformServiceAIDL iPlatformServiceAIDL = (IPlatformServiceAIDL) binder;
                    try {
                        // Any exception from the service call is swallowed, so the receiver does
                        // not crash.
                        iPlatformServiceAIDL.banConnection();
                    } catch (Exception ex) {

                    }

                }
            }
        }
    }

    @Override
    public IBinder peekService(Context myContext, Intent service) {
        return super.peekService(myContext, service);
    }
}
