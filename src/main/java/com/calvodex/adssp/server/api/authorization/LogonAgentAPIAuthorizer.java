/*
 * Authorizes logon agent REST calls by an HMAC-SHA256 signature carried in a Basic Authorization
 * header as agentId:hash. isAuthorized builds the signed text with getAuthHashData from the
 * idm-date header, the HTTP method and an allowlisted URI. It then picks the agent's secret key
 * and compares the Base64 of the HMAC, and after that checks the license. On success it sets the
 * current agent id, starts a background update of access time and computer details, and stores the
 * agent's unique mapping id in the session. cleanupTask clears the agent id and feature list held
 * by LogonAgentAPIHandler, and getErrorProperties maps error codes through the same handler.
 */
package com.calvodex.adssp.server.api.authorization;

import com.calvodex.ads.fw.api.RestAPIAuthorization;
import com.calvodex.ads.fw.common.api.RestAPIErrorHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentAPIHandler;
import com.calvodex.adssp.server.configuration.logonagent.util.LogonAgentUtils;
import com.calvodex.adssp.server.configuration.mfa.endpoint.OfflineMFAHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.security.SecurityHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

public class LogonAgentAPIAuthorizer implements RestAPIAuthorization, RestAPIErrorHandler {

	private static Logger logger = Logger.getLogger(LogonAgentAPIAuthorizer.class.getName());

    /**
     * Matching against this list is exact and case-sensitive. A URI that is not listed makes
     * getAuthHashData throw, so such a request fails before any key is looked up.
     */
    private static ArrayList<String> allowedAPIUrls = new ArrayList<String>() {{
            add("/RestAPI/logonagent/getAccessKey");
            add("/RestAPI/logonagent/mfa/addOfflineEnrollment");
            add("/RestAPI/logonagent/mfa/getOfflineEnrollment");
            add("/RestAPI/logonagent/mfa/loadwebclient");
            add("/RestAPI/logonagent/mfa/preauth");
            add("/RestAPI/logonagent/ppe/getDictDetails");
            add("/RestAPI/logonagent/ppe/getPublicKey");
            add("/RestAPI/logonagent/ppe/getPwdPolicy");
            add("/RestAPI/logonagent/ppe/validatePPE");
            add("/RestAPI/logonagent/updateStatus");
            add("/jsp/AgentPasswordSelfservice.jsp");
        }
    };

	@Override
	public boolean isAuthorized(HttpServletRequest request) throws Exception {
		try
		{
			// The text after "Basic " is split as is, with no Base64 decoding. For "agent1:abc"
			// the id is agent1 and the hash is abc. "agent1:" yields one element and throws, while
			// ":abc" yields an empty id that the check below rejects.
			String apiAuthCreds[]	= getBasicAuthorization(request).split(":");
			if(apiAuthCreds == null || apiAuthCreds.length != 2) {
				throw new Exception("INVALID_AUTH_HEADER");
			}
			String agentId		= apiAuthCreds[0];
			String authHash		= apiAuthCreds[1];
			// This is built before the id check, so a bad Content-Type, date or URI fails the
			// request first.
			String authHashData	= getAuthHashData(request);

			if (StringUtil.isEmpty(agentId)) {
				logger.log(Level.WARNING, "LogonAgentAPIAuthorizer :: isAuthorized : Permission denied since agentId is null" );
				throw new Exception("INVALID_AUTH_REQUEST_DATA");
			}

			String secretKey	= null;
			String requestURI	= CommonUtil.getRelativeRequestURI(request);

			// Only the getAccessKey call is verified with the agent's installation key; every
			// other URI uses the agent's access key.
			if ("/RestAPI/logonagent/getAccessKey".equalsIgnoreCase(requestURI)) {
				secretKey	= LogonAgentUtils.getInstallationKey(agentId, false);
            } else {
                secretKey = LogonAgentUtils.getAccessKey(agentId);

                // A preauth call with no access key but with an isDomainMachine parameter gets
                // DOMAIN_NOT_AVAILABLE if the domain is unknown, or if it is a non-domain machine
                // and the local user feature is off. In every other case it still fails at the
                // empty-key check below.
                if (StringUtil.isEmpty(secretKey) && "/RestAPI/logonagent/mfa/preauth".equalsIgnoreCase(requestURI) && request.getParameter("isDomainMachine") != null) {
                    boolean isDomainMachine = Boolean.parseBoolean(request.getParameter("isDomainMachine"));
                    String domainName = request.getParameter("domainName");
                    if (isDomainMachine && !DomainHandler.isDomainExist(domainName)) {
                        logger.log(Level.SEVERE, "LogonAgentAPIAuthorizer :: isAuthorized : Domain not available.");
                        throw new Exception("DOMAIN_NOT_AVAILABLE");
                    }
                    if (!isDomainMachine && !ADSSPPersUtil.isLocalUserFeatureEnabled()) {
                        logger.log(Level.SEVERE, "LogonAgentAPIAuthorizer :: isAuthorized : Local user MFA settings is not enabled.");
                        throw new Exception("DOMAIN_NOT_AVAILABLE");
                    }
                }
            }

			if(StringUtil.isEmpty(secretKey) ) {
				logger.log(Level.SEVERE, "LogonAgentAPIAuthorizer :: isAuthorized : Permission denied since invalid app or Secret key for the app is not yet generated." );
				throw new Exception("INVALID_AUTH_REQUEST_DATA");
			}

			String hmacHash		= SecurityHandler.getHMACHash(secretKey, authHashData, "HmacSHA256");
			if (StringUtil.isEmpty(hmacHash)) return false;

			// The expected value is the Base64 of the bytes of the hash string returned by
			// getHMACHash, not of raw MAC bytes. An empty or mismatched hash returns false rather
			// than throwing.
			if(!authHash.equals(Base64.encodeBase64String(hmacHash.getBytes()))) {
				logger.log(Level.INFO,"LogonAgentAPIAuthorizer :: isAuthorized : Authorization failed due to authorization header mismatch" );
				return false;
			}

			// The id stays set for the rest of the request; cleanupTask clears it.
			LogonAgentAPIHandler.setCurrentAgentId(agentId);

			final String apiURI = CommonUtil.getRelativeRequestURI(request);
			// getAuthHashData has already thrown for URIs outside the list, so this match is
			// non-null.
			String finalApiURI = getAPIURI(apiURI);
			
			Boolean isLicensed	= LicenseComponentUtil.validateLogonAgentLicense(request, finalApiURI);
			if(!isLicensed) {
				// A missing license on preauth gets its own code, apart from the general license
				// error.
				if (finalApiURI.endsWith("/RestAPI/logonagent/mfa/preauth")) {
					throw new Exception("LOGON_AGENT_EMFA_LICENSE_INSUFFICIENT");
				}
				throw new Exception("LOGON_AGENT_LICENSE_INSUFFICIENT");
			}

			// isAuthorized does not wait for these updates. Their failures are only logged and
			// never change the authorization result.
			new Thread() {
				@Override
				public void run() {
					try
					{
						LogonAgentUtils.updateLastAccessTime(agentId);
						LogonAgentAPIHandler.syncAgentComputerDetails(request, agentId, finalApiURI);
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE, "LogonAgentAPIAuthorizer :: isAuthorized : Exception at updateLastAccessTime() - " + e.getMessage() );
					}
				}}.start();
				logger.log(Level.INFO,"LogonAgentAPIAuthorizer :: isAuthorized :  Going to Return True..." );

				request.getSession().setAttribute("UNIQUE_MAPPING_ID", OfflineMFAHandler.getAgentUniqueMappingId(agentId));
				return true;
			} catch (Exception e) {
				logger.log(Level.SEVERE, "LogonAgentAPIAuthorizer :: isAuthorized : Exception - " + e.getMessage() );
				throw e;
			}
		}

		@Override
		public void cleanupTask(HttpServletRequest httpServletRequest,	HttpServletResponse httpServletResponse) {

			LogonAgentAPIHandler.clearCurrentAgentId();
			LogonAgentAPIHandler.clearFeatureList();
		}

		/**
		 * Returns date + method + URI with no separators, such as the idm-date value followed by
		 * "POST/RestAPI/logonagent/updateStatus". The Content-Type must equal
		 * application/x-www-form-urlencoded ignoring case, so a value with a charset suffix is
		 * rejected.
		 */
		private static String getAuthHashData(HttpServletRequest request) throws Exception {
			StringBuilder apiRequestData 	= new StringBuilder();
			String contentType		= request.getHeader("Content-Type");
			if(!StringUtil.isEmpty(contentType) && "application/x-www-form-urlencoded".equalsIgnoreCase(contentType)) {
				String date	= request.getHeader("idm-date");

				if(!StringUtil.isEmpty(date)) {
					SimpleDateFormat rfc2822DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
					rfc2822DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date dateObj	= rfc2822DateFormat.parse(date);
					// The skew is checked in both directions: 89 seconds passes, and 90 seconds or
					// more throws AUTH_FAILED.
					long timeDelay	= Math.abs( new Date().getTime() - dateObj.getTime() );
					if(timeDelay >= 90*1000l){
						logger.log( Level.WARNING,"LogonAgentAPIAuthorizer :: getAuthHashData : Time varies more than 90 seconds : Invalid request or the time is not in sync between the client and ADSelfService Plus server");
						throw new Exception("AUTH_FAILED");
					}
					apiRequestData.append(date);
					apiRequestData.append(request.getMethod());
					String apiURI 	= CommonUtil.getRelativeRequestURI(request);

					apiURI			= getAPIURI(apiURI);
					if(apiURI == null) {
						logger.log(Level.WARNING, "LogonAgentAPIAuthorizer :: URL is not allowed : "+ request.getRequestURI());
						throw new Exception("URI_NOT_ALLOWED - " + request.getRequestURI() );
					}
					apiRequestData.append(apiURI);
				} else {
					logger.log(Level.WARNING,"LogonAgentAPIAuthorizer :: getAuthHashData : Invalid Date header");
					throw new Exception("INVALID_AUTH_REQUEST_DATA");
				}
			} else {
				logger.log(Level.WARNING,"LogonAgentAPIAuthorizer :: getAuthHashData : Invalid Content-Type header");
				throw new Exception("INVALID_AUTH_REQUEST_DATA");
			}
			return apiRequestData.toString();
		}

		/**
		 * The "Basic " prefix is case-sensitive.
		 */
		private static String getBasicAuthorization(HttpServletRequest request) throws IllegalArgumentException {
			String authScheme="Basic ";
			String authzHeader=request.getHeader("Authorization");
			if( !StringUtil.isEmpty(authzHeader) && authzHeader.startsWith(authScheme) ) {
				return authzHeader.substring(authScheme.length());
			} else {
				throw new IllegalArgumentException("INVALID_AUTH_REQUEST_DATA");
			}
		}

		public static String getAPIURI(String requestURI) {
			for(String apiUrl : allowedAPIUrls) {
				if(requestURI.equals(apiUrl)) {
					return apiUrl;
				}
			}
			return null;
		}

		@Override
		public Properties getErrorProperties(String errorCode) {
			return getErrorProperties(errorCode, null);
		}

		@Override
		public Properties getErrorProperties(String errorCode, Properties params) {
			Properties props	= LogonAgentAPIHandler.getErrorProperties(errorCode);
			logger.log(Level.WARNING, "LogonAgentAPIAuthorizer :: getErrorProperties : errorCode - " + errorCode );
			return props;
		}
	}
