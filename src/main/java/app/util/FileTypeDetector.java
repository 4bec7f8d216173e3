package app.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tells a file's type from its first bytes, for files whose name has no extension. The answer is the
 * usual extension of that type ("jpg", "png", "pdf", ...), or null when the bytes match none.
 */
public final class FileTypeDetector {
    private static final FileTypeDetector INSTANCE = new FileTypeDetector();

    /** Leading bytes (-1 matches any byte) and the extension they mean. */
    private static final Object[][] SIGNATURES = {
            {new int[]{0xFF, 0xD8, 0xFF}, "jpg"},
            {new int[]{0x89, 'P', 'N', 'G'}, "png"},
            {new int[]{'G', 'I', 'F', '8'}, "gif"},
            {new int[]{'B', 'M'}, "bmp"},
            {new int[]{'R', 'I', 'F', 'F', -1, -1, -1, -1, 'W', 'E', 'B', 'P'}, "webp"},
            {new int[]{'R', 'I', 'F', 'F', -1, -1, -1, -1, 'W', 'A', 'V', 'E'}, "wav"},
            {new int[]{'%', 'P', 'D', 'F'}, "pdf"},
            {new int[]{'P', 'K', 3, 4}, "zip"},
            {new int[]{'I', 'D', '3'}, "mp3"},
            {new int[]{'#', '!', 'A', 'M', 'R'}, "amr"},
            {new int[]{-1, -1, -1, -1, 'f', 't', 'y', 'p'}, "mp4"},
            {new int[]{0x1A, 0x45, 0xDF, 0xA3}, "webm"},
            {new int[]{'O', 'g', 'g', 'S'}, "ogg"},
    };

    private FileTypeDetector() {
    }

    public static FileTypeDetector getInstance() {
        return INSTANCE;
    }

    /** Reads the stream's first bytes and closes it. */
    public String detect(InputStream in) throws IOException {
        byte[] head = new byte[12];
        int length = 0;
        try {
            int n;
            while (length < head.length && (n = in.read(head, length, head.length - length)) > 0) {
                length += n;
            }
        } finally {
            in.close();
        }
        for (Object[] signature : SIGNATURES) {
            int[] bytes = (int[]) signature[0];
            if (matches(head, length, bytes)) {
                return (String) signature[1];
            }
        }
        return null;
    }

    private static boolean matches(byte[] head, int length, int[] bytes) {
        if (length < bytes.length) {
            return false;
        }
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] >= 0 && (head[i] & 0xFF) != bytes[i]) {
                return false;
            }
        }
        return true;
    }
}
