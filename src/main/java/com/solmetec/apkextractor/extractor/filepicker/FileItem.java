/*
 * Holds one entry of the directory picker list: the File itself plus two display strings, a short
 * description and a formatted modification time, all fixed at construction.
 */
package com.solmetec.apkextractor.extractor.filepicker;

import java.io.File;

public class FileItem {
    private File file;
    private String info;
    private String modifiedDate;

    public FileItem(File file, String info, String modifiedDate) {
        this.file = file;
        this.info = info;
        this.modifiedDate = modifiedDate;
    }

    public File getFile() {
        return file;
    }

    public String getInfo() {
        return info;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }
}
