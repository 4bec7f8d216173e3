/*
 * Declares an abstract type with no fields or methods of its own.
 */
package com.pelnerio.norlevan.screen.fragment;

public abstract class BaseFragment {
}
