/*
 * Maps the licence onto endpoint rows and reports licence state to the framework. getLicenseCount
 * reads the allowed count, and updateLicense marks each endpoint id from EndpointDevicesHandler
 * licensed by its position. getServerStatus reads one endpoint's flags, and getLicenseDetial pairs
 * the allowed count with the licensed count. The constructor is private, so the one instance comes
 * from getInstance.
 */
package com.managenegine.datasecurityplus.endpoint.base;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.constants.ConfigurationStatus;
import com.calvodex.dsp.framework.component.base.LicenseDetails;
import com.calvodex.dsp.framework.component.base.LicenseNotifier;
import com.calvodex.dsp.framework.component.base.LicenseType;
import com.calvodex.dsp.framework.utils.LicenseUtil;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.managenegine.datasecurityplus.endpoint.configuration.settings.EndpointDevicesHandler;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The endpoint module's licence: the number of workstations the licence allows
 * (Endpoint/NumberOfWorkstations). Endpoints beyond it, in the order they were added, are
 * disabled; when the count grows they are enabled again.
 */
public class EndpointLicenseNotifier implements LicenseNotifier {

    private static final Logger LOGGER = Logger.getLogger(EndpointLicenseNotifier.class.getName());
    private static volatile EndpointLicenseNotifier instance;

    public static EndpointLicenseNotifier getInstance() {
        if (instance == null) {
            synchronized (EndpointLicenseNotifier.class) {
                if (instance == null) {
                    instance = new EndpointLicenseNotifier();
                }
            }
        }
        return instance;
    }

    private EndpointLicenseNotifier() {
    }

    /** Workstations the licence allows; 0 without a licence for them, and in the free edition. */
    public int getLicenseCount() {
        if (LicenseUtil.isFreeEdition()) {
            return 0;
        }
        String count = LicenseUtil.getLicenseProperty("Endpoint", "NumberOfWorkstations");
        // Only plain digits count: "25" gives 25, while " 25", "-1" or "" give 0.
        return count != null && count.matches("[0-9]+") ? Integer.parseInt(count) : 0;
    }

    @Override
    public Boolean updateLicense() throws Exception {
        int licenseCount = getLicenseCount();
        // The order of this list decides which endpoints keep a licence.
        List<Long> endpoints = EndpointDevicesHandler.getInstance().getEndpointIds();
        for (int i = 0; i < endpoints.size(); i++) {
            // Every endpoint is set on every call, so a bigger count turns licences back on.
            // Example: a count of 3 with five endpoints marks positions 0 to 2 licensed and
            // positions 3 and 4 not.
            EndpointDevicesHandler.getInstance().setLicensed(endpoints.get(i), i < licenseCount);
        }
        // The logged count is the smaller of the licence count and the endpoint total: 3 of 5 in
        // the example.
        LOGGER.log(Level.INFO, "ENDPOINT :: {0} of {1} endpoints licensed", new Object[]{Math.min(licenseCount, endpoints.size()), endpoints.size()});
        return true;
    }

    /** The status of the agent's workstation as an endpoint (its id is the agent's); not configured when it is none. */
    @Override
    public ConfigurationStatus getServerStatus(Long agentId) throws Exception {
        // A null agentId skips the query and is reported as not configured.
        Row row = agentId == null ? null : CommonUtil.getPersistence().get("DspEndpointDetails",
                new Criteria(Column.getColumn("DspEndpointDetails", "ENDPOINT_ID"), agentId, QueryConstants.EQUAL)).getRow("DspEndpointDetails");
        if (row == null) {
            return ConfigurationStatus.NOT_CONFIGURED;
        }
        // The licence flag is checked before IS_ENABLED, so an unlicensed endpoint shows the
        // licence issue even when enabled; a null flag counts as unlicensed.
        if (!Boolean.TRUE.equals(row.get("IS_LICENSED"))) {
            return ConfigurationStatus.DISABLED_LICENSE_ISSUE;
        }
        return Boolean.TRUE.equals(row.get("IS_ENABLED")) ? ConfigurationStatus.ENABLED : ConfigurationStatus.DISABLED;
    }

    @Override
    public LicenseDetails getLicenseDetial() throws Exception {
        LicenseDetails details = new LicenseDetails(EndpointProductNotification.getInstance().getModuleId(), LicenseType.COUNT);
        details.setPurchasedValue((long) getLicenseCount());
        // In use counts licensed endpoints, not all endpoints.
        details.setInUseValue((long) EndpointDevicesHandler.getInstance().getLicensedCount());
        return details;
    }
}
