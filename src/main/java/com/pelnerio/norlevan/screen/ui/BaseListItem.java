/*
 * Declares an empty abstract type with no fields or methods.
 */
package com.pelnerio.norlevan.screen.ui;

public abstract class BaseListItem {
}
