// Stand-in for Filament's com.google.android.filament.SwapChain (no registry serves filament-android, a native rendering engine): the surface drawn into.
package com.google.android.filament;

public class SwapChain {
}
