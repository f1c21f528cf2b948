/*
 * Renders readable text for an event record by filling a localized template with fields of that
 * record. The record's iename selects a key from one of two provider lists, the I18N bundle
 * resolves that key into a template, and each %NAME% placeholder is replaced with the record's
 * value under the lower-cased name. Any exception is logged and yields null.
 */
package com.calvodex.itsf.common.util;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.FieldValueProvider;
import com.calvodex.itsf.common.fields.IENameFieldDisplayFormatProvider;
import com.calvodex.itsf.common.fields.IENameFieldValueProvider;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class IENameUtils {

    private static final Logger LOGGER = Logger.getLogger(IENameUtils.class.getName());

    private static final String IENAME = "iename";

    private static final String MESSAGE = "message";

    private static final String IENAME_FORMATTED = "iename_formatted";

    /**
     * Captures the shortest run of non-whitespace between two percent signs, e.g. %USERNAME%
     * captures USERNAME.
     */
    private static final Pattern FIELD_PATTERN = Pattern.compile("\\%(\\S+?)\\%", Pattern.MULTILINE);

    private static final FieldValueProvider FIELD_VALUE_PROVIDER = new IENameFieldValueProvider();

    private static final FieldValueProvider DISPLAY_FORMAT_PROVIDER = new IENameFieldDisplayFormatProvider();


    public static String getFormattedMessage(JSONObject data, String field) {
        try {

            // The iename_formatted field reads from the value provider; every other field name
            // reads from the display format provider.
            JSONObject valueList = field.equals(IENAME_FORMATTED) ? FIELD_VALUE_PROVIDER.getValueList(0L) : DISPLAY_FORMAT_PROVIDER.getValueList(0L);

            String ieName = data.optString(IENAME);

            if (ieName == null || ieName.isEmpty()) return "-";

            // getString throws a JSONException when the list has no entry for ieName, and the
            // catch below turns that into a null result.
            String format = I18N.getInstance().getBundle().getString(valueList.getString(ieName));

            if (format == null) {
                String message = data.optString(MESSAGE);
                // Falls back to the first line of the record's message.
                return message != null ? message.split("\n")[0] : "-";
            }

            StringBuilder toReturn = new StringBuilder();
            String displayName = data.optString("displayname", "");
            // For nTSecurityDescriptor, outside iename_formatted, the template is cut one
            // character past %DISPLAYNAME%: Changed %DISPLAYNAME% to %NEWVALUE% keeps its first 22
            // characters (8 + 13 + 1), i.e. up to and including the space after the placeholder.
            if (!field.equals(IENAME_FORMATTED) && displayName.equalsIgnoreCase("nTSecurityDescriptor")) {
                format = format.substring(0, format.indexOf("%DISPLAYNAME%") + "%DISPLAYNAME%".length() + 1);
            }
            Matcher matcher = FIELD_PATTERN.matcher(format);
            int startIndex = 0;

            // Copies the literal text before each placeholder, then its value or -; e.g. User
            // %USERNAME% on %HOST% with data {username: u1} becomes User u1 on -, because host is
            // absent.
            while (matcher.find()) {
                toReturn.append(format.substring(startIndex, matcher.start()));
                String fieldName = matcher.group(1).toLowerCase();
                if (data.has(fieldName)) {
                    toReturn.append(data.get(fieldName));
                } else {
                    toReturn.append("-");
                }
                startIndex = matcher.end();
            }

            // Appends the text after the last placeholder, or the whole template when it has none.
            toReturn.append(format.substring(startIndex));
            return toReturn.toString();

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "exception in getFormattedMessage", e);
        }

        return null;
    }
}
