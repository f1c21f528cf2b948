/*
 * Handles license actions posted as a JSON string in the "request" parameter. DETAILS returns the
 * current license summary. APPLY reads uploaded license files and tries each against the supported
 * license formats; on success it clears technician access caches, restarts log collection and
 * starts the correlation engine. doPost dispatches on OPERATION, applyLicenseByType maps one
 * format attempt to a status code, getLicenseDetails builds the summary JSON, and convertToScript
 * wraps APPLY responses in a script call before writing. Every outcome, errors included, is
 * reported through one ResponseBuilder status that is written at the end.
 */
package com.calvodex.ela.webclient.ember.servlet.admin.license;

import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.EAService;
import com.adventnet.sa.server.logcollector.LogCollectorProcess;
import com.adventnet.sa.server.logcollector.LogCollectorStatus;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ela.server.common.license.LicenseComponents;
import com.calvodex.ela.server.common.license.LicenseHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseActionServlet extends HttpServlet {

    /**
     * Format selectors understood only by applyLicenseByType; the APPLY loop tries them in the
     * order old, Log360, new.
     */
    private static final int NEWFORMAT = 101;
    private static final int OLDFORMAT = 201;
    private static final int LOG360FORMAT = 301;

    private static final long serialVersionUID = 645976548075469523L;

    private static final Logger LOGGER = Logger.getLogger(LicenseActionServlet.class.getName());

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        ClientRequestHandler elaReqHandler = new ClientRequestHandler(request, response);
        elaReqHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder builder = new ResponseBuilder();
        String requestString = elaReqHandler.getRequestParameter("request");
        try {
            JSONObject requestDetails = new JSONObject(requestString);
            // A missing OPERATION leaves this null, so the equalsIgnoreCase call below throws and
            // the final catch answers with status 7427.
            String operation = requestDetails.optString("OPERATION", null);

            if (operation.equalsIgnoreCase("APPLY")) {
                // APPLY answers as plain/HTML so that convertToScript wraps the JSON in a script
                // call to parent.licenseUpdator before writing.
                elaReqHandler.setContentType(ResponseType.PLAINORHTML);
                // Starts as 8001 so that a request with no successful attempt keeps a failure
                // code; successcode is the original code of status 0, used in the comparisons
                // below.
                BaseStatusCode licenseStatusCode = BaseStatusCode.getBaseStatusCode(8001);
                long successcode = BaseStatusCode.getBaseStatusCode(0).getOrgStatusCode();
                try {
                    boolean fileFound = false;
                    List<UploadedFileItem> multiparts = SecurityRequestWrapper.getInstance(request).getMultipartFiles();
                    // Form fields are skipped and every file part is tried, so with several files
                    // licenseStatusCode holds the outcome of the last one processed.
                    for (Object item : multiparts) {
                        DiskFileItem fItem = null;
                        if (item instanceof UploadedFileItem) {
                            fItem = ((UploadedFileItem) item).getDiskFileItem();
                            LOGGER.info("License File name : " + fItem.getName());
                            if (!fItem.isFormField()) {
                                String licenseContent = fItem.getString();
                                int[] allTypes = new int[]{OLDFORMAT, LOG360FORMAT, NEWFORMAT};
                                LOGGER.info("Selected license File name : " +fItem.getName());
                                // Formats are tried in turn and the first success ends the loop;
                                // for example, if the old format fails and Log360 succeeds, the
                                // new format is never tried.
                                for (int type : allTypes) {
                                    licenseStatusCode = applyLicenseByType(type, licenseContent);
                                    if (licenseStatusCode.getOrgStatusCode() != successcode) {
                                        continue;
                                    }
                                    // After a license applies, the static access cache of every
                                    // user listed in ADSTechnicianDelegatedRoles is removed by
                                    // USER_ID.
                                    DataObject dataObject = CommonUtil.getPersistence().get("ADSTechnicianDelegatedRoles", (Criteria) null);
                                    if (!dataObject.isEmpty()) {
                                        Iterator<?> associatedTechs = dataObject.getRows("ADSTechnicianDelegatedRoles");
                                        associatedTechs.forEachRemaining(techsItr -> {
                                            Long userId = (Long) ((Row) techsItr).get("USER_ID");
                                            UserAccessResource.removeUserStaticCache(userId);
                                        });
                                    }
                                    break;
                                }
                                // Set even when every format failed, so the branch below then
                                // reports the code from the last attempt rather than the no-file
                                // 8001.
                                fileFound = true;
                            }
                        }
                    }
                    if (!fileFound) {
                        builder.setStatus(BaseStatusCode.getBaseStatusCode(8001));
                    } else if (licenseStatusCode.getOrgStatusCode() == successcode) {
                        builder.setStatus(licenseStatusCode);
                        builder.setStatus(getLicenseDetails(elaReqHandler.getLocale()));
                        LogCollectorProcess.getInstance().restart(LogCollectorStatus.RESTART_LICENSEAPPLIED);
                        LOGGER.log(Level.INFO, "Starting the correlation engine");
                        EAService.checkAndStartCorrActivityEngine();
                    } else {
                        builder.setStatus(licenseStatusCode);
                    }
                } catch (Exception ex) {
                    builder.setStatus(BaseStatusCode.getBaseStatusCode(8001));
                }
            } else if (operation.equalsIgnoreCase("DETAILS")) {
                builder.setStatus(getLicenseDetails(elaReqHandler.getLocale()));
            } else {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
        } catch(BaseStatusCode statuscode){
            builder.setStatus(statuscode);
        } catch (Exception exp){
            builder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // Written in every case, with the status message resolved for the request locale and the
        // content type chosen above.
        elaReqHandler.writeResponse(convertToScript(elaReqHandler.getContentType(), builder.resolveStatusMsg(elaReqHandler.getLocale()).getResponse()));
    }

    /**
     * IS_SECURITY_ALERT_ENABLED is true only when the SECURITY_HARDENING feature is on and its
     * parameters set IS_LICENSE_BANNER_ENABLED. IS_PRODUCT_LICENSED is true only for a REGISTERED
     * license type. The contact fields come from rebranding strings.
     */
    private JSONObject getLicenseDetails(Locale locale) throws JSONException {
        ProductBundle bundle = ProductBundle.getInstance();
        JSONObject licenseDetails = LicenseHandler.getInstance().getFormatedLicenseDetails(locale);
        JSONObject responseJson = new JSONObject();
        responseJson.put("LICENSE", licenseDetails);
        responseJson.put("SUPPORT_EMAIL", bundle.getRebrandingString("SupportEMail"));
        responseJson.put("SALES_EMAIL", bundle.getRebrandingString("SalesEMail"));
        responseJson.put("TOLL_FREE_NUMBER", bundle.getRebrandingString("TollFree"));
        responseJson.put("IS_SECURITY_ALERT_ENABLED", (FeatureUtil.isFeatureEnabled("SECURITY_HARDENING") && SecurityHardeningHandler.getSecurityHardeningParams().optBoolean("IS_LICENSE_BANNER_ENABLED")));
        responseJson.put("IS_PRODUCT_LICENSED",(LicenseHandler.getInstance().getLicenseType() == LicenseComponents.LicenseType.REGISTERED));
        return responseJson;
    }

    /**
     * For example, a response of {"a":1} under PLAINORHTML becomes
     * <script>parent.licenseUpdator({"a":1})</script>, while JSON responses pass through
     * unchanged.
     */
    private String convertToScript(ResponseType responseType, String response) {
        if (ResponseType.PLAINORHTML == responseType) {
            return new StringBuffer("<script>parent.licenseUpdator(").append(response).append(")</script>").toString();
        }
        return response;
    }

    /**
     * Each case returns status 0 when the handler accepts the content and returns any status code
     * the handler throws unchanged. A false result falls through to 8001, which is also the result
     * for an unknown type.
     */
    private BaseStatusCode applyLicenseByType(int type, String licenseContent) {
        LicenseHandler licensehandler = LicenseHandler.getInstance();
        switch (type) {
            case NEWFORMAT: {
                try {
                    if (licensehandler.upgradeLicenseContentNewFromat(licenseContent)) {
                        return BaseStatusCode.getBaseStatusCode(0);
                    }
                } catch (BaseStatusCode code) {
                    return code;
                }
                break;
            }
            case OLDFORMAT: {
                try {
                    if (licensehandler.upgradeLicenseContentOldFromat(licenseContent)) {
                        return BaseStatusCode.getBaseStatusCode(0);
                    }
                } catch (BaseStatusCode code) {
                    return code;
                }
                break;
            }
            case LOG360FORMAT: {
                try {
                    if (licensehandler.upgradeLicenseContentLog360Fromat(licenseContent)) {
                        return BaseStatusCode.getBaseStatusCode(0);
                    }
                } catch (BaseStatusCode code) {
                    return code;
                }
                break;
            }
        }
        return BaseStatusCode.getBaseStatusCode(8001);
    }

}
