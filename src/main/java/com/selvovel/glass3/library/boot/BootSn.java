/*
 * Declares an empty class with no fields or methods.
 */
package com.selvovel.glass3.library.boot;

public class BootSn {
}
