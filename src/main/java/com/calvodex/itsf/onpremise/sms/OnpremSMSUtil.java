/*
 * Copies each recipient in the JSON array, in order, into a string array and hands it with the
 * message to SMSHandler, wrapping the handler's result in a JSONObject.
 */
package com.calvodex.itsf.onpremise.sms;

import com.calvodex.ads.fw.sms.SMSHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnpremSMSUtil {
    public static JSONObject sendSms(String smsMessage, JSONArray sendTo) throws Exception {
        String[] contacts = new String[sendTo.length()];
        for(int i = 0; i < sendTo.length(); i++){
            contacts[i] = sendTo.getString(i);
        }
        return new JSONObject(SMSHandler.sendSMS(contacts, smsMessage));
    }
}
