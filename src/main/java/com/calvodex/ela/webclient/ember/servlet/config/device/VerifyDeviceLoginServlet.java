/*
 * Tests login credentials against a device, choosing the method from the request. Platform "linux"
 * gets an SSH connection, firewall device types get a vendor credential check, local
 * authentication gets a Windows or SMB check, and AS400 authentication gets a sign-on. The JSON
 * "request" parameter has its encrypted fields resolved in place before any value is read. Each
 * path records its outcome on one `ResponseBuilder`, as a status (with a success message on
 * success) or as an extra key, which is then localized and written. A request that matches none of
 * the paths, or fails outside the inner handlers, gets status 7427.
 */
package com.calvodex.ela.webclient.ember.servlet.config.device;

import com.adventnet.sym.linaccess.SSHConnectionProvider;
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.SecureAS400;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.credential.verify.VerifyDeviceCredentialInterface;
import com.calvodex.ela.server.common.smb.SMBObject;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.ela.server.settings.util.WinAccessProvider;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class VerifyDeviceLoginServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(VerifyDeviceLoginServlet.class.getName());
	private static final long serialVersionUID = 1L;

	/**
	 * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if (request != null) {
			try {
				// This bundle supplies the success text only for the SMB and AS400 paths; the SSH
				// path sets a message key directly.
				ADSResourceBundle i18n = I18N.getInstance().getBundle(elarequestHandler.getLocale());
				JSONObject reqJsonObject = new JSONObject(request);
				// resolve encrypted fields
				elarequestHandler.resolveDefaultEncytdFields(reqJsonObject);
				
				// get credential
				HostCredentialHandler hostCredentialHandler = new HostCredentialHandler();
				HostCredential deviceCredential = (HostCredential) hostCredentialHandler.getCustomCredential(reqJsonObject);

				deviceCredential.resolveDomainAndUserName();

				// COMPUTER_NAME and USERNAME are trimmed, so if either key is absent the call
				// throws here and the request gets 7427. A device name containing a comma is
				// refused with 7948 before any connection is tried.
				String deviceName = reqJsonObject.optString("COMPUTER_NAME", null).trim();
				
				if(deviceName.contains(","))
				{
					throw BaseStatusCode.getBaseStatusCode(7948);
				}
				
				String username = reqJsonObject.optString("USERNAME", null).trim();
				// Unlike the user name, the password is not trimmed and is passed exactly as
				// given.
				String password = reqJsonObject.optString("PASSWORD", null);
				String port = JSONUtil.getString(reqJsonObject, "PORT");
				String platform = JSONUtil.getString(reqJsonObject, "PLATFORM");
				String deviceType = JSONUtil.getString(reqJsonObject, "deviceType");
				
				// The platform comparison is case-sensitive: only the exact text "linux" takes the
				// SSH path. The host name is resolved first, so an unknown host is reported as
				// 6914 before any SSH attempt.
				if (platform.equals("linux")) {
					try {
						InetAddress.getByName(deviceName);
						SSHConnectionProvider sshSession = null;
						// An empty PORT leaves the port choice to the provider's shorter
						// constructor. A non-numeric port throws and falls to the generic catch,
						// giving 20235.
						if(!port.isEmpty()){
							sshSession = new SSHConnectionProvider(deviceName,username,password,Integer.parseInt(port));
						}
						else{
							sshSession = new SSHConnectionProvider(deviceName, username, password);
						}
						
						// The session is disconnected only after a successful connect; a refused
						// connect gives 7426.
						if (sshSession.connect()) {
							responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
							responseBuilder.setCustomStatusMsg("ela.statuscode.displaytext.device.verifylogin.success");
							sshSession.disconnect();
						}else {
							responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
						}
					}catch (UnknownHostException e) {
						LOGGER.log(Level.INFO, "In VerifyDevice,DeviceName:" + deviceName + " Unknown Host Exception:"+ e.getMessage());
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(6914));
					}catch (JSchException e) {
						LOGGER.log(Level.INFO, "In VerifyDevice,DeviceName:" + deviceName + " SSH Exception:"+ e.getMessage());
						// The JSch message "Auth Fail" is treated like a refused login (7426);
						// every other JSch error gives 20235.
						if (e.getMessage().equalsIgnoreCase("Auth Fail")) {
							responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
						} else {
							responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(20235L));
						}
					}catch (SftpException e) {
						LOGGER.log(Level.INFO, "In VerifyDevice,DeviceName:" + deviceName +" Sftp Exception:"+ e.getMessage());
						if (e.getMessage().equalsIgnoreCase("Permission Denied")) {
							responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
						}
					}catch(Exception e) {
						e.printStackTrace();
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(20235L));
					}
				}
				else if(isFirewallDevice(deviceType)) {
					String response = verifyCredentials(deviceName, username, password, deviceType);
					responseBuilder.addKeyPair("FIREWALL_DEVICE_VERIFICATION", response);
				}
				else {
					// `isNull` is checked first, so an absent or JSON-null flag counts as false
					// instead of making `getBoolean` throw.
					if (!reqJsonObject.isNull("ISLOCAL_AUTH") && reqJsonObject.getBoolean("ISLOCAL_AUTH")) 
					{
						// A user name with no domain separator is qualified with the device name.
						// For example, device "host1" and user "admin" give "host1\admin", while
						// "CORP\admin" or "admin@corp" are left unchanged.
						if (!username.contains("\\") && !username.contains("@")) {
							username = deviceName + "\\"+ username;
						}
						
						// When this server runs on Windows, `WinAccessProvider` tests the host;
						// otherwise the check is made over SMB.
						if (ServerDetailsBean.getInstance().isWindows()) {
							
							WinAccessProvider wap = new WinAccessProvider();
							int statusCode = wap.testHost(deviceName, username, password);
							// `toHexString` renders the int as unsigned, so negative codes appear
							// as eight-digit strings that can be compared with the hex literals
							// below.
							String errorHex = Integer.toHexString(statusCode);
							// Only status 123 counts as a successful login.
							if(statusCode == 123){
								responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
								responseBuilder.setCustomStatusMsg("ela.statuscode.displaytext.device.verifylogin.success");
							}else{
								// Failures fall into three groups. The hex form 800706ba or any of
								// the listed codes gives 6922. Codes other than 0, 1326 and hex
								// 80070005 give 65535 and are logged with the provider's error
								// text. The remaining codes give 7426.
								List<Integer> serverNotReachableStatusCodes = Arrays.asList(31,53,67,1723);
								
								if(errorHex.equals("800706ba") || serverNotReachableStatusCodes.contains(statusCode)) {
									responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(6922));
									
									}else if(statusCode != 0 && statusCode != 1326 && !errorHex.equals("80070005")) {
										responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
										LOGGER.log(Level.INFO, "VerifyDevice failed for: {0} with the status {1} Error message: {2}", 
												new Object[]{deviceName,statusCode,wap.getErrMsg(statusCode)});
									}else {
										responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
									}
							}
							
						} else {
							try {
								com.calvodex.itsf.common.credential.HostCredential credential = com.calvodex.itsf.common.credential.HostCredentialHandler
									.getCustomCredential(deviceName, username, password);
								SMBObject smbObject = new SMBObject(credential);
								// Success means the ADMIN$ share is visible with this credential.
								// The connection is closed before the result is checked, and any
								// exception during the check counts as 7426.
								boolean isExists = smbObject.isExists("ADMIN$");
								smbObject.close();
								if (isExists) {
									
									responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
									responseBuilder.setCustomStatusMsg(i18n.getString("settings.device.credentials.verify.success"));
									
								}else{
									responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
								}
								
							} catch (Exception e) {
								responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
							}
						}

					} 
					else if (!reqJsonObject.isNull("AS400_AUTH") && reqJsonObject.getBoolean("AS400_AUTH")) {
						
						// Held as `Object` and cast at each use; `SecureAS400` extends `AS400`, so
						// both choices share the same calls.
						Object o = null;
						boolean status = false;
						
						try {
							if (!reqJsonObject.isNull("ENABLE_SSL") && reqJsonObject.getBoolean("ENABLE_SSL")) {
								o = new SecureAS400(deviceName, username, password);
							} else {
								o = new AS400(deviceName, username, password);
							}
							
							((AS400)o).setGuiAvailable(false);
							// The GUI is disabled just before this call so that a bad sign-on
							// returns false or throws instead of prompting.
							status = ((AS400)o).validateSignon();
							
						}
						catch (AS400SecurityException exp) {
							// A security failure adds the library's return code under
							// AS400_ERROR_CODE while status stays false, so the response carries
							// both 7426 and that code.
							responseBuilder.addKeyPair("AS400_ERROR_CODE", exp.getReturnCode());
							exp.printStackTrace();
						}
						catch (Exception exp) {
							exp.printStackTrace();
						}
						
						// After a successful sign-on, the job's date format and separator and the
						// system time zone are added. A failure while reading them is only printed
						// and does not undo the success status.
						if (status) {
							
							try {
								if (o != null) {
									Job job = new Job((AS400)o);
									responseBuilder.addKeyPair("DATE_FORMAT", job.getDateFormat());
									responseBuilder.addKeyPair("DELIMITER", job.getDateSeparator());
									responseBuilder.addKeyPair("TIMEZONE", ((AS400)o).getTimeZone().toZoneId().toString());
								}
							}
							catch (Exception exp) {
								exp.printStackTrace();
							}
							
							responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
							responseBuilder.setCustomStatusMsg(i18n.getString("settings.device.credentials.verify.success"));
						}
						else {
							responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
						}
					}
					else {
						// Neither local nor AS400 authentication was requested, so the request is
						// answered with 7427.
						throw BaseStatusCode.getBaseStatusCode(7427);
					}
				}
			}catch (BaseStatusCode code){
				responseBuilder.setStatus(code);
			}
			 catch (Exception e) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
		} else {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		// Uses the request handler's locale, and runs on every path, including a missing "request"
		// parameter.
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}

	/**
	 * Builds the credential checker for the category named by device_type and maps its numeric
	 * result to a message key; 403 and 599, for example, both map to
	 * "ember_whitelist_unauthorized_user". Codes not listed, and any exception (such as an
	 * unrecognised category), give "Internal_Server_Error". The caller stores the key under
	 * FIREWALL_DEVICE_VERIFICATION without setting a status.
	 */
	public static String verifyCredentials(String device, String userName, String password, String device_type) {

		try {
			VerifyDeviceCredentialInterface device_credential = VerifyDeviceCredentialInterface
					.getInstance(DeviceCategory.getCategory(device_type), device, userName, password);

			int response_code = device_credential.verifyCredential();
			String response_msg;
			switch (response_code) {
			case 200:
				response_msg = "ember_verficationsuccess";
				break;
			case 401:
				response_msg = "ember_invalid_credential";
				break;
			case 403:
			case 599:
				response_msg = "ember_whitelist_unauthorized_user";
				break;
			case 404:
				response_msg = "ember_site_fail_reason4";
				break;
			case 503:
				response_msg = "ember_rest_api_agent_not_installed";
				break;
			case 524:
				response_msg = "ember_rest_api_unreachable";
				break;
			case 525:
				response_msg = "ember_ssl_handshake_error";
				break;
			case 532:
				response_msg = "ember_enable_api_config";
				break;
			case 534:
				response_msg = "ember_ip_address_rejected";
				break;
			default:
				response_msg = "Internal_Server_Error";
			}

			return response_msg;

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage());
			return "Internal_Server_Error";
		}
	}
	
	/**
	 * Matches device_type case-insensitively against the keys of `ELADeviceUtil.firewallDevices`
	 * and ignores the array values. A null device_type matches no key, so it returns false.
	 */
	private static Boolean isFirewallDevice(String device_type) {
		HashMap<String, String[]> firewallDevices = ELADeviceUtil.firewallDevices;
		for (Map.Entry<String, String[]> device : firewallDevices.entrySet()) {
			if (device.getKey().equalsIgnoreCase(device_type)) {
				return true;
			}
		}
		return false;
	}
}
