package com.adventnet.sym.adsm.common.server.tfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.mfa.authenticators.SSPMobileAppAuthenticator;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Enrollment of the mobile app's one-auth methods (push, fingerprint, QR code, TOTP) per device;
 * the methods themselves are the self-service part's SSPMobileAppAuthenticator.
 */
public class MobileOneAuthHandler extends SSPMobileAppAuthenticator {

    /** Which app methods the user enrolled, for the app installation making the request when it is the app. */
    public static JSONObject getMobileAppAuthRegValues(HttpServletRequest request, Long loginId) {
        JSONObject requestObject = new JSONObject();
        CommonUtil.parseRequest(request, requestObject);
        return getMobileAppAuthRegValues(requestObject, loginId, true);
    }

    public static JSONObject getMobileAppAuthRegValues(Long loginId) {
        return getMobileAppAuthRegValues(new JSONObject(), loginId, false);
    }

    public static String getUniqueToken() {
        return StringUtil.getUniqueToken();
    }

    static DataObject getDeviceEnrollments(String deviceId) throws Exception {
        return CommonUtil.getPersistence().get(SSPMOBILEONEAUTH, new Criteria(Column.getColumn(SSPMOBILEONEAUTH, "DEVICE_ID"), deviceId, QueryConstants.EQUAL));
    }

    /** The methods enrolled from the device (by any user), as a bit mask. */
    public static Long getEnrolledValuesForDevice(String deviceId) throws Exception {
        long modes = 0L;
        for (Iterator it = getDeviceEnrollments(deviceId).getRows(SSPMOBILEONEAUTH); it.hasNext();) {
            Long m = (Long) ((Row) it.next()).get(SSPMOBILEONEAUTH_ENROLLED_MODES);
            modes |= m == null ? 0L : m.longValue();
        }
        return Long.valueOf(modes);
    }

    /** Removes the device's earlier enrollments. */
    public static void removeOldEnrollment(String deviceId) throws Exception {
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(SSPMOBILEONEAUTH, "DEVICE_ID"), deviceId, QueryConstants.EQUAL));
    }

    /** Removes the user's enrollments of those methods on other devices; a method is enrolled on one device. */
    public static void removeOneAuthEnrollment(Long loginId, Long enrolledModes) {
        if (enrolledModes != null && enrolledModes.longValue() != 0L) {
            for (long mode : modeIds) {
                if ((enrolledModes.longValue() & mode) == mode) {
                    removeEnrolledMode(loginId, Long.valueOf(mode));
                }
            }
        }
    }

    /** Clears push notification from the device's enrollments, dropping those left with no method. */
    public static void disenrollForPushNotification(String deviceId) throws Exception {
        DataObject dobj = getDeviceEnrollments(deviceId);
        for (Iterator it = dobj.getRows(SSPMOBILEONEAUTH); it.hasNext();) {
            Row r = (Row) it.next();
            Long m = (Long) r.get(SSPMOBILEONEAUTH_ENROLLED_MODES);
            long left = (m == null ? 0L : m.longValue()) & ~PUSH_NOTIFICATION_ID;
            if (left == 0L) {
                dobj.deleteRow(r);
            } else {
                r.set(SSPMOBILEONEAUTH_ENROLLED_MODES, Long.valueOf(left));
                dobj.updateRow(r);
            }
        }
        CommonUtil.getPersistence().update(dobj);
    }

    /** The request's one-auth token when an enrollment holds it; otherwise an exception. */
    public static String validateAndGetOneAuthToken(HttpServletRequest request) throws Exception {
        String token = request.getParameter("ONE_AUTH_UNIQUE_TOKEN");
        if (token == null || token.isEmpty()) {
            throw new Exception("No one-auth token in the request");
        }
        DataObject dobj = CommonUtil.getPersistence().get(SSPMOBILEONEAUTH, new Criteria(Column.getColumn(SSPMOBILEONEAUTH, "UNIQUE_TOKEN"), token, QueryConstants.EQUAL));
        if (dobj.isEmpty()) {
            throw new Exception("Unknown one-auth token");
        }
        return token;
    }
}
