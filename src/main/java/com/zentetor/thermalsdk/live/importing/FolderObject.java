/*
 * A FileObject whose isDirectory is always true and whose size is always 0. toString lists the
 * same fields under a FolderObject prefix.
 */
package com.zentetor.thermalsdk.live.importing;

/**
 * Folder object mapped between host file system and remote file system.
 */
public class FolderObject extends FileObject {

    /**
     * Leaves name and url null and time at 0.
     */
    private FolderObject() {
        this(null,null,0);
    }

    public FolderObject(String name, String url, long time) {
        super(name, url, time,0, true);
    }

    @Override
    public String toString() {
        return "FolderObject{" +
            "name='" + name + '\'' +
            ", url='" + url + '\'' +
            ", time=" + time +
            ", size=" + size +
            ", isDirectory=" + isDirectory +
            '}';
    }
}
