/*
 * Authorizes password sync agent calls by a time-based OTP and by checking that the calling
 * machine is a domain controller of the named domain. isAuthorized reads the domain, the machine
 * names, the Time header and the otp parameter. It takes the agent version from the
 * ADSAgentDetails table or, failing that, from the request, and passes these values to
 * verifyAgent. verifyAgent checks the clock skew, regenerates the OTP with getCurrentOTP and
 * compares it, then checks the domain. Any failure is thrown as an exception whose message is the
 * localized text of the key verifyAgent returns.
 */
package com.calvodex.adssp.server.api.authorization;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.DCConfiguration.DCConfigUtil;
import com.calvodex.ads.fw.agent.passwordmanager.PMHandler;
import com.calvodex.ads.fw.api.RestAPIAuthorization;
import com.calvodex.ads.fw.common.api.RestAPIErrorHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.util.OTPUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class PasswordSyncAgentAPIAuthorizer implements RestAPIAuthorization, RestAPIErrorHandler {
    private static Logger logger = Logger.getLogger(PasswordSyncAgentAPIAuthorizer.class.getName());

    @Override
    public boolean isAuthorized(HttpServletRequest request) throws Exception {
    try {
        ADSResourceBundle rb                    = I18N.getInstance().getBundle(request);
        String             domainNameFromPSA    = request.getParameter("domainName");
        String             domainName           = DomainHandler.getMatchingDomainName(domainNameFromPSA);
        String             machineName          = request.getParameter("machineName");
        String             machineFQDName       = request.getParameter("machineFQDName");
        String             time                 = request.getHeader("Time");
        String             otp                  = request.getParameter("otp");
        boolean            isBackwardCompatibility = ADSSPPersUtil.getSymParamInBool("IS_PSA_BACKWARD_COMPATIBILITY");

        // Versions below 2.2 get 6-character OTPs from getCurrentOTP. Unless the backward
        // compatibility parameter is set, only OTPs of 16 or more characters pass this check.
        if(!isBackwardCompatibility && otp.length() < 16) {
            logger.log(Level.SEVERE, "PasswordSyncAgentAPIAuthorizer :: isAuthorized : Older version PSA not Supported");
            throw new Exception(rb.getString("adssp.pwd_sync_agent.verification.verification_failed"));
        }

        // The stored version is looked up by the domain name exactly as sent, while verifyAgent is
        // given the matched domain name.
        String version  =  getVersion(domainNameFromPSA, machineName);

        // With no stored or sent version, "0" is used, which leads to a 6-character OTP.
        if(StrUtil.isEmpty(version) || version.equals("0")){
            version  = request.getParameter("version");
            version  = StrUtil.isEmpty(version) ? "0" : version;
        }
            
        logger.log(Level.SEVERE, "PasswordSyncAgentAPIAuthorizer :: isAuthorized : Sync Agent Version - "+version+", PSA Backward Compatibility - "+isBackwardCompatibility);

        // Both the short name and the FQDN are passed, so the domain check can match either one.
        ArrayList<String> allowedDCList = new ArrayList<>();
        allowedDCList.add(machineName);
        allowedDCList.add(machineFQDName);

        JSONObject verificationResult = verifyAgent(domainName, allowedDCList, time, otp, version);
        if(!verificationResult.optBoolean("STATUS")){
            logger.log(Level.SEVERE, "PasswordSyncAgentAPIAuthorizer :: isAuthorized : API verification failed -" + verificationResult.optString("MESSAGE"));
            // The message is a resource key; "SUCCESS" never reaches this point because it comes
            // only with a true status.
            throw new Exception(rb.getString(verificationResult.optString("MESSAGE")));

        }else {
            return true;        
        }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "PasswordSyncAgentAPIAuthorizer :: isAuthorized : Exception - ", e);
            throw e;
        }
    }

        /**
         * Returns the VERSION column of the row matching both domain and machine; isAuthorized
         * treats an empty result or "0" as no stored version.
         */
        public static String getVersion(String domainName,String machineName) throws Exception{
            try{
            Criteria crit = new Criteria(new Column("ADSAgentDetails","DOMAIN_NAME"), domainName, 0);

            crit          = crit.and(new Criteria(new Column("ADSAgentDetails","MACHINE_NAME"), machineName, 0));
            
            String      agentVersion = (String) DBUtil.getColumnValue("ADSAgentDetails", "VERSION", crit);    //No I18N
        
            return agentVersion;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "PasswordSyncAgentAPIAuthorizer :: getVersion : Exception - " + e.getMessage(), e);
                throw e;
            }
        }

    @Override
    public void cleanupTask(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {}

    /**
     * Never throws. It returns STATUS and a MESSAGE that is either a resource key or "SUCCESS".
     * The time is epoch seconds, and a non-numeric value ends in the unexpected_error key.
     */
    private static JSONObject verifyAgent(String domainName,ArrayList allowedDCList,String time,String otpFromReq, String version) 
    {
        JSONObject result	= new JSONObject();
        Boolean status      = false;
        String  statusMsg   = "";

        try{
            if(!StrUtil.isEmpty(time)){
                Long  requsetTime =  Long.valueOf(time);      
                // The window is strict on both sides: a skew of 44 seconds passes and 45 fails.
                if((((new Date().getTime() / 1000) - requsetTime) < 45) && ((requsetTime - (new Date().getTime() / 1000)) < 45))
                {
                    String generatedOtp = getCurrentOTP(requsetTime,version);

                    // An empty OTP means getCurrentOTP found no secret key or hit an error.
                    if (generatedOtp.isEmpty()) {
                        statusMsg =  "adssp.pwd_sync_agent.verification.verification_failed";
                    }
                    else if (generatedOtp.equalsIgnoreCase(String.valueOf(otpFromReq))) {
                        if(!DCConfigUtil.isDCExistInDomain(domainName, allowedDCList)) {
                            statusMsg = "adssp.pwd_sync_agent.verification.invalid_domain";
                        }
                        else{
                       	status    = true;
                        statusMsg  = "SUCCESS";
                        }
                   }
                   else {
                    statusMsg =  "adssp.pwd_sync_agent.verification.verification_failed";
                   }
                }
                else {
                    logger.log( Level.SEVERE,"PMHandler :: verifyAgent : Time varies more than 45 seconds: Invalid request or the time is not in sync between the domain controller and ADSelfService Plus server");
                    statusMsg =  "adssp.pwd_sync_agent.verification.invalid_time_setting";
                }
            }
        else {
            logger.log(Level.SEVERE,"PMHandler :: verifyAgent : Invalid Date header received from Agent");
            statusMsg =  "adssp.pwd_sync_agent.verification.verification_failed";
        }
 
        }catch(Exception e) {
            statusMsg =  "adssp.pwd_sync_agent.verification.unexpected_error";
            logger.log(Level.SEVERE,"Exception occurred while computing the OTP for updating Sync agent details" + e.getMessage(),e);
        }

        result.put("STATUS",status);
        result.put("MESSAGE",statusMsg);

        return result;
    }

    /**
     * The raw seconds value is fed to OTPUtil as 8 big-endian bytes, with the secret key as ASCII
     * bytes. Version "2.1" gives length 6 and "2.2" gives 16, and "2.10" parses as 2.1, so it
     * gives 6. A version that does not parse as a number, or any other error, returns an empty
     * string.
     */
    private static String getCurrentOTP(long time,String version){
        try {
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.putLong(time);
            byte[] timeBytes = buffer.array();

            JSONObject otpDetails = PMHandler.getOTPAlgorithm(); // algorithm and secret key used to derive the agent OTP

            if (otpDetails == null || StrUtil.isEmpty(otpDetails.optString("SECRET_KEY"))) {
                logger.log(Level.SEVERE, "OTP details Empty - Failed");
                return "";
            }

            String accessKeyStr     =  otpDetails.optString("SECRET_KEY");
            byte[] accessKeyBytes   = accessKeyStr.getBytes(StandardCharsets.US_ASCII);
            int otpLength           = (Float.parseFloat(version) >= 2.2) ? 16:6;

            return  OTPUtil.generateOTP(timeBytes, (String) otpDetails.get("ALGORITHM"), accessKeyBytes,otpLength);
        }catch (Exception e) {
            logger.log(Level.SEVERE,"Exception occurred while computing the OTP for updating Sync agent details" + e.getMessage(),e);
            return "";
        }		
    }

    @Override
    public Properties getErrorProperties(String errorCode) {
        return getErrorProperties(errorCode, null);
    }

    /**
     * The error code goes under STATUS_MSG and STATUS is always "Failed"; the one-argument form
     * delegates here.
     */
    @Override
    public Properties getErrorProperties(String errorCode, Properties params) {
        Properties props = new Properties();
        try{
            props.put("STATUS_MSG", errorCode);
            props.put("STATUS", "Failed");
            logger.log(Level.SEVERE, "RadiusMFAAPIAuthorizer :: getErrorProperties : errorCode - " + errorCode);
        }catch (Exception ex){
            logger.log(Level.SEVERE, ":: Exception in the getErrorProperties::" + ex.getMessage(), ex);
        }

        return props;
    }
}
