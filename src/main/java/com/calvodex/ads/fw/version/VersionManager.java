package com.calvodex.ads.fw.version;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.PredefinedStatusCodes;
import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONObject;

/**
 * Decides whether an integrated installation (for example an MSSP client) can work with this
 * server. An installation is compatible when the BUILD_NUMBER in its health data is the build
 * number of this server.
 */
public class VersionManager {

    private VersionManager() {
    }

    /**
     * @param productId           product id of the installation, used in the failure message
     * @param componentHealthData the installation's health entry; BUILD_NUMBER is read from it
     * @return true when compatible
     * @throws BaseStatusCode (FAILED) when the build number is missing or differs from this server's
     */
    public static boolean isVersionCompatible(Long productId, JSONObject componentHealthData) throws BaseStatusCode {
        String serverBuild = CommonUtil.getBuildNumber();
        String clientBuild = componentHealthData == null ? null : componentHealthData.optString("BUILD_NUMBER", null);
        if (clientBuild == null || serverBuild == null || !clientBuild.trim().equals(serverBuild.trim())) {
            throw BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.FAILED,
                    "Product " + productId + " runs build " + clientBuild + ", server build is " + serverBuild); //No I18N
        }
        return true;
    }
}
