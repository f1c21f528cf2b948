package com.calvodex.adssp.server.reports.util;

import com.calvodex.adssp.server.util.ADSSPPersUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Password age and expiry helpers
 *
 * LDAP time attributes are given as Windows file times
 */

public class PasswordAgeUtil {
    /**
     * Status values are returned as strings alongside day counts.
     */
    public static final String EXPIRED = "-1";
    public static final String EXPIRES_TODAY = "0";
    public static final String EXPIRES_TODAY_TEXT = "adssp.reports.adreport.status.expires_today";
    public static final String EXPIRED_TEXT = "adssp.reports.adreport.status.expired";
    
    /**
     * Returns the Remaining days to expire in Days period
     * @param expDateInMillis Expire Date from LDAP
     * @return Returns the remaining days to expire
     */
    public static String getNoOfDaysToExpire(Long expDateInMillis){
        Long currentTimeInMillis = System.currentTimeMillis();
        Long millisToExpire = expDateInMillis-currentTimeInMillis;
        millisToExpire = millisToExpire/1000;//converting to second
        String result = null;
        // Any moment already past counts as expired, even earlier the same day.
        if(millisToExpire<0){
            result = EXPIRED;
        }else{
            
            try {
            // A format/parse round trip truncates both instants to local midnight, so the
            // difference counts calendar days.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

            Date currentDate = (Date)sdf.parse(sdf.format(new Date(currentTimeInMillis)));
            Date expDate = (Date)sdf.parse(sdf.format(new Date(expDateInMillis)));
            if(currentDate.getYear()==expDate.getYear() && currentDate.getMonth()==expDate.getMonth() && currentDate.getDate()==expDate.getDate()){
                result = EXPIRES_TODAY;
            }else{
                long diffInMillis = expDate.getTime()-currentDate.getTime();
                long daysToExpire = diffInMillis/(1000*60*60*24);
                result =String.valueOf(daysToExpire);
            }
            } catch (Exception e) {
                // On failure the result stays null.
                e.printStackTrace();

            }
        }
        return result;
    }

    /**
     * Returns absolute time from LDAP
     * @param fileTime LDAP Time
     * @return Absolute time
     */
    public static Long getTimeForPwdProp(Long fileTime){
        // File time counts 100-nanosecond ticks, so dividing by 10000 gives milliseconds;
        // 10,000,000 ticks become 1000 ms.
        Long systemTime=fileTime/10000;
        Calendar calendar = Calendar.getInstance();

        if(ADSSPPersUtil.isThaiCalendarEnabled()){
            // 2144 is 1601 plus 543.
            calendar.set(2144, 0, 1, 0, 0, 0);                //For Thailand Calendar year
        }else{
            // Year 1601 is the origin of Windows file time.
            calendar.set(1601, 0, 1, 0, 0, 0);
        }
        calendar.set(Calendar.MILLISECOND, 0);
        // The time is computed only after this call, so the origin fields are read as GMT
        // midnight.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        Long millis=calendar.getTimeInMillis();
        systemTime=systemTime+millis;
        return(systemTime);
    }

    /**
     * Returns No of days in Days period
     * @param fileTime LDAP Time
     * @return no of days
     */
public static long getNoOfDays(Long fileTime){
        fileTime=getTimeForPwdProp(fileTime);
        Calendar currDate = Calendar.getInstance();
        currDate.setTimeInMillis(System.currentTimeMillis());
        Calendar laterDate = new GregorianCalendar();
        // set() keeps the current millisecond field, and earlierDate gets its own. The rounding
        // below absorbs that difference.
        laterDate.set(currDate.get(Calendar.YEAR), currDate.get(Calendar.MONTH), currDate.get(Calendar.DATE), 0, 0, 0);
        Calendar setDate = Calendar.getInstance();
        setDate.setTimeInMillis(fileTime);
        Calendar earlierDate = new GregorianCalendar();
        earlierDate.set(setDate.get(Calendar.YEAR), setDate.get(Calendar.MONTH), setDate.get(Calendar.DATE), 0, 0, 0);
        long duration = laterDate.getTimeInMillis() - earlierDate.getTimeInMillis(); //diff in millisecs
        // Adding one hour before dividing absorbs a 23-hour daylight-saving day. 7 days containing
        // one such day is 167 h, plus 1 h is 168 h, giving 7.
        long nDays = (duration + 1000 * 60 * 60) / (1000 * 60 * 60 * 24);
        return nDays;
    }
}
