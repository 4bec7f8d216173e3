package com.zentetor.thermalsdk.utils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Informative annotation that implicates that the code is executed on non-UI thread.
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
@Documented
@Retention(RetentionPolicy.SOURCE)
@Target(value = {ElementType.METHOD})
public @interface BackgroundThread {
}
