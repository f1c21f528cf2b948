package com.calvodex.itsf.onpremise.file;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtils {
    private static Pattern fileNamePattern = Pattern.compile(FileUtils.FILE_PATH_ELEMENTS_SPLITTER); // Since the regex pattern wont change it is being compiled before-hand in static memory
    private static Pattern sharePathPattern = Pattern.compile(FileUtils.SHARED_PATH_ELEMENTS_SPLITTER);
    // directoryPattern ===> Used to extract DIR (share of the filepath)
    private static Pattern directoryPattern = Pattern.compile(FileUtils.DIR_SEPARATOR);
    // FILE_PATH_ELEMENTS_SPLITTER ===> Used to extract DIR (share of the filepath), EXTRACTEDSHAREDPATH(path relative to the share) & FILENAME (file alone)
    public static final String FILE_PATH_ELEMENTS_SPLITTER = "^(?<DIR>[^\\\\]+)\\\\(?<EXTRACTEDSHAREDPATH>.+)\\\\(?<FILENAME>[^\\\\]+)$";
    // SHARED_PATH_ELEMENTS_SPLITTER ===> Used to extract DIR (share of the filepath), EXTRACTEDSHAREDPATH(path relative to the share)
    public static final String SHARED_PATH_ELEMENTS_SPLITTER = "^(?<DIR>[^\\\\]+)\\\\(?<EXTRACTEDSHAREDPATH>.+)$";
    // DIR_SEPARATOR ===> Used to extract  DIR (share of the path)  alone
    public static final String DIR_SEPARATOR = "^(?<DIR>[^\\\\]+).*$";

    public static String getSharedSource(String filePath) {
        filePath = filePath.contains("\\\\") ? filePath.replace("\\\\", "\\") : filePath;
        filePath = filePath.replace(":", "$").replace("/", File.separator);
        Matcher shareSourceMatcher = directoryPattern.matcher(filePath);
        return shareSourceMatcher.find() ? shareSourceMatcher.group("DIR") : null;
    }

    public static String getExtractedSharedPath(String filePath) {
        filePath = filePath.contains("\\\\") ? filePath.replace("\\\\", "\\") : filePath;
        filePath = filePath.replace(":", "$").replace("/", File.separator);
        if (filePath.contains(File.separator)) {
            Matcher shareSourceMatcher = sharePathPattern.matcher(filePath);
            return shareSourceMatcher.find() ? shareSourceMatcher.group("EXTRACTEDSHAREDPATH") : null;
        }
        return "";
    }

    public static String getFileReadPath(String filePath) {
        filePath = filePath.contains("\\\\") ? filePath.replace("\\\\", "\\") : filePath;
        filePath = filePath.replace(":", "$").replace("/", File.separator);
        Matcher fileReadPathMatcher = fileNamePattern.matcher(filePath);
        return fileReadPathMatcher.find()
                ? (fileReadPathMatcher.group("EXTRACTEDSHAREDPATH") + File.separator + fileReadPathMatcher.group("FILENAME"))
                : null;
    }

}
