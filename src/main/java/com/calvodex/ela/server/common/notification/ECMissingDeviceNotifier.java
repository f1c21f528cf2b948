/*
 * Warns about a missing-device count stored for log collections that use the two UEM log formats.
 * The check runs only on a non-admin server, outside demo mode, with UEM integration enabled.
 * getMissingDeviceCount reads the count from the MISSING_DEVICE_COUNT parameter of the matching
 * store configuration. sendPushNotification pushes the entry under key "0" when the count is
 * positive, and otherwise removes the notification by name through PushNotificationUtil.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.notification.pushnotification.PushNotificationUtil;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.calvodex.ela.server.dataenrichment.uem.common.UEMELACommonDataUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ECMissingDeviceNotifier extends ELANotifier {
    /**
     * Used both as NOTIFICATION_NAME and as the name for removing the pushed notification.
     */
    private static final String EC_MISSING_DEVICE = "EC_MISSING_DEVICE_NOTIFIER";
    private static final Logger LOGGER = Logger.getLogger(AgentInstallationRequestNotifier.class.getName());
    private static ECMissingDeviceNotifier instance = null;

    /**
     * Creates one shared instance lazily and without synchronization.
     */
    public static ECMissingDeviceNotifier getInstance() {
        if (instance == null) {
            instance = new ECMissingDeviceNotifier();
        }
        return instance;
    }

    public Boolean isNotificationAvailable(Long user) throws Exception {
        // On the admin server, in demo mode, or without an enabled integration, the method returns
        // false without querying.
        if(!ServerDetailsBean.getInstance().isAdminServer() && !CommonUtil.isDemo()){
            if(UEMELACommonDataUtil.isIntegratedAndEnabled()){
                long missingDeviceCount = getMissingDeviceCount();
                // A zero count, including the 0 returned on any query failure, leaves
                // notifications unchanged and returns false.
                if (missingDeviceCount > 0) {
                    JSONObject obj = new JSONObject();
                    obj.put("NOTIFICATION_NAME", EC_MISSING_DEVICE);
                    obj.put("NOTIFICATION_ID", 0);
                    obj.put("IS_DISMISSABLE", true);
                    obj.put("IS_ENABLED", true);
                    obj.put("ICON", NotificationConstants.Icon.WARNING);
                    // MessageFormat puts the count into the bundle text as argument 0; as a
                    // number, it is formatted with the default locale's grouping, so 1234 can
                    // appear as 1,234.
                    obj.put("MESSAGE", MessageFormat.format(ProductBundle.getInstance().getString("ela.notification_center.endpoint_central_device_missing"), missingDeviceCount));
                    obj.put("ACTION_TEXT", "");
                    obj.put("ACTION", "");
                    notifications.put("0", obj);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean sendPushNotification() {
        try {
            if (isNotificationAvailable(null)) {
                PushNotificationUtil.sendNotification(getNotification(null));
            } else {
                // Removing by name clears an earlier push once the count drops to zero or the
                // server checks no longer pass.
                PushNotificationUtil.removeNotification(EC_MISSING_DEVICE);
            }
        } catch (Exception e) {
            LOGGER.severe(e.getMessage());
        }
        // Always returns false; failures are only logged.
        return false;
    }

    private long getMissingDeviceCount() {
        try {
            // Starts from configured log collections and inner-joins their formats and stored
            // config parameters, so collections that lack either are left out.
            SelectQuery logCollectionQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
            // join type 2: inner join
            logCollectionQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
            logCollectionQuery.addJoin(new Join("ELAConfiguredLogCollection", "ITSStoreConfigParams", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, 2));
            // comparators: 8 is IN, 0 is EQUAL
            logCollectionQuery.setCriteria(
                    new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), new Object[]{LogFormats.UEM.getFormatID(), LogFormats.UEM_CLOUD.getFormatID()}, 8).
                            and(new Criteria(
                                    Column.getColumn("ITSStoreConfigParams", "PARAM_NAME"),
                                    "MISSING_DEVICE_COUNT",
                                    0))
            );
            // Only the parameter columns are selected, and the value is read back as a string.
            logCollectionQuery.addSelectColumn(Column.getColumn("ITSStoreConfigParams", "STORE_CONFIG_ID"));
            logCollectionQuery.addSelectColumn(Column.getColumn("ITSStoreConfigParams", "PARAM_NAME"));
            logCollectionQuery.addSelectColumn(Column.getColumn("ITSStoreConfigParams", "PARAM_VALUE"));
            // Only the first row's value is used, even if several UEM collections match; a value
            // that is not a number throws NumberFormatException, which the catch below turns into
            // 0.
            return Long.parseLong((String) PersistenceDBUtil.getPersistence().get(logCollectionQuery).getFirstValue("ITSStoreConfigParams", "PARAM_VALUE"));
        } catch (Exception exception) {
            LOGGER.log(Level.WARNING, "Exception while querying for missing device count: ", exception);
        }
        return 0L;
    }
}
