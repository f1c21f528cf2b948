package com.calvodex.ads.fw.feedback;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The feedback settings of the product (ADSFeedbackParams: PARAM_NAME, PARAM_VALUE; e.g.
 * SUPPORT_FORM_URL, TALKBACK_FORM_URL, SUPPORT_MAIL_ADDRESS) and the fields sent with a form.
 */
public class FeedbackUtil {

    private static final Logger LOGGER = Logger.getLogger(FeedbackUtil.class.getName());
    static final int TIMEOUT_MILLIS = 15000;

    /**
     * The values of the named settings; a setting that is not set is left out.
     */
    public static JSONObject getFeedbackParams(String[] paramNames) {
        JSONObject params = new JSONObject();
        try {
            Iterator<?> rows = DBHandler.getPersistenceObject().get("ADSFeedbackParams",
                    new Criteria(Column.getColumn("ADSFeedbackParams", "PARAM_NAME"), paramNames, 8)).getRows("ADSFeedbackParams");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                params.put((String) row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Feedback settings could not be read", e);
        }
        return params;
    }

    /**
     * Whether the site answers (any status below 400).
     */
    public static boolean checkConnection(String site) {
        if (site == null || site.isEmpty()) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(site).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("GET");
            return connection.getResponseCode() < 400;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "No connection to " + site, e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The hidden fields of the feedback forms: the product details of the configured provider
     * (FEEDBACK_PROVIDER_IMPL), else of {@link ADSFeedbackProvider}.
     */
    public static JSONObject getCustomFields() {
        Object provider = ObjectFactory.getInstance().getImpl("FEEDBACK_PROVIDER_IMPL");
        return (provider instanceof ADSFeedbackProvider ? (ADSFeedbackProvider) provider : new ADSFeedbackProvider()).getCustomFieldValues();
    }
}
