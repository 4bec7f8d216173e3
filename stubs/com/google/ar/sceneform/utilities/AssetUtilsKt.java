// Stand-in for a helper of Sceneform's utilities package (com.google.ar.sceneform.utilities; no registry serves Sceneform):
// reads an asset whole into a direct buffer.
package com.google.ar.sceneform.utilities;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class AssetUtilsKt {

    private AssetUtilsKt() {
    }

    public static ByteBuffer readUncompressedAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) {
                bytes.write(chunk, 0, n);
            }
            ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.size()).order(ByteOrder.nativeOrder());
            buffer.put(bytes.toByteArray()).rewind();
            return buffer;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read asset " + name, e);
        }
    }
}
