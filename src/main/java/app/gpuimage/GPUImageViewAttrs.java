/*
 * Holds the attribute id array for the GPUImageView styleable and the index of each of its two
 * entries.
 */
package app.gpuimage;

/**
 * The attributes for styleable GPUImageView
 * <p/>
 */
public abstract class GPUImageViewAttrs {
    public static final int[] GPUImageView = {2130969164, 2130969165};

    public static final int GPUImageView_gpuimage_show_loading = 0;

    public static final int GPUImageView_gpuimage_surface_type = 1;
}
