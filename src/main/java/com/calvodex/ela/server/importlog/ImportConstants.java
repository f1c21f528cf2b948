/*
 * Shared constants for log import: source kinds, authentication and protocol labels,
 * backslash-separated path handling, numeric status values and file-name regular expressions.
 */
package com.calvodex.ela.server.importlog;

import java.util.Arrays;
import java.util.List;

public class ImportConstants {
    public static final int HOST = 1;
    public static final int AWS = 2;
    public static final String DOMAIN = "DOMAIN";
    public static final String SSH = "SSH";
    public static final String SSH_PRIVATE_KEY = "SSH_PRIVATE_KEY";
    public static final String OAUTH2 = "OAUTH2";
    public static final String LOCAL = "LOCAL";
    public static final String REMOTE = "REMOTE";

    public static final String CLOUD_AWS = "CLOUD_AWS";

    public static final String SMB_PROTOCOL = "SMB-Windows";
    public static final String FTP_PROTOCOL = "FTP";
    public static final String SFTP_PROTOCOL = "SFTP";
    public static final String S3_PROTOCOL = "AWS-S3";

    public static final String FILE_SEPERATOR = "\\";
    public static final String SUB_DIR = ".";
    public static final String PARENT_DIR = "..";

    /**
     * Splits a backslash path of at least three segments: C$\logs\app\a.log gives DIR C$,
     * EXTRACTEDSHAREDPATH logs\app and FILENAME a.log, the greedy middle group leaving only the
     * last segment to FILENAME.
     */
    public static final String FILE_PATH_ELEMENTS_SPLITTER = "^(?<DIR>[^\\\\]+)\\\\(?<EXTRACTEDSHAREDPATH>.+)\\\\(?<FILENAME>[^\\\\]+)$";
    /**
     * Same split without a file name: the first segment as DIR, the remainder, at least one more
     * segment, as EXTRACTEDSHAREDPATH.
     */
    public static final String SHARED_PATH_ELEMENTS_SPLITTER = "(?<DIR>[^\\\\]+)\\\\(?<EXTRACTEDSHAREDPATH>.+)$";
    public static final String DIR_SEPERATOR = "^(?<DIR>[^\\\\]+).*$";

    public static final String ADMINDRIVE = "Default Share";

    public static final List FILE_EXCLUSION_LIST = Arrays.asList(".", "..", "Recycle.bin", "System Volume Information", "RECYCLE.BIN");
    public static final long ACCESS_DENIED_STATUS = 3221225581L;
    public static final long INVALID_LOCATION_STATUS = 3221225676L;
    /**
     * Regex form of one backslash for String.split, where FILE_SEPERATOR is the literal character.
     */
    public static final String FILE_SEPERATOR_REGEX = "\\\\";

    public static final int FORMAT_MISMATCH = 12033;
    /**
     * Matches lowercase hex in 8-4-4-4-12 form, the final twelve written as 4 plus 8.
     */
    public static final String FILENAME_UUID_REGEX = "([a-f0-9]{8}(-[a-f0-9]{4}){4}[a-f0-9]{8})";
    public static final String FILENAME_IMPORT_ID_REGEX = "(IMP_[0-9]{1,10}_)";

    public enum ImportParserOperation {
        PRE_PROCESS,
        POST_PROCESS;
    }

}
