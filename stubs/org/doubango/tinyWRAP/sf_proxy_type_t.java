// Stand-in for the doubango engine's network proxy type (org.doubango.tinyWRAP, not served). The numbers are the
// app's NETWORK_PROXY_TYPE setting: 0 no proxy, 1 HTTP, any other value SOCKS (as HttpUtil reads that setting).
package org.doubango.tinyWRAP;

public enum sf_proxy_type_t {
    proxy_type_none,
    proxy_type_http,
    proxy_type_socks;

    public static sf_proxy_type_t swigToEnum(int value) {
        return value == 0 ? proxy_type_none : value == 1 ? proxy_type_http : proxy_type_socks;
    }
}
