/*
 * Finds a value stored under a software entry's Windows Uninstall registry key by running reg and
 * parsing its text output. getValueByKey tries the native Uninstall tree and then the Wow6432Node
 * tree. In each tree, execute runs a reg query, getDataPath picks the matching key path and
 * getData pulls out the value's data field. The second query runs only once a key path is found.
 */
package com.adventnet.sa.server.util;

import com.calvodex.ads.fw.common.security.ProcessBuilderWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RegistryUtil {
    private static String regSearchLocations[] = new String[] {"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
                                                        "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall"};
    
    public static final String LEAD_PRODUCT = "LeadProduct";

    public static String getValueByKey(String softwareName, String key) throws Exception {
        String result = null;
        for(String searchLocation : regSearchLocations) {
            // Searches data only (/d), recursively (/s), for an exact match (/e) of the trimmed,
            // quoted name.
            List<String> resultList = execute("reg", "query", searchLocation, "/f", 
                                                "\"" + softwareName.trim() + "\"", "/d", "/s", "/e");
            String dataPath = getDataPath(resultList);
            if(dataPath != null) {
                resultList = execute("reg", "query", dataPath, "/v", "\"" + key + "\"");
                result = getData(resultList, key);
                // Stops at the first tree with a matching key even when the value is missing
                // there, so null can return without trying the other tree.
                break;
            }
        }
        return result;
    }

    private static List<String> execute(String command, String... arguemnts) throws Exception {
        List<String> dataList = null;
        ArrayList<String> args = new ArrayList<String>(Arrays.asList(arguemnts));
        Process process = ProcessBuilderWrapper.executeCommand(command, args);
        String line = null;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            dataList = new ArrayList<String>();
            while ((line = in.readLine()) != null)  {
                // Blank output lines are dropped, so callers see only lines with text.
                if (!line.equals("")) {
                    dataList.add(line);
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return dataList;
    }

    private static String getDataPath(List<String> dataList) {
        String result = null;
        if (dataList != null) {
            for (String data : dataList) {
                String compareData = data.toUpperCase();
                // When several lines contain UNINSTALL, the last one read is returned.
                if (compareData.indexOf("UNINSTALL") != -1) {
                    result = data.trim();                    
                }
            }
        }
        return result;
    }

    private static String getData(List<String> dataList, String name) {
        String result = null;
        if (dataList != null) {
            for (String data : dataList) {
                if (data.indexOf(name) != -1) {
                    // Every line containing name is parsed, and the last one that splits into
                    // exactly three fields sets the result. For example, "Version   REG_SZ   1.2"
                    // becomes "Version  REG_SZ  1.2", which splits into [Version, REG_SZ, 1.2].
                    data = data.trim().replace("   ", "  ");
                    String dataArray[] = data.split("  ");
                    if (dataArray.length == 3) {
                        result = dataArray[2];
                    }
                }
            }
        }
        return result;
    }
}
