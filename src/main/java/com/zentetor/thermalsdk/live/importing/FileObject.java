package com.zentetor.thermalsdk.live.importing;

import java.util.Objects;

/**
 * File object mapped between local file system on PC and remote file system
 * on the camera.
 */
public class FileObject {

    /**
     * Name of file object.
     */
    public final String name;

    /**
     * Url of file object.
     */
    public final String url;

    /**
     * Time of last update.
     */
    public final long time;

    /**
     * Size of file object.
     */
    public final long size;

    /**
     * Is file object a folder.
     */
    public final boolean isDirectory;

    /**
     * A no-argument constructor that builds an object with null name and url and zero time and
     * size.
     */
    private FileObject() {
        this(null, null, 0, 0, false);
    }

    public FileObject(String name, String url, long time, long size) {
        this(name, url, time, size, false);
    }

    protected FileObject(String name, String url, long time, long size, boolean isDirectory) {
        this.name = name;
        this.url = url;
        this.time = time;
        this.size = size;
        this.isDirectory = isDirectory;
    }

    /**
     * getClass() equality means a FileObject never equals a FolderObject, even with the same
     * fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FileObject that = (FileObject) o;
        return time == that.time &&
            size == that.size &&
            isDirectory == that.isDirectory &&
            Objects.equals(name, that.name) &&
            Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals(), keeping hash codes consistent with equality.
        return Objects.hash(name, url, time, size, isDirectory);
    }

    @Override
    public String toString() {
        return "FileObject{" +
            "name='" + name + '\'' +
            ", url='" + url + '\'' +
            ", time=" + time +
            ", size=" + size +
            ", isDirectory=" + isDirectory +
            '}';
    }
}
