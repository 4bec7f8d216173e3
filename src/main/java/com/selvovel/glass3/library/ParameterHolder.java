/*
 * Mutable carrier that pairs a client type with a Bundle and IBinder, both left null until callers
 * assign them.
 */
package com.selvovel.glass3.library;

import android.os.Bundle;
import android.os.IBinder;

public class ParameterHolder {
    public ParameterHolder(@IBaseClient.ClientType int type) {
        this.parameterHolderType = type;
    }

    public Bundle bundle; //服务携带的信息都存在这个里面
    public IBinder iBinder;
    public int parameterHolderType;
}
