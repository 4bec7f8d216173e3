// Stand-in for Filament's com.google.android.filament.gltfio.FilamentAsset (no registry serves filament-android, a native rendering engine): a loaded model
// and its material instances; no model is loaded here, so it has none.
package com.google.android.filament.gltfio;

import com.google.android.filament.MaterialInstance;

public class FilamentAsset {

    public MaterialInstance[] getMaterialInstances() {
        return new MaterialInstance[0];
    }
}
