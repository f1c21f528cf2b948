package com.calvodex.itsf.common.settings.handlers;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface SettingsDataHandler {

  /**
   * Checks whether particular settings is visible to user
   *
   * @param workflowList List of workflows to which it has to be verified.
   * @param httpServletRequest {@link HttpServletRequest} for getting current context
   * @return boolean indicating whether the setting is visible to current user or not
   */
  boolean checkIfSettingVisible(final String[] workflowList, final HttpServletRequest httpServletRequest);

  /**
   * This method is used to customise group setting results.
   * In any complex scenario - we'd have to apply some filtering or customise results according to logged user
   * This is checked by this method
   *
   * @param jsonObject {@link JSONObject} object to be customised
   * @param httpServletRequest {@link HttpServletRequest} for getting current context
   *
   * @return {@link JSONObject} - customised json object
   */
  JSONObject customizeSettingResult(final JSONObject jsonObject, final HttpServletRequest httpServletRequest);
}
