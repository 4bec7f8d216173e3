package com.zentetor.thermalsdk.image;

import java.io.IOException;

/**
 * Stores and retrieves a sequence of image files.
 *
 */
class ThermalSequenceFile extends ThermalImageFile {
    /**
     * Instantiates a new thermal sequence file.
     *
     * @param pathName
     *        the pathName of the file
     * @throws IOException
     *         if the file cannot be opened
     */
    ThermalSequenceFile(final String pathName) throws IOException {
        // Opening goes through the path constructor, so the null and empty path check applies.
        super(pathName);
    }

    /**
     * Gets if the loaded file is a sequence file.
     *
     * @return always false
     */
    boolean isSequenceFile() {
        // This returns false for every file, regardless of its contents.
        return false;
    }
}
