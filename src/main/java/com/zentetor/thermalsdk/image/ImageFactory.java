package com.zentetor.thermalsdk.image;

import com.zentetor.thermalsdk.log.ThermalLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Use this factory to create <code>ImageBase</code> instances, e.g. ThermalImage.
 */
public class ImageFactory
{

    private static final String TAG = ImageFactory.class.getSimpleName();

    private ImageFactory()
    {
        // Not instantiable, use the static factory methods
    }

    /**
     * Creates an image from the given path in filesystem.
     *
     * @param path path to the image in the filesystem
     * @return ImageBase object
     * @throws IOException file not found, directory provided as a string, file is not an Image.
     */
    public static ImageBase createImage(String path) throws IOException
    {
        // Checks run in a fixed order, so each failure gets its own message; a null path throws
        // NullPointerException at isEmpty.
        ThermalLog.entry(TAG, "createImage(): " + path);

        if (path.isEmpty())
        {
            throw new IOException("Empty file path");
        }
        else if (path.endsWith(File.separator))
        {
            throw new IOException("Incorrect path: " + path);
        }
        else if (!(new File(path)).exists())
        {
            // Raised as FileNotFoundException so callers can tell a missing file apart from the
            // other IOException cases.
            throw new FileNotFoundException("File not found: " + path);
        }
        else if ((new File(path)).isDirectory())
        {
            throw new IOException("File path points to a directory: " + path);
        }
        else if (!ThermalImageFile.isThermalImage(path))
        {
            throw new IOException("File with the provided path does not contain Thermal Image");
        }

        return new ThermalImageFile(path);
    }

    /**
     * Creates an Image object from the content of the <code>InputStream</code> supplied.
     *
     * @param inputStream stream with the data available
     * @return image base... Could be anything that is meant to be in a Image File. A ThermalImage, for example.
     * @throws IOException unable to read from input stream
     * @see #createImage(byte[])
     */
    public static ImageBase createImage(InputStream inputStream) throws IOException
    {
        ThermalLog.entry(TAG, "createImage(InputStream)");

        // Reads in 1 KiB chunks until end of stream; the whole stream is kept in memory, and the
        // stream is not closed here.
        final int BUFFER_SIZE = 1024;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] data = new byte[BUFFER_SIZE];

        int numRead;
        while ((numRead = inputStream.read(data, 0, data.length)) != -1)
        {
            output.write(data, 0, numRead);
        }

        output.flush();

        return createImage(output.toByteArray());
    }

    /**
     * Creates an Image object from the content of the <code>byte[]</code> supplied.
     *
     * @param data image data
     * @return image base... Could be anything that is meant to be in a Image File. A ThermalImage, for example.
     * @throws IOException data not an image
     */
    public static ImageBase createImage(byte[] data) throws IOException
    {
        ThermalLog.entry(TAG, "createImage(byte[]): size=" + data.length);

        // A null array throws NullPointerException at data.length, before this check.
        if (!ThermalImageFile.isThermalImage(data))
        {
            throw new IOException("Provided data does not contain Thermal Image");
        }

        return new ThermalImageFile(data);
    }

}
