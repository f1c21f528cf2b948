/*
 * Describes one file found for import by name, parent directory location and whether it is a
 * directory, together with its size and the pattern handler and dynamic pattern attached to it;
 * instances sort by file name.
 */
package com.calvodex.itsf.common.logcollection.importlog.file;

import com.calvodex.itsf.common.logcollection.importlog.filepattern.DynamicPattern;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.handler.PatternHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ImportFileNameBean implements Comparable<ImportFileNameBean> {
    private final String fileName;
    private final String parentDirectoryLocation;
    private final boolean isDirectory;
    private PatternHandler patternHandler;
    private DynamicPattern dynamicPattern = null;
    private long fileSize = 0L;

    private static final Logger LOGGER = Logger.getLogger(ImportFileNameBean.class.getName());

    /**
     * The shorter constructors leave the parent location null and mark the entry as not a
     * directory.
     */
    public ImportFileNameBean(String fileName) {
        this(fileName, null, false);
    }

    public ImportFileNameBean(String fileName, String parentDirectoryLocation) {
        this(fileName, parentDirectoryLocation, false);
    }

    public ImportFileNameBean(String fileName, String parentDirectoryLocation, boolean isDirectory) {
        this.fileName = fileName;
        this.parentDirectoryLocation = parentDirectoryLocation;
        this.isDirectory = isDirectory;
    }

    public String getFileName() {
        return fileName;
    }

    public void setPatternHandler(PatternHandler patternHandler) {
        this.patternHandler = patternHandler;
    }

    public void setDynamicPattern(DynamicPattern pattern) {
        this.dynamicPattern = pattern;
    }

    public String getParentDirectoryLocation() {
        return parentDirectoryLocation;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Orders by String.compareTo on the names, which compares UTF-16 code units, so "B.log" sorts
     * before "a.log" because 'B' is 66 and 'a' is 97.
     */
    @Override
    public int compareTo(ImportFileNameBean importFileNameBean) {
        // If comparing throws, for example on a null name, the exception is logged and -1 is
        // returned, placing this bean before the other.
        try {
            return this.fileName.compareTo(importFileNameBean.getFileName());
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while Sorting list of Files ", e);
        }
        return -1;
    }
}
