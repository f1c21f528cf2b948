/*
 * Adds a DATE_FORMAT entry to the backup data object, holding a combined date-and-time pattern and
 * a time zone ID. The format is read from the session attribute CUSTOM_DATE_FORMAT, stored there
 * either as a HashMap or as a JSONObject; when there is no request or no such attribute, it comes
 * from TimeZoneUtil for the user id given by UserHandler.
 */
package com.calvodex.adssp.server.api.adsf;

import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.onpremise.requestdata.OnPremRequestDataImpl;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADSRequestDataImpl extends OnPremRequestDataImpl {


    @Override
    public void getDateTimeFormat(Long userId, HttpServletRequest request, JSONObject backupDataObject, String timeZone){
        JSONObject dateJson = new JSONObject();
        if(request!=null){
            HttpSession session = request.getSession();
            Object dateMap = session.getAttribute("CUSTOM_DATE_FORMAT");
            if(dateMap!=null){
                if(dateMap instanceof HashMap){
                    HashMap dateFormatMap=(HashMap)dateMap;
                    SimpleDateFormat simpleDateFormat = (SimpleDateFormat)dateFormatMap.get("simpleDateFormat");
                    // The map constructor may convert values as it copies them, so the formatter
                    // is put back afterwards to keep the SimpleDateFormat instance that the final
                    // cast needs.
                    dateJson = new JSONObject(dateFormatMap);
                    dateJson.put("simpleDateFormat",simpleDateFormat);
                }else{
                    dateJson =(JSONObject)dateMap;
                }
            }else{
                dateJson = TimeZoneUtil.getCustomDateFormat(UserHandler.getUserId());
            }
        }else{
            dateJson = TimeZoneUtil.getCustomDateFormat(UserHandler.getUserId());
        }

        // For dateFormat dd/MM/yyyy and timeFormat HH:mm, TIME_FORMAT becomes "dd/MM/yyyy HH:mm",
        // and a missing key reads as an empty string. TIME_ZONE is the ID of the formatter's own
        // time zone.
        backupDataObject.put("DATE_FORMAT",new JSONObject().put("TIME_FORMAT",dateJson.optString("dateFormat")+" "+dateJson.optString("timeFormat")).put("TIME_ZONE",TimeZone.getTimeZone(((SimpleDateFormat)dateJson.opt("simpleDateFormat")).getTimeZone().getID()).getID()));
    }
}
