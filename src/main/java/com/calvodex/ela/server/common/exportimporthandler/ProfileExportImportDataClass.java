package com.calvodex.ela.server.common.exportimporthandler;

import org.json.JSONObject;

/**
 * State of one profile export or import: who runs it, the profile type and tag, and the profile
 * data being moved.
 */
public class ProfileExportImportDataClass {

    private Long userId;
    private boolean admin;
    private Long clientViewid;
    private Long type;
    private String tagName;
    private JSONObject data;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public Long getClientViewid() {
        return clientViewid;
    }

    public void setClientViewid(Long clientViewid) {
        this.clientViewid = clientViewid;
    }

    /**
     * The notification type of the profiles, e.g. -1002 for correlation rules.
     */
    public void setType(Long type) {
        this.type = type;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "ProfileExportImportDataClass{userId=" + userId + ", type=" + type + ", tagName=" + tagName + '}';
    }
}
