/*
 * Lists the script files found in an alertScripts folder under the working directory, for a paged
 * and searchable table. A static block resolves the folder and scans it once when the class loads,
 * filling the shared static scriptsList. getCount rescans only when the client input has a
 * refreshData key. getData filters with the same search rules and then cuts out the requested
 * page, so it serves whatever the last scan found.
 */
package com.calvodex.dsp.framework.component.alert;

import com.adventnet.ds.query.Range;
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Class for getting the alert scripts files.
 */
public class AlertScriptsConfiguration implements DefaultEmberTable {

    private static volatile AlertScriptsConfiguration instance = null;

    /**
     * Static and shared by every caller; each scan rebuilds it in place.
     */
    static ArrayList<File> scriptsList = new ArrayList<File>();
    private static final Logger LOGGER = Logger.getLogger(AlertScriptsConfiguration.class.getName());
    /**
     * Ends with a separator when resolved. The value "." means resolution failed, and the scan is
     * then skipped.
     */
    private static String alertScriptPath = null;

    static {
        loadAlertScriptPath();
        loadAlertScriptFiles();
    }

    /**
     * Returns the instance of the AlertScriptsConfiguration
     */
    public static AlertScriptsConfiguration getInstance() {
        if (instance == null) {
            synchronized (AlertScriptsConfiguration.class) {
                if (instance == null) {
                    instance = new AlertScriptsConfiguration();
                }
            }
        }
        return instance;
    }

    private static void loadAlertScriptPath() {
        try {
            // Falls back to the current directory when user.dir is unset.
            String binDir = System.getProperty("user.dir");
            if (binDir == null) {
                binDir = ".";
            }
            File file = new File(binDir);
            alertScriptPath = file.getCanonicalPath() + File.separator + "alertScripts"+File.separator;
        } catch (IOException e) {
            alertScriptPath = ".";
            LOGGER.log(Level.SEVERE, "Error while getting alert script canonical path", e);
        }
    }

    /**
     * Loading the alert script files from the alertscript directory
     */
    private static void loadAlertScriptFiles() {
        try {
            // Cleared first so that a rescan drops files that have been deleted.
            scriptsList.clear();
            if (alertScriptPath != null && !alertScriptPath.equals(".")) {
                File folder = new File(alertScriptPath);
                // listFiles returns null for a missing or unreadable folder, which leaves the list
                // empty.
                File[] listOfFiles = folder.listFiles();
                if (listOfFiles != null) {
                    for (File fileEntry : listOfFiles) {
                        // Only direct children are checked; subfolders are not searched.
                        if (!fileEntry.isDirectory()) {
                            String filePath = fileEntry.getCanonicalPath();
                            // Windows path ending in one of the supported script extensions
                            String regularExpression = "^(?:[\\w]\\:|\\\\)(\\\\[^\\?\\<\\>\\:\\\"|?*]+)+.(ps1|exe|vbs|bat|vbscript)$";

                            // The canonical path must start with a drive letter and colon, or a
                            // backslash. The extension match is case-sensitive, so "run.BAT" is
                            // skipped.
                            if (filePath.matches(regularExpression)) {
                                scriptsList.add(fileEntry);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error while getting alert script canonical path", e);
        }
    }

    @Override
    public int getCount(EmberTable emberTable) throws Exception {
        JSONObject jsonData = emberTable.getClientInput();
        JSONObject searchObj = emberTable.getSearchText();
        // The key only has to be present; its value is ignored.
        if (jsonData.has("refreshData")) {
            loadAlertScriptFiles();
        }
        if (searchObj != null) {
            int count = 0;
            // Uses the same test as getData, so the count matches the rows that getData can page
            // through.
            for (File file : scriptsList) {
                if (isSearchDataPresent(searchObj, file)) {
                    count++;
                }
            }
            return count;
        }
        return scriptsList.size();
    }

    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception {
        JSONObject searchObj = emberTable.getSearchText();
        Range range = emberTable.getRange();
        // startIndex is 1-based. Start 11 with 10 objects and 25 matches gives subList(10, 20);
        // with 15 matches the end is capped, giving subList(10, 15).
        int startIndex = range.getStartIndex();
        int startRangeValue = range.getNumberOfObjects();
        ArrayList<HashMap<String, Object>> scriptsListHash = new ArrayList<HashMap<String, Object>>();
        for (File file : scriptsList) {
            HashMap<String, Object> alertScriptDetails = new HashMap<String, Object>();
            if (searchObj != null) {
                if (isSearchDataPresent(searchObj, file)) {
                    addAlertScript(alertScriptDetails, file);
                }
            }
            if (searchObj == null) {
                addAlertScript(alertScriptDetails, file);
            }
            // A file that fails the search leaves its map empty and is skipped here.
            if (!alertScriptDetails.isEmpty()) {
                scriptsListHash.add(alertScriptDetails);
            }
        }
        int count = scriptsListHash.size();
        int endValue = Math.min(count, startIndex - 1 + startRangeValue);
        scriptsListHash = new ArrayList<>(scriptsListHash.subList(startIndex - 1, endValue));
        return scriptsListHash;
    }

    private void addAlertScript(HashMap<String, Object> alertScriptDetails, File file) throws IOException {
        alertScriptDetails.put("FILE_PATH", getPath(file));
        alertScriptDetails.put("FILE_NAME", getFileName(file));
        // TYPE comes from the extension of the full path.
        alertScriptDetails.put("TYPE", getFileType(getPath(file)));
    }

    /**
     * Each criterion is optional and passes when its key is missing. A present key needs a
     * case-insensitive substring match, and both must pass. For example, FILE_NAME "back" matches
     * "Backup.ps1".
     */
    private boolean isSearchDataPresent(JSONObject jsonData, File file) throws IOException {
        boolean isPresent = false;
        boolean isPresent2 = false;
        if (jsonData.has("FILE_NAME") && getFileName(file).toLowerCase().contains(jsonData.get("FILE_NAME").toString().toLowerCase()) || !jsonData.has("FILE_NAME")) {
            isPresent = true;
        }
        if (jsonData.has("TYPE") && getFileType(getPath(file)).toLowerCase().contains(jsonData.get("TYPE").toString().toLowerCase()) || !jsonData.has("TYPE")) {
            isPresent2 = true;
        }
        return isPresent && isPresent2;
    }

    private String getPath(File file) throws IOException {
        // Backslashes become the platform separator, so a Windows path comes back unchanged.
        return file.getCanonicalPath().replace('\\',File.separator.charAt(0));
    }

    private String getFileName(File file) {
        String name = file.getName();
        return name;
    }

    /**
     * The match is case-sensitive, so "EXE" gives "-". A path with no dot, or with its only dot
     * first, returns null.
     */
    private String getFileType(String filePath) {
        int index = filePath.lastIndexOf('.');
        String extension = null, extendedExtension = null;
        if (index > 0) {
            extension = filePath.substring(index + 1);
            switch (extension) {
                case "exe":
                    extendedExtension = "Executable";
                    break;
                case "vbscript":
                    extendedExtension = "Visual Basic Script";
                    break;
                case "vbs":
                    extendedExtension = "Visual Basic Script";
                    break;
                case "bat":
                    extendedExtension = "Batch";
                    break;
                case "ps1":
                    extendedExtension = "Powershell";
                    break;
                default:
                    extendedExtension = "-";
                    break;
            }
        }
        return extendedExtension;
    }
}
