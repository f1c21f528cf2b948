/*
 * Splits a trimmed file path into a directory part and a file name using the shared file path
 * pattern, and keeps the import file type and an optional pattern details bean alongside them.
 */
package com.calvodex.itsf.common.logcollection.importlog.file;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.logcollection.importlog.constants.ImportConstants;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.PatternDetailsBean;

import java.util.regex.Matcher;

public class ImportFile {
    private String filePath;
    private String filename = null;
    private final String importFileType;
    private PatternDetailsBean patternDetailsBean = null ;

    public ImportFile(String filePath, String importFileType) throws BaseStatusCode {
        // A null path is rejected with a status code before normalizing, since trim would
        // otherwise fail.
        if(filePath == null) {
            throw BaseStatusCode.getBaseStatusCode(5000);
        }
        this.filePath = normalizeFilePath(filePath);
        this.importFileType = importFileType;
    }

    /**
     * Returns the directory part and sets filename as a side effect; when the pattern does not
     * match or has fewer than two groups, the whole trimmed path becomes the file name and the
     * directory part is empty.
     */
    private String normalizeFilePath(String filePath) {
        filePath = filePath.trim();
        Matcher matcher = ImportConstants.FILE_PATH_PATTERN.matcher(filePath);
        if(matcher.matches() && matcher.groupCount()>1) {
            filePath = matcher.group(1);
            this.filename = matcher.group(2);
        } else {
            this.filename = filePath;
            filePath = "";
        }
        return filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Also replaces filename through normalizeFilePath.
     */
    public void setFilePath(String filePath) {
        this.filePath = normalizeFilePath(filePath);
    }

    public PatternDetailsBean getPatternDetailsBean() {
        return patternDetailsBean;
    }

    public void setPatternDetailsBean(PatternDetailsBean patternDetailsBean) {
        this.patternDetailsBean = patternDetailsBean;
    }

    public String getImportFileType() {
        return importFileType;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
