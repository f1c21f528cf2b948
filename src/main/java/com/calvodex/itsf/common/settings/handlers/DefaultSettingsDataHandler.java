/*
 * Default handler that treats every setting as visible, whatever the workflow list or request, and
 * hands back the setting result JSON unchanged.
 */
package com.calvodex.itsf.common.settings.handlers;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DefaultSettingsDataHandler implements SettingsDataHandler {
    @Override
    public boolean checkIfSettingVisible(final String[] workflowList, final HttpServletRequest httpServletRequest) {
        return true;
    }

    @Override
    public JSONObject customizeSettingResult(final JSONObject jsonObject, final HttpServletRequest httpServletRequest) {
        return jsonObject;
    }
}
