/*
 * Creates and deletes OpenGL ES 1.0 texture objects through static GLES10 calls, which must run on
 * a thread with a current GL context.
 */
package app.gl;

import android.opengl.GLES10;

public abstract class TextureUtils {
    private static final float[] matrix;
    
    static {
        matrix = new float[32];
    }
    
    public static void deleteTexture(final int textureId) {
        GLES10.glDeleteTextures(1, new int[] { textureId }, 0);
    }
    
    public static int createTexture(final int target, final int filter) {
        // Uses one filter for both minification and magnification, with a fixed texture unit and a
        // fixed wrap mode.
        return generateTexture(target, 33984, filter, filter, 33071);
    }
    
    /**
     * Leaves the new texture bound to target on the chosen unit. Both wrap parameters get wrapMode
     * before the two filters are set.
     */
    public static int generateTexture(final int target, final int textureUnit, final int minFilter, final int magFilter, final int wrapMode) {
        final int[] textures = { 0 };
        GLES10.glActiveTexture(textureUnit);
        GLES10.glGenTextures(1, textures, 0);
        GLES10.glBindTexture(target, textures[0]);
        GLES10.glTexParameterx(target, 10242, wrapMode);
        GLES10.glTexParameterx(target, 10243, wrapMode);
        GLES10.glTexParameterx(target, 10241, minFilter);
        GLES10.glTexParameterx(target, 10240, magFilter);
        return textures[0];
    }
}
