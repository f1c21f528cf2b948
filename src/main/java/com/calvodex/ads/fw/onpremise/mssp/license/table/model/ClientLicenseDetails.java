/*
 * Builds the license view of one client from a license details row: it reads the client id, name,
 * license id and expiry, then loads the client's per-component license rows into a status array
 * and one summary status object. The per-status counters are private state filled while the
 * component array is built and read afterwards to pick the summary, so the constructor must build
 * the array before the summary. The message bundle is a static field, so each new instance
 * replaces it for all instances.
 */
package com.calvodex.ads.fw.onpremise.mssp.license.table.model;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.onpremise.mssp.license.CommonLicenseUtils;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.util.OnPremMSSPClientUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientLicenseDetails {

    private static volatile ClientLicenseDetails instance = null;
    private final long clientID;
    private final JSONArray clientComponentsStatusArray;
    private final JSONObject clientLicenseStatus;
    private final int totalClientComponents;
    /**
     * These counters start at zero and change only in getClientComponentStatusObject; statuses 2
     * and 5 both count as failed.
     */
    private int failedClientComponents;
    private int registeredClientComponents;
    private int trialClientComponents;
    private int successClientComponents;
    /**
     * Set when any component reports status 1 and never reset, so one expired component marks the
     * whole client expired.
     */
    private boolean isExpired;
    private final String expiryDate;
    private final String licenseID;
    private final String clientName;
    private static ADSResourceBundle adsResourceBundle;

    public ClientLicenseDetails(Row clientLicenseDetailsRow, ADSResourceBundle resourceBundle) throws Exception {

        // A null bundle falls back to the default bundle from I18N.
        adsResourceBundle = (resourceBundle == null) ? I18N.getInstance().getBundle() : resourceBundle;
        this.clientID = (long) clientLicenseDetailsRow.get("CLIENT_ID");
        this.clientName = OnPremMSSPClientUtil.getClientDetails(clientID).optString("NAME");
        // Counts component rows through its own call to getClientComponentsDataObject, separate
        // from the one in setClientComponentStatusArray.
        this.totalClientComponents = getClientComponentsCount();
        clientComponentsStatusArray = new JSONArray();
        clientLicenseStatus = new JSONObject();
        licenseID = (String) clientLicenseDetailsRow.get("LICENSE_ID");

        // EXPIRY_DATE -1 shows the localized "never" text, 0 shows "-", and any other value is
        // formatted as a millisecond timestamp in the default license date format.
        if ((long) clientLicenseDetailsRow.get("EXPIRY_DATE") == -1) {
            expiryDate = adsResourceBundle.getString("ads.common.text.never");
        } else {
            long expiryDateTimeStamp = (long) clientLicenseDetailsRow.get("EXPIRY_DATE");
            SimpleDateFormat format = new SimpleDateFormat(CommonLicenseUtils.getDefaultDateFormat());
            expiryDate = expiryDateTimeStamp == 0 ?  "-" : format.format(new Date(expiryDateTimeStamp));
        }
        // Order matters: the array step fills the counters and isExpired that
        // setClientLicenseStatus reads; with the calls reversed every client would fall to the
        // fully allocated branch.
        setClientComponentStatusArray();
        setClientLicenseStatus();
    }

    private int getClientComponentsCount() throws DataAccessException {

        DataObject clientComponentLicenseStatusDO = CommonLicenseUtils.getClientComponentsDataObject(clientID);
        return clientComponentLicenseStatusDO.size("FwMSSPCLIENTCOMPONENTDETAILS");
    }

    /**
     * Picks the summary by precedence: expired, then any failed component, then any trial, then
     * any registered, otherwise success. Example: statuses 3, 3, 2 give success 2, failed 1, total
     * 3, so STATUS is 2, the message is the partial allocation text with arguments 2 and 3, and
     * reApplyLicense is true.
     */
    private void setClientLicenseStatus() {

        clientLicenseStatus.put("CLIENT_ID", clientID);
        clientLicenseStatus.put("CLIENT_NAME", clientName);
        clientLicenseStatus.put("DISPLAY_KEY", "ads.common.text.view");
        clientLicenseStatus.put("ACTION", 2);
        if (!isExpired) {
            // This partial allocation message is the default for the non-expired branches; the
            // branches below overwrite it only when no component succeeded, and the all-success
            // branch replaces it outright.
            clientLicenseStatus.put("STATUS_MSG", adsResourceBundle.handleGetObject("ads.mssp.manageclientlicense.status_msg.allocated_to_some_components",
                    new String[]{String.valueOf(successClientComponents), String.valueOf(totalClientComponents)}));
            if (failedClientComponents > 0) {
                clientLicenseStatus.put("STATUS", 2);
                if (successClientComponents == 0) {
                    clientLicenseStatus.put("STATUS_MSG", adsResourceBundle.getString("ads.mssp.manageclientlicense.status_msg.allocation_failed"));
                }
                clientLicenseStatus.put("reApplyLicense", true);
            } else if (trialClientComponents > 0) {
               clientLicenseStatus.put("STATUS", 0);
               if (successClientComponents == 0) {
                   // ACTION stays 2 with the view key unless a trial or registered client has no
                   // successful component, which switches it to 1 with the allocate key.
                   clientLicenseStatus.put("DISPLAY_KEY", "ads.mssp.manageclientlicense.display_key.allocate");
                   clientLicenseStatus.put("ACTION", 1);
                   clientLicenseStatus.put("STATUS_MSG", adsResourceBundle.getString("ads.mssp.manageclientlicense.status_msg.trial_version"));
               }
            } else if (registeredClientComponents > 0) {
                clientLicenseStatus.put("STATUS", 4);
                if (successClientComponents == 0) {
                    clientLicenseStatus.put("DISPLAY_KEY", "ads.mssp.manageclientlicense.display_key.allocate");
                    clientLicenseStatus.put("ACTION", 1);
                    clientLicenseStatus.put("STATUS_MSG", adsResourceBundle.getString("ads.mssp.manageclientlicense.status_msg.registered"));
                }
            } else {
                // Also reached when the client has no component rows, since every counter is then
                // zero.
                clientLicenseStatus.put("STATUS_MSG", adsResourceBundle.getString("ads.mssp.manageclientlicense.status_msg.allocated_successfully"));
                clientLicenseStatus.put("STATUS", 3);
            }
        } else {
            clientLicenseStatus.put("DISPLAY_KEY", "ads.mssp.manageclientlicense.display_key.upgrade");
            clientLicenseStatus.put("STATUS_MSG", adsResourceBundle.getString("ads.mssp.manageclientlicense.status_msp.license_expired"));
            clientLicenseStatus.put("STATUS", 2);
        }
        // Stored once the constructor has fully built the array.
        clientLicenseStatus.put("COMPONENT_STATUS", clientComponentsStatusArray);
    }

    /**
     * Walks the client's component rows, maps each LICENSE_STATUS to a status object and adds a
     * COMPONENT_NAME; the mapping bumps the counters as a side effect.
     */
    private void setClientComponentStatusArray() throws DataAccessException {

        DataObject clientComponentLicenseStatusDO = CommonLicenseUtils.getClientComponentsDataObject(clientID);
        Iterator clientComponentLicenseStatusIterator = clientComponentLicenseStatusDO.getRows("FwMSSPCLIENTCOMPONENTDETAILS");
        while (clientComponentLicenseStatusIterator.hasNext()) {

            Row clientComponentLicenseStatusRow = (Row) clientComponentLicenseStatusIterator.next();
            Row clientComponents = clientComponentLicenseStatusDO.getRow("ADSProducts", clientComponentLicenseStatusRow);
            Object licenseStatus = clientComponentLicenseStatusRow.get("LICENSE_STATUS");
            // A null status becomes -1 and so falls to the trial default; the value is parsed from
            // its string form, so a non-numeric value throws NumberFormatException out of the
            // constructor.
            JSONObject componentLicenseStatus = getClientComponentStatusObject(licenseStatus == null ? -1 : Integer.parseInt(String.valueOf(licenseStatus)));

            Long productId = (Long) clientComponentLicenseStatusRow.get("PRODUCT_ID");
            // The row for the running product takes its name from the product tag; others take
            // DISPLAY_NAME from the ADSProducts row the data object links to this component row.
            componentLicenseStatus.put("COMPONENT_NAME", (productId.equals(CommonUtil.getProductId())) ? CommonUtil.getProductTagName(CommonUtil.getProductId()) : clientComponents.get("DISPLAY_NAME"));
            clientComponentsStatusArray.put(componentLicenseStatus);
        }
    }

    /**
     * Returns a fresh object holding a message key, not translated text, plus the numeric STATUS,
     * and increments the matching counter.
     */
    private JSONObject getClientComponentStatusObject (int license_status) {

        JSONObject clientComponentStatus = new JSONObject();
        // Any unknown status counts as a trial component
        switch (license_status) {
            // Status 1 bumps no counter, yet it still counts in totalClientComponents.
            case 1:
                clientComponentStatus.put("STATUS_MSG", "ads.mssp.integration.manageclientlicense.status.expired");
                clientComponentStatus.put("STATUS", 1);
                isExpired = true;
                break;
            case 2:
                clientComponentStatus.put("STATUS_MSG", "ads.mssp.integration.manageclientlicense.status.failed_to_allocate");
                clientComponentStatus.put("STATUS", 2);
                failedClientComponents++;
                break;
            case 5:
                clientComponentStatus.put("STATUS_MSG", "ads.mssp.integration.manageclientlicense.status.component_down");
                clientComponentStatus.put("STATUS", 5);
                failedClientComponents++;
                break;
            case 4:
                clientComponentStatus.put("STATUS_MSG", "ads.mssp.integration.manageclientlicense.status.registered");
                clientComponentStatus.put("STATUS", 4);
                registeredClientComponents++;
                break;
            case 3:
                clientComponentStatus.put("STATUS_MSG", "ads.common.text.success");
                clientComponentStatus.put("STATUS", 3);
                successClientComponents++;
                break;
            default:
                clientComponentStatus.put("STATUS_MSG", "ads.mssp.integration.manageclientlicense.status.trial");
                clientComponentStatus.put("STATUS", 0);
                trialClientComponents++;
                break;
        }
        return clientComponentStatus;
    }

    public String getLicenseID() {
        return this.licenseID;
    }

    public long getClientID() {
        return this.clientID;
    }

    public String getExpiryDate() { return this.expiryDate; }

    /**
     * Returns the instance's own object, so a key a caller adds, such as ON_HOVER, shows in every
     * later call.
     */
    public JSONObject getClientLicenseStatus() {

        return this.clientLicenseStatus;
    }
}
