package com.calvodex.ela.server.importlog;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.constants.RegularExpressionConstants;
import com.calvodex.ela.server.common.io.file.pattern.PatternDetailsBean;

import java.util.regex.Matcher;

/**
 * Holds a normalized directory path and a file name for one import. Setting the path can also
 * replace the file name.
 */
public class ImportFile {

    /**
     * Each instance owns its Matcher, since a Matcher keeps per-match state.
     */
    private Matcher matcher = RegularExpressionConstants.FILE_PATH_PATTERN.matcher("");
    private String filePath;
    private String filename = null;


    private int importFileType;

    private PatternDetailsBean patternDetailsBean = null;

    /**
     * Instantiates a new Import file.
     *
     * @param filePath the file path
     * @param importFileType the import file type
     *
     * @throws BaseStatusCode the base status code
     */
    public ImportFile(String filePath, int importFileType) throws BaseStatusCode {
        // A null path is rejected here with 5000. setFilePath has no such check, and trim throws
        // NullPointerException on null.
        if (filePath == null) {
            throw BaseStatusCode.getBaseStatusCode(5000);
        }

        this.filePath = normalizeFilePath(filePath);
        this.importFileType = importFileType;

    }

    /**
     * Normalize file path string.
     *
     *
     * @param filePath the file path
     * @return the string
     */
    private String normalizeFilePath(String filePath) {
        // Trims the input, then splits it into directory (group 1) and file name (group 2) when
        // the pattern matches. Otherwise the directory is "" and the whole trimmed input becomes
        // the file name. If reading the groups throws, the trimmed input is kept as the path and
        // filename is left unchanged.
        String returnVal;
        filePath = filePath.trim();
        matcher = matcher.reset(filePath);
        try {
            if (matcher.matches() && matcher.groupCount() > 1) {
                returnVal = matcher.group(1);
                filename = matcher.group(2);
            } else {
                returnVal = "";
                filename = filePath;
            }
        } catch (Exception e) {
            returnVal = filePath;
            e.printStackTrace();
        }
        return returnVal;
    }

    /**
     * Get file path string.
     *
     * @return the string
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * Sets file path.
     *
     * @param filePath the file path
     */
    public void setFilePath(String filePath) {
        // This also replaces filename from the given path.
        this.filePath = normalizeFilePath(filePath);
    }

    /**
     * Get pattern details bean pattern details bean.
     *
     * @return the pattern details bean
     */
    public PatternDetailsBean getPatternDetailsBean() {
        return patternDetailsBean;
    }

    /**
     * Sets pattern details bean.
     *
     * @param patternDetailsBean the pattern details bean
     */
    public void setPatternDetailsBean(PatternDetailsBean patternDetailsBean) {
        this.patternDetailsBean = patternDetailsBean;
    }

    /**
     * Get import file type int.
     *
     * @return the int
     */
    public int getImportFileType() {
        return importFileType;
    }

    /**
     * Sets import file type.
     *
     * @param importFileType the import file type
     */
    public void setImportFileType(int importFileType) {
        this.importFileType = importFileType;
    }

    /**
     * Get filename string.
     *
     * @return the string
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Sets filename.
     *
     * @param filename the filename
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

}
