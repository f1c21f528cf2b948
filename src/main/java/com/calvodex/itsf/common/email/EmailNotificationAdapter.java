package com.calvodex.itsf.common.email;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only handleCustomMacros has a default. Implementations must supply recipient lookup, sending and
 * template formatting.
 */
public interface EmailNotificationAdapter {

    public default String handleCustomMacros(String message) {
        /* by default the message is returned as is; implementations may override this
         * to process custom macros
         */
        return message;
    }

    JSONArray getMailIdsBasedOnRoles(List<String> roleNames, boolean shouldEncrypt) throws Exception;
    JSONArray getUserMailIds(List<Long> userIDs) throws Exception;
    JSONObject sendMail(String subject, String message, JSONArray to ,JSONArray cc) throws Exception;
    String formatMailTemplate(String template) throws Exception;

}
