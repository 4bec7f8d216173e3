/*
 * Package-private enum of six value kinds; ordinals follow declaration order, so reordering the
 * constants changes them.
 */
package com.zentetor.thermalsdk.image.measurements;

enum ValueMember {

    MIN,
    MAX,
    AVG,
    VALUE,
    REF_TEMP,
    UNKNOWN

}
