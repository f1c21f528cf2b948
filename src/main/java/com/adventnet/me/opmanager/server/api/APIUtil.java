package com.adventnet.me.opmanager.server.api;

import com.adventnet.authentication.util.AuthUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Helpers of the API: the user of the current request and JSON conversion.
 */
public class APIUtil {

    private static final APIUtil INSTANCE = new APIUtil();

    public static APIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The login name of the user the current request runs for.
     */
    public String getUserName() {
        return AuthUtil.getUserCredential().getLoginName();
    }

    public List JSONArrayToList(JSONArray array) {
        return array == null ? new ArrayList<Object>() : array.toList();
    }
}
