package com.selvovel.glass3.library.utils;

import java.nio.ByteBuffer;

/**
 * Pixel conversions for the glasses' frames, on tightly packed RGBA buffers.
 */
public final class YuvUtils {
    private YuvUtils() {
    }

    /**
     * Scales an RGBA image of srcWidth x srcHeight into dst as dstWidth x dstHeight RGBA (nearest
     * pixel; filterMode is accepted for the callers' sake).
     */
    public static void nativeARGBScale2(ByteBuffer src, int srcWidth, int srcHeight, ByteBuffer dst,
                                        int dstWidth, int dstHeight, int filterMode) {
        for (int y = 0; y < dstHeight; y++) {
            int sy = y * srcHeight / dstHeight;
            for (int x = 0; x < dstWidth; x++) {
                int sx = x * srcWidth / dstWidth;
                dst.putInt((y * dstWidth + x) * 4, src.getInt((sy * srcWidth + sx) * 4));
            }
        }
        dst.position(0).limit(dstWidth * dstHeight * 4);
    }

    /**
     * Converts an RGBA image (bytes R, G, B, A) to YUV 4:2:0 (BT.601) in the given YuvFormat:
     * I420, NV12, NV21 or YV12.
     */
    public static byte[] nativeABGRToYUV420(ByteBuffer rgba, int width, int height, @YuvFormat int format) {
        int frame = width * height;
        int quarter = frame / 4;
        byte[] out = new byte[frame * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = (y * width + x) * 4;
                int r = rgba.get(p) & 0xff;
                int g = rgba.get(p + 1) & 0xff;
                int b = rgba.get(p + 2) & 0xff;
                out[y * width + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int u = clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    int v = clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    int c = (y / 2) * (width / 2) + x / 2;
                    switch (format) {
                        case YuvFormat.NV12:
                            out[frame + 2 * c] = (byte) u;
                            out[frame + 2 * c + 1] = (byte) v;
                            break;
                        case YuvFormat.NV21:
                            out[frame + 2 * c] = (byte) v;
                            out[frame + 2 * c + 1] = (byte) u;
                            break;
                        case YuvFormat.YV12:
                            out[frame + c] = (byte) v;
                            out[frame + quarter + c] = (byte) u;
                            break;
                        default:
                            out[frame + c] = (byte) u;
                            out[frame + quarter + c] = (byte) v;
                    }
                }
            }
        }
        return out;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }
}
