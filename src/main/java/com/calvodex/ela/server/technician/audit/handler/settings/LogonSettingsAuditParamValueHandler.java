/*
 * Builds the before-and-after audit entries for a logon settings change. The new captcha and
 * user-blocking values come from the request JSON, and the old ones come from the stored
 * ADSLogonCaptchaSettings, ADSCaptchaParams and ADSBlockUserConfig tables. getOldValues and
 * getNewValues both go through loadLogonSettingsData. It fills every old/new field pair once per
 * instance via loadInstanceData, then emits change-log entries only for pairs that differ. Both
 * sides walk the fields in the same order and skip the same unchanged pairs, so the old and new
 * arrays line up entry by entry, and a side with no changes returns null.
 */
package com.calvodex.ela.server.technician.audit.handler.settings;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.technicianaudit.adapter.InstanceAuditParamValueHandlerInterface;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ela.server.technician.audit.util.ELATechnicianAuditUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogonSettingsAuditParamValueHandler implements InstanceAuditParamValueHandlerInterface {

    /**
     * Each setting is held as an old/new pair: loadInstanceData fills the new half from the
     * request and the old half from persistence, and loadLogonSettingsData compares the two
     * halves.
     */
    private boolean oldCounterEnabled, newCounterEnabled;
    private boolean oldCaptchaEnabled, newCaptchaEnabled;
    private boolean oldAudioCaptchaEnabled, newAudioCaptchaEnabled;
    private boolean oldBlockUserSettingsEnabled, newBlockUserSettingsEnabled;
    /**
     * This is set only at the end of loadInstanceData. The first get call on an instance does the
     * reads, and later calls reuse those values whatever request they are given.
     */
    private boolean isDataLoaded = Boolean.FALSE;
    private String oldCaptchaLimit, newCaptchaLimit;
    private String oldCaptchaReset, newCaptchaReset;
    private Integer oldMaxAttempt, newMaxAttempt;
    private Integer oldResetTime, newResetTime;
    private Integer oldBlockingDuration, newBlockingDuration;

    @Override
    public Object getOldValues(Object requestObj) throws DataAccessException {
        // Passing true selects the stored-side value of each changed pair, and getNewValues passes
        // false for the request-side value.
        return loadLogonSettingsData(requestObj, Boolean.TRUE);
    }

    @Override
    public Object getNewValues(Object requestObj) throws DataAccessException {
        return loadLogonSettingsData(requestObj, Boolean.FALSE);
    }

    /**
     * Returns a JSON array string of change-log objects, one per changed setting. Each object
     * carries the old value when isOldValue is true and the new value otherwise.
     */
    public Object loadLogonSettingsData(Object requestObj, boolean isOldValue) throws DataAccessException {
        // The request arrives as an Object and is reparsed from its string form; its contents are
        // only read when the data has not yet been loaded.
        JSONObject request = new JSONObject(requestObj.toString());
        if (!isDataLoaded) {
            loadInstanceData(request);
        }
        JSONArray resultJson = new JSONArray();
        // The counter flag is logged as a captcha display mode rather than a boolean: enabled maps
        // to INVALID_LOGIN_ATTEMPTS and disabled to ALWAYS. For example, old true and new false
        // gives SHOW_CAPTCHA INVALID_LOGIN_ATTEMPTS on the old side and SHOW_CAPTCHA ALWAYS on the
        // new side.
        if (oldCounterEnabled != newCounterEnabled) {
            if (isOldValue) {
                if (oldCounterEnabled) {
                    resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("SHOW_CAPTCHA", "INVALID_LOGIN_ATTEMPTS"));
                } else {
                    resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("SHOW_CAPTCHA", "ALWAYS"));
                }
            } else {
                if (newCounterEnabled) {
                    resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("SHOW_CAPTCHA", "INVALID_LOGIN_ATTEMPTS"));
                } else {
                    resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("SHOW_CAPTCHA", "ALWAYS"));
                }
            }
        }
        // Both sides are strings here because the stored number is turned into text with toString,
        // so a stored 5 matches a request value of "5".
        if (!oldCaptchaLimit.equals(newCaptchaLimit)) {
            if (isOldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("CAPTCHA_LIMIT", oldCaptchaLimit));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("CAPTCHA_LIMIT", newCaptchaLimit));
            }
        }
        if (!oldCaptchaReset.equals(newCaptchaReset)) {
            if (isOldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("CAPTCHA_RESET", oldCaptchaReset));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("CAPTCHA_RESET", newCaptchaReset));
            }
        }
        if (oldCaptchaEnabled != newCaptchaEnabled) {
            if (isOldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("CAPTCHA_ENABLED", oldCaptchaEnabled));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("CAPTCHA_ENABLED", newCaptchaEnabled));
            }
        }
        if (oldAudioCaptchaEnabled != newAudioCaptchaEnabled) {
            if (isOldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("AUDIO_CAPTCHA_ENABLED", oldAudioCaptchaEnabled));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("AUDIO_CAPTCHA_ENABLED", newAudioCaptchaEnabled));
            }
        }
        if (oldBlockUserSettingsEnabled != newBlockUserSettingsEnabled) {
            if (isOldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("BLOCK_USER_SETTINGS_ENABLED", oldBlockUserSettingsEnabled));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("BLOCK_USER_SETTINGS_ENABLED", newBlockUserSettingsEnabled));
            }
        }
        // The Integer fields are compared with equals, which compares values rather than object
        // identity, so equal counts of any size are treated as unchanged.
        if (!oldMaxAttempt.equals(newMaxAttempt)) {
            if (isOldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("MAX_ATTEMPTS", oldMaxAttempt));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("MAX_ATTEMPTS", newMaxAttempt));
            }
        }
        if (!oldResetTime.equals(newResetTime)) {
            if (isOldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("RESET_TIME", oldResetTime));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("RESET_TIME", newResetTime));
            }
        }
        if (!oldBlockingDuration.equals(newBlockingDuration)) {
            if (isOldValue) {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("BLOCKING_DURATION", oldBlockingDuration));
            } else {
                resultJson.put(ELATechnicianAuditUtil.getChangeLogAuditObject("BLOCKING_DURATION", newBlockingDuration));
            }
        }
        // An empty array becomes null, which tells the caller there is nothing to record for this
        // side.
        return resultJson.isEmpty() ? null : resultJson.toString();
    }

    /**
     * The new values are read first. Each getX call on the request JSON throws if its key is
     * missing, so CAPTCHA_SETTINGS with its nested CAPTCHA_PARAMS, and BLOCKUSER_SETTINGS, must
     * all be present.
     */
    public void loadInstanceData(JSONObject request) throws DataAccessException {
        JSONObject newCaptchaSettings = request.getJSONObject("CAPTCHA_SETTINGS");
        JSONObject newBlockUserSettings = request.getJSONObject("BLOCKUSER_SETTINGS");
        newCounterEnabled = newCaptchaSettings.getBoolean("IS_COUNTER_ENABLED");
        newCaptchaLimit = newCaptchaSettings.getString("CAPTCHA_LIMIT");
        newCaptchaReset = newCaptchaSettings.getString("CAPTCHA_RESET");
        newCaptchaEnabled = newCaptchaSettings.getJSONObject("CAPTCHA_PARAMS").getBoolean("SHOW_LOGIN_CAPTCHA");
        newAudioCaptchaEnabled = newCaptchaSettings.getJSONObject("CAPTCHA_PARAMS").getBoolean("IS_AUDIO_CAPTCHA_ENABLED");
        newBlockUserSettingsEnabled = newBlockUserSettings.getBoolean("IS_ENABLED");
        newMaxAttempt = newBlockUserSettings.getInt("MAX_ATTEMPTS");
        newResetTime = newBlockUserSettings.getInt("RESET_TIME");
        newBlockingDuration = newBlockUserSettings.getInt("BLOCKING_DURATION");
        // The captcha settings table is fetched with no criteria, and its row supplies the counter
        // flag, the limit and the reset time.
        Row captchaSettingsRow = CommonUtil.getPersistence().get("ADSLogonCaptchaSettings", (Criteria) null).getRow("ADSLogonCaptchaSettings");
        oldCounterEnabled = (Boolean) captchaSettingsRow.get("IS_ENABLED");
        oldCaptchaLimit = captchaSettingsRow.get("MAX_INVALID_LOGIN").toString();
        oldCaptchaReset = captchaSettingsRow.get("TIME_TO_RESET").toString();
        // Only the two parameter names below are used and other rows are skipped. If a name is not
        // found, its field keeps its earlier value, which is false on a fresh instance.
        Iterator captchaParams = CommonUtil.getPersistence().get("ADSCaptchaParams", (Criteria) null).getRows("ADSCaptchaParams");
        while (captchaParams.hasNext()) {
            Row captchaParam = (Row) captchaParams.next();
            switch ((String) captchaParam.get("PARAM_NAME")) {
                case "IS_AUDIO_CAPTCHA_ENABLED":
                    // parseBoolean yields true only for the text true in any letter case; every
                    // other value, such as 1, becomes false.
                    oldAudioCaptchaEnabled = Boolean.parseBoolean(captchaParam.get("PARAM_VALUE").toString());
                    break;
                case "SHOW_LOGIN_CAPTCHA":
                    oldCaptchaEnabled = Boolean.parseBoolean(captchaParam.get("PARAM_VALUE").toString());
                    break;
            }
        }
        // Values from the block-user row are parsed through their string form so that their types
        // match the request side before comparison.
        Row blockUserSettingsRow = CommonUtil.getPersistence().get("ADSBlockUserConfig", (Criteria) null).getRow("ADSBlockUserConfig");
        oldBlockUserSettingsEnabled = Boolean.parseBoolean(blockUserSettingsRow.get("IS_ENABLED").toString());
        oldMaxAttempt = Integer.parseInt(blockUserSettingsRow.get("MAX_ATTEMPTS").toString());
        oldResetTime = Integer.parseInt(blockUserSettingsRow.get("RESET_TIME").toString());
        oldBlockingDuration = Integer.parseInt(blockUserSettingsRow.get("BLOCKING_DURATION").toString());
        isDataLoaded = Boolean.TRUE;
    }

    /**
     * Resolves the localized display name for this audit resource from the current user's bundle.
     */
    public static Object getResourceName() throws Exception {
        return I18N.getInstance().getBundle(UserHandler.getUserId()).getString("settings.admin.logonsettings");
    }

}
