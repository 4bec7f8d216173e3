/*
 * Declares an empty abstract base class with no members or behaviour.
 */
package com.selvovel.glass3.platform.utils;

public abstract class UtilsBase {
}
