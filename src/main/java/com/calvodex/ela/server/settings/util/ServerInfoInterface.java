package com.calvodex.ela.server.settings.util;

import org.json.JSONObject;

/**
 * Contract for a server info section: getInfo builds its JSON, and isIssueExists gives an issue
 * count or null.
 */
public interface ServerInfoInterface {
    /**
     * to get the information of the Server Info utility.
     * @return information of the given Info utility functions.
     */
    public JSONObject getInfo();
    
    /**
     * To check whether any issues found on the particular Info utility functions
     * @return Number of issues if found else NULL.
     */
    public Integer isIssueExists();
}
