/*
 * Looks up SMS recipients and sends SMS messages through the adapter registered as
 * SMS_NOTIFICATION_IMPL. The template-based sendSMS reads the users assigned to the template with
 * type SMS_TO. When there are any, it combines role-based numbers from the template's SMS macros
 * and those users' numbers with the template's existing recipients before sending. The other
 * methods forward straight to the adapter.
 */
package com.calvodex.itsf.common.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplate;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.sms.SMSNotificationAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * This class contains SMS notification util functions.
 */
public class SMSUtils {

    public static JSONObject sendSMS(String message, JSONArray sendTo) throws Exception {
        return ((SMSNotificationAdapter) ObjectFactory.getInstance().getImpl("SMS_NOTIFICATION_IMPL")).sendSMS(message, sendTo);
    }

    /**
     * Changes the template itself: the combined numbers are stored back as its SMS recipients
     * before the send. When no user is assigned with type SMS_TO, role macros are not resolved
     * either, and only the template's existing numbers are used.
     */
    public static JSONObject sendSMS(NotificationTemplate notificationTemplate, boolean includeCurrentUser) throws Exception {
        DataObject notificationDO = DBHandler.getPersistenceObject().get("ITSFProductUserNotificationsTemplateVsUser", new Criteria(Column.getColumn("ITSFProductUserNotificationsTemplateVsUser", "NOTIFICATION_TEMPLATE_ID"), notificationTemplate.getTemplateId(), 0).and(new Criteria(Column.getColumn("ITSFProductUserNotificationsTemplateVsUser", "TYPE"), "SMS_TO", 0)));
        if (!notificationDO.isEmpty()) {
            Iterator userIterator = notificationDO.getRows("ITSFProductUserNotificationsTemplateVsUser");
            List<Long> sendToUser = new ArrayList();
            while (userIterator.hasNext()) {
                Row templateUserRow = (Row) userIterator.next();
                Long userId = (Long) templateUserRow.get("USER_ID");
                sendToUser.add(userId);
            }
            JSONArray mobileNumbers = JSONUtil.concatJSONArray(getMobileNumbersBasedOnRoles(NotificationUtils.getRolesList(notificationTemplate.getToSmsMacros()), includeCurrentUser), getUserMobile(sendToUser));
            notificationTemplate.setToSmsMobiles(JSONUtil.concatJSONArray(mobileNumbers, notificationTemplate.getToSmsMobiles()));
        }
        return ((SMSNotificationAdapter) ObjectFactory.getInstance().getImpl("SMS_NOTIFICATION_IMPL")).sendSMS(notificationTemplate.getSmsContent(), notificationTemplate.getToSmsMobiles());
    }

    public static JSONArray getMobileNumbersBasedOnRoles(List<String> roles, boolean includeCurrentUser) throws Exception {
        return ((SMSNotificationAdapter) ObjectFactory.getInstance().getImpl("SMS_NOTIFICATION_IMPL")).getMobileNumbersBasedOnRoles(roles, includeCurrentUser);
    }

    public static JSONArray getUserMobile(List<Long> userIds) throws Exception {
        return ((SMSNotificationAdapter) ObjectFactory.getInstance().getImpl("SMS_NOTIFICATION_IMPL")).getUserMobileNumbers(userIds);
    }

}
