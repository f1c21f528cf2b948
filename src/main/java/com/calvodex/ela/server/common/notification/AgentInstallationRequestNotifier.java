/*
 * Warns administrators about agent installs waiting for approval. It queries pending collectors in
 * the waiting-for-approval status and joins their names into a localized message.
 * isNotificationAvailable stores the resulting object under key "0" in the inherited notifications
 * map. The check is skipped on an admin server.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AgentInstallationRequestNotifier extends ELANotifier {
    private static String notificationName="AGENT_INSTALLATION_REQUEST";
    private static final String AGENT_INSTALLATION_REQUEST = "0";
    private static Logger logger = Logger.getLogger(AgentInstallationRequestNotifier.class.getName());

    public AgentInstallationRequestNotifier() {
            try {
                notifications.put(AgentInstallationRequestNotifier.AGENT_INSTALLATION_REQUEST, new JSONObject());
            }
            catch(Exception e) {
                logger.log(Level.INFO, "Exception in instantiating class: AgentInstallationRequestNotifier "+e.getMessage());
            }
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {

        JSONObject obj = new JSONObject();
        Boolean isNotificationAvailable = false;
        // On a non-admin server the entry is replaced on every call, so an empty object is stored
        // when nothing is pending.
        if (!ServerDetailsBean.getInstance().isAdminServer()) {
            isNotificationAvailable = this.getPendingRequests(obj);
            notifications.put(AgentInstallationRequestNotifier.AGENT_INSTALLATION_REQUEST, obj);
        }
        return isNotificationAvailable;
    }

    @Override
    public Boolean setNotification(JSONObject jsonObject) throws Exception {
        notifications.put(jsonObject.optString("NOTIFICATION_ID",null), jsonObject);
        return true;
    }

    private Boolean getPendingRequests(JSONObject obj) throws Exception {

        // The message language follows the locale of the default admin user, not the requesting
        // user.
        ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(TechnicianUtil.getDefaultAdminUserID())));
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ITSPendingCollectors")); //No I18N
        sql.addSelectColumn(Column.getColumn("ITSPendingCollectors","PENDING_COLLECTOR_ID")); //No I18N
        sql.addSelectColumn(Column.getColumn("ITSPendingCollectors","NAME")); //No I18N
        Criteria criteria = new Criteria(Column.getColumn("ITSPendingCollectors", "STATUS"), LCStatus.WAITINGFORAPPROVAL.getStatus(), 0); //No I18N
        sql.setCriteria(criteria);
        try {
            DataObject dataObject = DataAccess.get(sql);
            Iterator<?> rows = dataObject.getRows("ITSPendingCollectors"); //No I18N
            String agents=null;
            while(rows.hasNext()) {
                Row row = (Row) rows.next();
                String agent = (String)row.get("NAME"); //No I18N
                // Each name is prepended, so rows A, B, C yield "C, B, A".
                agents = agents == null?agent:agent+", "+agents; //No I18N
            }
            // With no pending rows, obj is left without any fields and the method reports no
            // notification.
            if(agents==null) {
                return false;
            }
            obj.put("ICON", NotificationConstants.Icon.WARNING);    //NO I18N
            // MessageFormat substitutes the joined names into the bundle's template.
            obj.put("MESSAGE", MessageFormat.format(rb.getString("ela.notification_center.agent.pending_install_requests"), agents));    //NO I18N
            obj.put("ACTION_TEXT", "ela.notification_center.check_now");    //NO I18N
            obj.put("ACTION", "agentDown"); //NO I18N
            obj.put("NOTIFICATION_NAME", notificationName);    //NO I18N
            obj.put("IS_ENABLED", true);    //NO I18N
            obj.put("IS_DISMISSABLE", true);   //No I18N
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached only after a query or formatting exception. The error is printed and the check
        // reports no notification.
        return false;
    }

}
