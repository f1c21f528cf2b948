package com.adventnet.la.webclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ela.server.enterprise.AdminServerUtil;

import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device view of a session on the admin server: the collector (CID) whose devices the
 * session's view shows.
 */
public class ViewUtil {

    private static final Logger LOGGER = Logger.getLogger(ViewUtil.class.getName());

    /**
     * Sets the collector of the session's user's view as CID of the session.
     */
    public static void setViewID(HttpServletRequest request) {
        HttpSession session = request.getSession();
        Object userId = session.getAttribute("USER_ID");
        if (userId == null) {
            return;
        }
        try {
            String cid = AdminServerUtil.getInstance().getUserSpecCollectorId(Long.valueOf(userId.toString()));
            if (cid != null) {
                session.setAttribute("CID", Long.valueOf(cid));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "View of user " + userId + " could not be set", e);
        }
    }

    /**
     * Sets the collector of the view (the collector owning the first resource of the view) as
     * CID of the session; without a view, or for the view of all devices, the user's own.
     */
    public static void setViewIDInAdminServer(Long userId, Long viewId, HttpSession session, HttpServletRequest request, String allDeviceKey) {
        try {
            if (viewId != null) {
                DataObject view = PersistenceDBUtil.getPersistence().get("UserResourceView",
                        new Criteria(Column.getColumn("UserResourceView", "VIEW_ID"), viewId, QueryConstants.EQUAL));
                String resource = view.isEmpty() ? null : (String) view.getFirstValue("UserResourceView", "VIEW_RESOURCE");
                if (resource != null && !"1=1".equals(resource)) {
                    Long cid = AdminServerUtil.getInstance().getCollectorID(Long.valueOf(resource.split(",")[0].trim()));
                    if (cid != null) {
                        session.setAttribute("CID", cid);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "View " + viewId + " could not be read", e);
        }
        setViewID(request);
    }

    /**
     * The access map with each of its collections as a JSON array.
     */
    public static JSONObject accessMapToJSON(Map<String, Collection<?>> accessMap) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Collection<?>> entry : accessMap.entrySet()) {
            json.put(entry.getKey(), new JSONArray(entry.getValue() == null ? null : entry.getValue()));
        }
        return json;
    }
}
