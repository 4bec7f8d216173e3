// Stand-in for the doubango engine's registration event types (org.doubango.tinyWRAP, not served): the answer to
// a REGISTER, and the keep-alive tick the stack raises at the interval the app configures.
package org.doubango.tinyWRAP;

public enum tsip_register_event_type_t {
    tsip_ao_register,
    tsip_option_keep_alives
}
