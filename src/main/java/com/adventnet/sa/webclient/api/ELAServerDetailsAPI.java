/*
 * Answers a POST with JSON describing this server for a remote caller. The response says whether
 * Elasticsearch is supported and gives the build number. When Elasticsearch runs unbundled, it
 * also gives the node name, transport port and OS. The admin-server and distributed flags follow.
 * The caller must pass APIUtil's RSA-encrypted super admin check or call from the same host.
 * Success sets STATUS_CODE 0 and a handled failure sets 7428, both in the JSON body.
 */
package com.adventnet.sa.webclient.api;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ELAServerDetailsAPI extends HttpServlet {

	private static final long serialVersionUID = -849114239420001788L;
	private static final Logger LOGGER = Logger.getLogger(ELAServerDetailsAPI.class.getName());

	/**
	 * Post Method to process the action
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		JSONObject jsonResponse = new JSONObject();
		try {
			try{
				APIUtil.isUserAuthenticated(request, APIUtil.CRYPTOGRAPHY_USED.ENCRYPTION_RSA);

				String esSupported = CommonUtil.getProductParamValue("ELASTICSEARCH_SUPPORTED");
				// A missing parameter is reported as boolean false; a present one is reported as
				// its stored string.
				jsonResponse.put("ELASTICSEARCH_SUPPORTED", esSupported == null ? false : esSupported);

				// Cluster details are added only when the parameter parses as true and
				// Elasticsearch is not bundled.
				if (Boolean.parseBoolean(esSupported) && !DAEUtils.isBundled) {

					jsonResponse.put("CHILD_NODE_NAME", ESClusterUtil.getLocalhostNodeName());
					jsonResponse.put("ES_TCP_PORT", Node.getDaeProperties().getProperty("node.transport.local.port"));

					// current ELA server OS
					String elaserverOS = System.getProperty("os.name").contains("Windows") ? "Windows" : "Linux";
					// Any OS name that does not contain "Windows" is reported as Linux.
					jsonResponse.put("ELA_SERVER_OS", elaserverOS);

					if (!DAEUtils.isBundled && elaserverOS.equalsIgnoreCase("Windows")) {
						jsonResponse.put("SHARED_REPO_LOCATION", DAEUtils.getSharedRepoPath());
					}
				}
				// The build number is read from troubleshooting/build.properties under the product
				// folder and must parse as an int.
				jsonResponse.put("BUILD_NUMBER",
						Integer.parseInt(PropertiesHandler
								.getPropertyValue(DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "troubleshooting" + File.separator + "build.properties", "buildnumber").toString()));
				
				LOGGER.log(Level.INFO,"ELA server details is : "+jsonResponse.toString());
				jsonResponse.put("STATUS_CODE", 0);

			} catch (Exception exp) {
				// The exception message is parsed as JSON, the form APIUtil's errors take. The
				// resulting error object replaces every detail gathered so far.
				jsonResponse = new JSONObject(exp.getMessage());
				// Code "00007" is APIUtil's refusal of a non-local request without USERNAME. Its
				// message becomes the localized upgrade text, using the request's own locale when
				// I18NUtil returns none.
				if(jsonResponse.optString("ERROR_CODE").equals("00007")) {
					Locale locale = I18NUtil.getLocale(request);
					if(locale	==	null)
					{
						locale =	request.getLocale();
					}
					jsonResponse.put("STATUS_MESSAGE",ProductBundle.getInstance().getString(locale, "ela.compatibility.log360.upgrade"));
				}
				jsonResponse.put("STATUS_CODE", 7428);
				LOGGER.log(Level.SEVERE,"Exception while sending ELA server details  : ",exp);
			}
			
			// The distributed flags are added both on success and after a handled failure.
			addDistributedParams(jsonResponse);
			response.setContentType(ResponseType.APPLICATIONJSON.getResponseType());
			PrintWriter out = response.getWriter();
			out.println(jsonResponse);
			out.flush();

		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	
	
	private static void addDistributedParams(JSONObject jsonResponse) {
		jsonResponse.put("IS_ADMIN_SERVER", ServerDetailsBean.getInstance().isAdminServer());
		jsonResponse.put("IS_DISTRIBUTED", ServerDetailsBean.getInstance().isDistributedSetup());
	}
}
