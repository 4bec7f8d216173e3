/*
 * Empty abstract base type with no members of its own.
 */
package com.selvovel.glass3.core.lcd;

public abstract class LcdBase {
}
