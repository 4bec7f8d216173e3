/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.zentetor.thermalsdk.androidsdk.image;

public abstract class AbstractImageBase {}
