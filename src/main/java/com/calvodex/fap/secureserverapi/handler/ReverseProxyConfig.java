/*
 * Serves the endpoints a forwarding (reverse proxy) server calls: a status update or
 * server-details exchange, certificates, a license check and sync data. Each endpoint first
 * compares the Authorization header, case-insensitively, with a token stored encrypted under
 * AuthtokenFS in DspSecureServerParams. It then builds a map that is sent back as JSON whether the
 * request succeeded or failed. The server-details exchange also stores the proxy's sgskey,
 * encrypted, in the same table.
 */
package com.calvodex.fap.secureserverapi.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.framework.component.admin.connection.secureServer.AESEncryptionUtil;
import com.calvodex.dsp.framework.component.admin.connection.secureServer.SecureServerCertificateGeneration;
import com.calvodex.dsp.framework.component.admin.connection.secureServer.SecureServerConfig;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.io.BufferedReader;
import java.util.Base64;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ReverseProxyConfig {

	private static Logger logger = Logger.getLogger(ReverseProxyConfig.class.getName());
	private static volatile ReverseProxyConfig instance = null;

	private ReverseProxyConfig() {
	}

	/**
	 * Every call takes the lock, so only one instance is created. The private constructor keeps
	 * other classes from making more.
	 */
	public static ReverseProxyConfig getInstance() {
		synchronized (ReverseProxyConfig.class) {
			if (instance == null) {
				instance = new ReverseProxyConfig();
			}
		}
		return instance;
	}

	/**
	 * With action getServerDetails, the Base64 sgskey is read from the JSON body, encrypted,
	 * stored, and the server details are returned. Any other action, including a missing one,
	 * passes the fwdstatus parameter's JSON to the status update and returns an empty map.
	 * Failures are reported under "error".
	 */
	public void forwardingserverStatusUpdate(HttpServletRequest request, HttpServletResponse response) throws Exception {

		logger.log(Level.INFO, "FORWARDING SERVER STATUS UPDATE Started");

		String action = request.getParameter("action");
		String authToken = request.getHeader("Authorization");
		HashMap<Object, Object> responseData = new HashMap<Object, Object>();

		try {

			if (checkauthtoken(authToken)) {

				if ((action != null) && action.equalsIgnoreCase("getServerDetails")) {

					JSONObject jsonData = new JSONObject(extractJSONFromBody(request));
				
					// The key is Base64-decoded here and then encrypted and encoded before
					// storage, so the decoded value itself is never written to the table.
					String sgstoken = new String(Base64.getDecoder().decode((jsonData.getString("sgskey")).getBytes()));

					// Storage failures are only logged inside updateSGStoken, so the server
					// details are still returned.
					updateSGStoken(AESEncryptionUtil.getInstance().encryptAndEncode(sgstoken));
					responseData = SecureServerConfig.getServerDetails();

				} else {

					JSONObject jsonData = new JSONObject(request.getParameter("fwdstatus"));
					SecureServerConfig.forwardingServerStatusUpdate(jsonData);
				}
			} else {
				responseData.put("error", "InvalidAuthToken");
			}

		} catch (Exception ex) {
			responseData.put("error", ex.getMessage());
			logger.log(Level.WARNING, "Exception while sending response to Reverse proxy Server ", ex);
		}
		// The reply is sent on every path, including an invalid token or an exception.
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(responseData));
		logger.log(Level.INFO, "FORWARDING SERVER STATUS UPDATE Finished");
	}

	public void getCertificates(HttpServletRequest request, HttpServletResponse response) throws Exception {

		logger.log(Level.INFO, "FORWARDING SERVER getCertificates Started");
		String authToken = request.getHeader("Authorization");
		HashMap<Object, Object> certificateObject = new HashMap<Object, Object>();
		HashMap<Object, Object> message_response = new HashMap<Object, Object>();
		try {

			if (checkauthtoken(authToken)) {

				// The certificates are nested in the reply as message_response.certificate.
				certificateObject.put("certificate", SecureServerCertificateGeneration.getInstance().getCertificates());

				message_response.put("message_response", certificateObject);
				message_response.put("message_type", "certificate");
				message_response.put("status", "success");
			} else {
				message_response.put("error", "InvalidAuthToken");
			}

		} catch (Exception ex) {
			message_response.put("error", ex.getMessage());
			logger.log(Level.WARNING, "Exception while getting certificates for Reverse proxy Server ", ex);
		}

		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(message_response));

		logger.log(Level.INFO, "FORWARDING SERVER getCertificates Finished");

	}

	public void isFSLicenseValid(HttpServletRequest request, HttpServletResponse response) throws Exception {

		logger.log(Level.INFO, "FORWARDING SERVER isFSLicenseValid Started");

		String authToken = request.getHeader("Authorization");

		HashMap<Object, Object> message_response = new HashMap<Object, Object>();

		// This endpoint has no try block, but checkauthtoken does not throw, because
		// getAuthtokenFromDB catches its own errors.
		if (checkauthtoken(authToken)) {

			HashMap licenseResponse = new HashMap<Object, Object>();
			HashMap license = new HashMap<Object, Object>();

			// A valid token always gets the constant TRUE; no license is looked up here.
			licenseResponse.put("isValid", ReverseProxyConstants.TRUE);
			license.put("license", licenseResponse);
			message_response.put("message_response", license);
			message_response.put("message_type", "license");
			message_response.put("status", "success");

		} else {

			message_response.put("error", "InvalidAuthToken");

		}

		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(message_response));

		logger.log(Level.INFO, "FORWARDING SERVER isFSLicenseValid Finished");

	}

	public void syncdata(HttpServletRequest request, HttpServletResponse response) throws Exception {

		logger.log(Level.INFO, "FORWARDING SERVER syncdata Started");
		String authToken = request.getHeader("Authorization");

		HashMap<Object, Object> syncData = new HashMap<Object, Object>();
		HashMap<Object, Object> message_response = new HashMap<Object, Object>();

		try {
			if (checkauthtoken(authToken)) {

				// The sync details are nested in the reply as message_response.syncdata.
				syncData.put("syncdata", SecureServerConfig.getSyncDetails());
				message_response.put("message_response", syncData);

				message_response.put("message_type", "syncdata");
				message_response.put("status", "success");
			} else {

				message_response.put("error", "InvalidAuthToken");

			}

		} catch (Exception ex) {
			message_response.put("error", ex.getMessage());
			logger.log(Level.WARNING, "Exception while SYNCING DATA to Reverse proxy Server ", ex);
		}

		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(message_response));

		logger.log(Level.INFO, "FORWARDING SERVER syncdata Finished");
	}

	private boolean checkauthtoken(String authtoken) {

		Boolean isvalidauth = false;
		// A null header or a missing stored token (null) makes the check false, since
		// equalsIgnoreCase(null) returns false.
		if (authtoken != null && authtoken.equalsIgnoreCase(getAuthtokenFromDB())) {
			isvalidauth = true;
		}
		return isvalidauth;
	}

	/**
	 * Deleting every sgskey row before adding the new one leaves a single current key after a
	 * successful run. Errors are logged, not rethrown.
	 */
	private static void updateSGStoken(String sgskey) {
		
		try {
			Criteria inetCriteria = new Criteria(Column.getColumn("DspSecureServerParams", "PARAM_NAME"), "sgskey", QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(inetCriteria);

			Row inetRow = new Row("DspSecureServerParams");
			inetRow.set("PARAM_NAME", "sgskey");
			inetRow.set("PARAM_VALUE", sgskey);
			DataObject inetDO = new WritableDataObject();
			inetDO.addRow(inetRow);
			CommonUtil.getPersistence().add(inetDO);
		} catch(Exception ex) {
			logger.log(Level.WARNING, "Exception while setting the Auth_token ", ex);
		}
		
	}
	
	/**
	 * Returns the decrypted token, or null when no row exists or any step fails.
	 */
	private static String getAuthtokenFromDB() {
		String authToken = null;
		
		try {
			SelectQuery sysParamQuery = new SelectQueryImpl(Table.getTable("DspSecureServerParams"));
			sysParamQuery.addSelectColumn(Column.getColumn(null, "*"));
			sysParamQuery.setCriteria(new Criteria(Column.getColumn("DspSecureServerParams", "PARAM_NAME"), "AuthtokenFS", QueryConstants.EQUAL));
			DataObject sysParamObject = CommonUtil.getPersistence().get(sysParamQuery);

			if (!sysParamObject.isEmpty()) {
				// Only the first matching row is read.
				Row sysParamRow = sysParamObject.getFirstRow("DspSecureServerParams");
				String encryptedToken = sysParamRow.get("PARAM_VALUE").toString();
				authToken = AESEncryptionUtil.getInstance().decodeAndDecrypt(encryptedToken);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in getting Auth token for Proxy Server", ex);
		}
				
		return authToken;
	}

	/**
	 * Reads the whole body line by line and rejoins it with the platform line separator, which
	 * JSON parsing treats as whitespace. On a read error it returns "", and the caller's
	 * JSONObject constructor then throws, so the message ends up under "error".
	 */
	private String extractJSONFromBody(HttpServletRequest request) throws Exception {

		String data = "";
		try {

			StringBuilder buffer = new StringBuilder();
			BufferedReader reader = request.getReader();
			String line;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
				buffer.append(System.lineSeparator());
			}
			data = buffer.toString();

		} catch (Exception ex) {

			logger.log(Level.SEVERE, "Exception while extractJSONFromBody :", ex);
		}
		return data;
	}
}
