package com.calvodex.ads.fw.common.response;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A status that a handler throws or sets on a {@link ResponseBuilder}. The numeric code is kept
 * as given ({@link #getOrgStatusCode()}) and also as a lower-case hex string
 * ({@link #getStatusCode()}). The display text and troubleshooting link of a code come from the
 * table ADSResponseStatusCodes (STATUS_CODE, DISPLAYTEXT, TB_SHOOTING_LINK); a text passed by the
 * caller replaces the one from the table. Texts are i18n keys until
 * {@link #resolveDisplayText(Locale)} turns them into the message of a locale.
 */
public class BaseStatusCode extends Exception {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(BaseStatusCode.class.getName());

    private static final String STATUS_CODE_TABLE = "ADSResponseStatusCodes";
    private static final String[] NO_DEFINITION = new String[2];
    private static final Map<Long, String[]> DEFINITIONS = new ConcurrentHashMap<Long, String[]>();

    private final long orgStatusCode;
    private final String displayTextKey;
    private final String description;
    private final String tbShootingLink;
    private String displayText;

    private BaseStatusCode(long orgStatusCode, String displayTextKey, String description, String tbShootingLink) {
        this.orgStatusCode = orgStatusCode;
        this.displayTextKey = displayTextKey;
        this.displayText = displayTextKey;
        this.description = description;
        this.tbShootingLink = tbShootingLink;
    }

    /**
     * The generic failure, 65535.
     */
    public static BaseStatusCode getBaseStatusCode() {
        return getBaseStatusCode(PredefinedStatusCodes.UNKNOWN_ERROR);
    }

    public static BaseStatusCode getBaseStatusCode(long statusCode) {
        String[] definition = getDefinition(statusCode);
        return new BaseStatusCode(statusCode, definition[0], null, definition[1]);
    }

    /**
     * The given text (an i18n key or a plain message) replaces the display text of the code.
     */
    public static BaseStatusCode getBaseStatusCode(long statusCode, String displayText) {
        String[] definition = getDefinition(statusCode);
        return new BaseStatusCode(statusCode, displayText != null ? displayText : definition[0], null, definition[1]);
    }

    public static BaseStatusCode getBaseStatusCode(long statusCode, String displayText, String description) {
        return getBaseStatusCode(statusCode, displayText, description, null);
    }

    public static BaseStatusCode getBaseStatusCode(long statusCode, String displayText, String description, String tbShootingLink) {
        String[] definition = getDefinition(statusCode);
        return new BaseStatusCode(statusCode, displayText != null ? displayText : definition[0], description,
                tbShootingLink != null ? tbShootingLink : definition[1]);
    }

    /**
     * Returns { DISPLAYTEXT, TB_SHOOTING_LINK } of the code. A code without a row has neither. A
     * failed read is not remembered, so the next call reads again.
     */
    private static String[] getDefinition(long statusCode) {
        String[] definition = DEFINITIONS.get(statusCode);
        if (definition != null) {
            return definition;
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn(STATUS_CODE_TABLE, "STATUS_CODE"), statusCode, QueryConstants.EQUAL);
            DataObject dataObject = DBHandler.getPersistenceObject().get(STATUS_CODE_TABLE, criteria);
            definition = NO_DEFINITION;
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow(STATUS_CODE_TABLE);
                definition = new String[] { (String) row.get("DISPLAYTEXT"), (String) row.get("TB_SHOOTING_LINK") };
            }
            DEFINITIONS.put(statusCode, definition);
            return definition;
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Status code " + statusCode + " could not be read", e);
            return NO_DEFINITION;
        }
    }

    /**
     * Returns a copy whose display text is the message of the key in the given locale (the
     * default locale when null). A text that is no key of the bundle stays as it is.
     */
    public BaseStatusCode resolveDisplayText(Locale locale) {
        BaseStatusCode resolved = new BaseStatusCode(this.orgStatusCode, this.displayTextKey, this.description, this.tbShootingLink);
        resolved.setStackTrace(getStackTrace());
        if (this.displayTextKey != null) {
            ADSResourceBundle bundle = I18N.getInstance().getBundle(locale != null ? locale : Locale.getDefault());
            resolved.displayText = bundle.getString(this.displayTextKey);
        }
        return resolved;
    }

    public long getOrgStatusCode() {
        return this.orgStatusCode;
    }

    /**
     * The code as a lower-case hex string, e.g. "1d03" for 7427.
     */
    public String getStatusCode() {
        return Long.toHexString(this.orgStatusCode);
    }

    /**
     * The display text: the i18n key (or the caller's text) until resolved, the message after.
     */
    public String getDisplayText() {
        return this.displayText;
    }

    public String getDisplayTextKey() {
        return this.displayTextKey;
    }

    public String getTbShootingLink() {
        return this.tbShootingLink;
    }

    public JSONObject getErrorJson(Locale locale) {
        JSONObject errorJson = new JSONObject();
        errorJson.put("ERROR_CODE", this.orgStatusCode);
        errorJson.put("ERROR_MESSAGE", resolveDisplayText(locale).getDisplayText());
        return errorJson;
    }

    @Override
    public String getMessage() {
        if (this.displayText != null) {
            return this.displayText;
        }
        return this.description != null ? this.description : "Status code " + getStatusCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BaseStatusCode && ((BaseStatusCode) obj).orgStatusCode == this.orgStatusCode;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.orgStatusCode);
    }
}
