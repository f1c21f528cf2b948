package com.calvodex.ads.fw.onpremise.requestdata;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Request data of an on-premise installation.
 */
public class OnPremRequestDataImpl {

    /**
     * Puts DATE_FORMAT (TIME_FORMAT and TIME_ZONE) into the data: the server's default pattern,
     * in the given time zone or the server's.
     */
    public void getDateTimeFormat(Long userId, HttpServletRequest request, JSONObject backupDataObject, String timeZone) {
        SimpleDateFormat format = new SimpleDateFormat();
        String zone = timeZone != null ? TimeZone.getTimeZone(timeZone).getID() : TimeZone.getDefault().getID();
        backupDataObject.put("DATE_FORMAT", new JSONObject().put("TIME_FORMAT", format.toPattern()).put("TIME_ZONE", zone));
    }
}
