/*
 * Implements the SMS notification adapter by passing each send request straight to OnpremSMSUtil,
 * while both mobile-number lookups return null without reading the given users, roles or flag.
 */
package com.calvodex.itsf.onpremise.sms;

import com.calvodex.itsf.common.sms.SMSNotificationAdapter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnpremSMSNotificationImpl implements SMSNotificationAdapter {

    @Override
    public JSONObject sendSMS(String smsMessage, JSONArray sendTo) throws Exception {
        return OnpremSMSUtil.sendSms(smsMessage, sendTo);
    }

    @Override
    public JSONArray getUserMobileNumbers(List<Long> selectedUsers) throws Exception {
        return null;
    }

    @Override
    public JSONArray getMobileNumbersBasedOnRoles(List<String> roleIds, boolean isUsers) throws Exception {
        return null;
    }
}
