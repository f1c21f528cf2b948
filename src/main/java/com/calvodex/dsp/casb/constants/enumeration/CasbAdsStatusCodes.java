/*
 * Catalogue of numeric status codes, grouped as 6000xx, 6001xx, 6002xx and 6003xx plus 699999.
 * Each code has a priority, a severity and an optional link made of text, type and value. The
 * static lookups scan values() and compare with Long.equals; on a miss, getSeverity gives ERROR,
 * getPriority gives 0 and getStatusCodeEnum gives null. The display message is not stored here:
 * getMessage reads DISPLAYTEXT from the ADSResponseStatusCodes row for the code and hands it to
 * the I18N instance with the given params.
 */
package com.calvodex.dsp.casb.constants.enumeration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

public enum CasbAdsStatusCodes {
    /**
     * Every constant passes priority 1. The link fields are null when a code has no link, and
     * linkText() then returns null.
     */
    SUCCESS (0L, 1, CasbAdsStatusCodesSeverity.SUCCESS, null, null, null),
    /**
     * MANAGE_REDIRECT links carry a null link value, while every HELP_REDIRECT link carries a
     * "#"-prefixed value.
     */
    WAITING_FROM_GATEWAY (600001L, 1, CasbAdsStatusCodesSeverity.WARNING, CasbStatusLinkText.MORE_INFO, "MANAGE_REDIRECT", null),
    WAITING_TO_GATEWAY (600002L, 1, CasbAdsStatusCodesSeverity.WARNING, CasbStatusLinkText.MORE_INFO, "MANAGE_REDIRECT", null),
    WAITING_FOR_INIT_SYNC (600003L, 1, CasbAdsStatusCodesSeverity.WARNING, CasbStatusLinkText.MORE_INFO, "MANAGE_REDIRECT", null),
    WAITING_FOR_HTTP_TRAFFIC (600004L, 1, CasbAdsStatusCodesSeverity.WARNING, CasbStatusLinkText.MORE_INFO, "MANAGE_REDIRECT", null),
    GATEWAY_VERSION_MISMATCH (600005L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.UPGRADE, "MANAGE_REDIRECT", null),
    GATEWAY_DISABLED (600007L, 1, CasbAdsStatusCodesSeverity.WARNING, null, null, null),
    GATEWAY_DOWN (600008L, 1, CasbAdsStatusCodesSeverity.ERROR, null, null, null),
    GATEWAY_VERSION_MISMATCH_SYNC_BLOCKED (600009L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.UPGRADE, "MANAGE_REDIRECT", null),
    /**
     * Declaration order is not numeric order here (600006 follows 600009). Lookups match on the
     * code value, so the order only matters to callers that iterate values().
     */
    GATEWAY_COMMUNICATION_FAILURE_ERROR (600006L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600006"),
    GATEWAY_COMMUNICATION_FAILURE_WARNING (600010L, 1, CasbAdsStatusCodesSeverity.WARNING, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600010"),
    GATEWAY_ENABLED (600011L, 1, CasbAdsStatusCodesSeverity.SUCCESS, null, null, null),
    GATEWAY_DELETED(600012L, 1, CasbAdsStatusCodesSeverity.SUCCESS, null, null, null),
    GATEWAY_CREATED(600013L, 1, CasbAdsStatusCodesSeverity.SUCCESS, null, null, null),
    GATEWAY_DISABLED_LICENSE_LIMIT_EXCEEDED(600014L, 1, CasbAdsStatusCodesSeverity.ERROR, null, null, null),


    AGENT_STARTED (600101L, 1, CasbAdsStatusCodesSeverity.SUCCESS, null, null, null),
    AGENT_STOPPED (600102L, 1, CasbAdsStatusCodesSeverity.WARNING, null, null, null),
    AGENT_TCP_PORT_UNAVAILABLE (600103L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600103"),
    AGENT_INSTALLATION_KEY_REGENERATED (600104L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600104"),
    DISK_SPACE_LOW (600105L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600105"),
    AGENT_UNINSTALLED_BGATEWAY_DELETED (600106L, 1, CasbAdsStatusCodesSeverity.WARNING, null, null, null),
    AGENT_UNINSTALLED_BGATEWAY_NOT_DELETED (600107L, 1, CasbAdsStatusCodesSeverity.WARNING, null, null, null),
    DISK_SPACE_AVAILABLE (600108L, 1, CasbAdsStatusCodesSeverity.SUCCESS, null, null, null),

    /**
     * In the 6002xx group only 600201 is SUCCESS; 600203 is a WARNING that still carries a
     * troubleshoot link.
     */
    PROXY_SERVER_STARTED (600201L, 1, CasbAdsStatusCodesSeverity.SUCCESS, null, null, null),
    PROXY_STARTUP_ERR (600202L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600202"),
    PROXY_SERVER_STOPPED (600203L, 1, CasbAdsStatusCodesSeverity.WARNING, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600203"),
    PROXY_SERVER_PORT_UNAVAILABLE (600204L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600204"),
    PROXY_SERVER_FILES_MISSING_OR_CORRUPTED (600205L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600205"),
    PROXY_SERVER_PROXY_CHAIN_FAILURE (600206L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600206"),
    PROXY_SERVER_PAC_SCRIPT_INVALID (600207L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600207"),
    PROXY_SERVER_UNABLE_TO_DOWNLOAD_PAC_SCRIPT (600208L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600208"),


    /**
     * In the 6003xx group every constant except SYNC_SUCCESS is ERROR with a troubleshoot help
     * link.
     */
    SYNC_ERROR (600301L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600301"),
    SYNC_ERROR_CA (600302L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600302"),
    SYNC_ERROR_CK (600303L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600303"),
    SYNC_ERROR_AA (600304L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600304"),
    SYNC_ERROR_AB (600305L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600305"),
    SYNC_ERROR_PROXY_CHAIN_FAILURE (600306L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600306"),
    SYNC_ERROR_PAC_SCRIPT_INVALID (600307L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600307"),
    SYNC_ERROR_UNABLE_TO_DOWNLOAD_PAC_SCRIPT (600308L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600308"),
    SYNC_ERROR_RESTART_REQ_FROM_SERVER (600309L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600301"),
    SYNC_SUCCESS (600310L, 1, CasbAdsStatusCodesSeverity.SUCCESS, null, null, null),
    SYNC_ERROR_POLICY_1 (600311L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600311"),
    SYNC_ERROR_POLICY_2 (600312L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600312"),

    /**
     * This entry sits apart at 699999, and getStatusCodeEnum returns it only for that exact code,
     * not for unlisted ones.
     */
    UNKNOWN_ERROR( 699999L, 1, CasbAdsStatusCodesSeverity.ERROR, CasbStatusLinkText.TROUBLESHOOT, "HELP_REDIRECT", "#600310");

    /**
     * No two constants share a code, so the first match in a scan is the only one. Because the
     * field is a Long, the scans use equals rather than ==.
     */
    Long adsStatusCode;
    Integer priority;
    CasbAdsStatusCodesSeverity severity;
    CasbStatusLinkText link_text;
    String link_type;
    String link_value;

    CasbAdsStatusCodes(Long adsStatusCode, Integer priority, CasbAdsStatusCodesSeverity severity, CasbStatusLinkText link_text, String link_type, String link_value){
        this.adsStatusCode = adsStatusCode;
        this.severity = severity;
        this.priority = priority;
        this.link_text = link_text;
        this.link_type = link_type;
        this.link_value = link_value;
    }

    public Long id(){
        return this.adsStatusCode;
    }

    public CasbAdsStatusCodesSeverity severity(){
        return this.severity;
    }

    /**
     * The label is translated through CasbStatusLinkText.text() only when a link exists; otherwise
     * the result is null.
     */
    public String linkText(){
        return this.link_text == null ? null : this.link_text.text();
    }
    public String linkType(){
        return this.link_type;
    }
    public String linkValue(){
        return this.link_value;
    }

    /**
     * Linear scan: 600105 gives ERROR and 600108 gives SUCCESS. A null argument matches nothing
     * and falls through.
     */
    public static CasbAdsStatusCodesSeverity getSeverity(Long adsStatusCode){
        for(CasbAdsStatusCodes statusCode : values()){
            if(statusCode.adsStatusCode.equals(adsStatusCode)){
                return statusCode.severity;
            }
        }
        //Fall back to ERROR for status codes not listed here.
        return CasbAdsStatusCodesSeverity.ERROR;
    }
    /**
     * This uses the same scan as getSeverity. Since every listed constant has priority 1, the
     * result is 1 for a known code and 0 for an unknown or null one.
     */
    public static Integer getPriority(Long adsStatusCode){
        for(CasbAdsStatusCodes statusCode : values()){
            if(statusCode.adsStatusCode.equals(adsStatusCode)){
                return statusCode.priority;
            }
        }
        return 0;
    }

    /**
     * Reads the ADSResponseStatusCodes row whose STATUS_CODE equals the code and passes its
     * DISPLAYTEXT, together with params, to rb.getString. Any exception along the way is printed,
     * and the method then returns null, so callers must handle a null message.
     */
    public static String getMessage(Long adsStatusCode, String... params) {
        AdapterI18NBase rb = I18NUtils.getInstance();
        String statusMsg = null;
        try{
            DataObject dObj = getDOFromDB(adsStatusCode);
            // The cast treats DISPLAYTEXT as a String. The stored value serves as the lookup key
            // for rb.getString rather than as the final text.
            statusMsg = rb.getString((String) dObj.getFirstRow("ADSResponseStatusCodes").get("DISPLAYTEXT"), params);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return statusMsg;
    }

    /**
     * Builds a select on ADSResponseStatusCodes with STATUS_CODE equal to the code. A
     * DataAccessException is printed and null is returned, and getMessage's own catch then turns
     * that into a null message.
     */
    private static DataObject getDOFromDB(Long adsStatusCode) {
        Table ADSResponse = Table.getTable("ADSResponseStatusCodes");
        SelectQuery sq = new SelectQueryImpl(ADSResponse);
        sq.setCriteria(new Criteria(Column.getColumn("ADSResponseStatusCodes", "STATUS_CODE"), adsStatusCode, QueryConstants.EQUAL));
        // The "*" column with no table name selects every column of the queried table.
        sq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dObj = null;
        try {
            dObj = DBUtils.getPersistence().get(sq);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return dObj;
    }

    /**
     * Returns null for an unlisted or null code, unlike getSeverity and getPriority, which return
     * defaults.
     */
    public static CasbAdsStatusCodes getStatusCodeEnum(Long adsStatusCode){
        for(CasbAdsStatusCodes statusCode : values()){
            if(statusCode.adsStatusCode.equals(adsStatusCode)){
                return statusCode;
            }
        }
        return null;
    }

    /**
     * True only for 600106 and 600107. The constants are the receivers of equals, so a null
     * argument gives false instead of throwing.
     */
    public static Boolean isAgentUninstallCode(Long adsStatusCode){
        if(AGENT_UNINSTALLED_BGATEWAY_DELETED.adsStatusCode.equals(adsStatusCode) || AGENT_UNINSTALLED_BGATEWAY_NOT_DELETED.adsStatusCode.equals(adsStatusCode)){
            return true;
        }
        return false;
    }
}
