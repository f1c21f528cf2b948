/*
 * Admin helpers that read and write server connection settings: proxy details in the
 * ADSProxySettings table, a browser-launch flag in a conf file, a boot-start flag shared between
 * the OS service and a SyM parameter, and integrated-product connection entries kept through
 * JumpToHandler. addProductDetails checks that a product can be reached before saving it, using
 * testSDPConnection for the help-desk product, which in turn calls callSDPAPI to send one HTTP
 * request to that product's requests endpoint. The remaining methods are independent one-shot
 * actions, and the class itself holds only a logger and constant keys.
 */
package com.calvodex.adssp.server.admin;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.start.StartupUtil;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConnectionHandler {

	private static Logger logger = Logger.getLogger(ConnectionHandler.class.getName());

	/**
	 * Column names read from the proxy row; each one becomes a key in the JSON that
	 * getProxySettings returns.
	 */
	static private final String[] PROXY_PARAMS = { "SERVER_NAME", "PORT", "USER_NAME", "PASSWORD" };

	/**
	 * HOST, PORT, PROTOCOL and CONTEXT serve both as Properties keys for getAddOnRow and
	 * addProductDetails and as JSON keys in product settings.
	 */
	public static final String HOST = "HOST";
	public static final String PORT = "PORT";
	public static final String PROTOCOL = "PROTOCOL";
	public static final String CONTEXT = "CONTEXT";
	public static final String PRODUCT_NAME = "PRODUCT_NAME";

	/**
	 * Returns an empty object both when the table has no row and when the read fails, so callers
	 * cannot tell these apart; otherwise each PROXY_PARAMS key is present, with null columns
	 * mapped to an empty string.
	 */
	public static JSONObject getProxySettings() {
		JSONObject json = new JSONObject();
		try {
			DataObject obj = CommonUtil.getPersistence().get("ADSProxySettings", (Criteria) null);
			if (!obj.isEmpty()) {
				Row r = obj.getRow("ADSProxySettings");
				for (String key : PROXY_PARAMS) {
					String rowValue = (String) r.get(key);
					json.put(key, (rowValue != null ? rowValue : ""));
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting proxy details from DB");
		}
		return json;
	}

	/**
	 * The connection is tested only when IS_ENABLED is true; if that test throws, setProxySettings
	 * is never reached, so a failing enabled proxy is not stored, while a disabled one is saved
	 * untested.
	 */
	public static void updateProxySettings(final JSONObject proxySettings) throws Exception {
		if (proxySettings.getBoolean("IS_ENABLED")) {
			ProxyHandler.testConnection(proxySettings);
		}
		ProxyHandler.setProxySettings(proxySettings);
	}

	/**
	 * Defaults to true: only an explicit false in any letter case disables launching, so a missing
	 * key or a value such as no both give true.
	 */
	public static Boolean getDefaultClientSettings(){
		Properties props = StartupUtil.getProperties("../conf/client_params.conf");
		String launchBrowser = props.getProperty("LAUNCH_BROWSER_CLIENT");
		return launchBrowser == null || !launchBrowser.equalsIgnoreCase("false");
	}
	
	/**
	 * Stores the text true or false from Boolean.toString; a null argument throws
	 * NullPointerException before anything is written.
	 */
	public static void setDefaultClientSettings(final Boolean launchDefaultBrowser){
		final Properties props = new Properties();
		props.setProperty("LAUNCH_BROWSER_CLIENT", launchDefaultBrowser.toString());
		StartupUtil.storeProperties(props, "../conf/client_params.conf");
	}
	
	/**
	 * Picks the flag from the native service startup type first: Manual maps to false, and any
	 * other type, or a null type, maps to true. The stored START_SERVER_ON_BOOTUP parameter is
	 * used only when the native call throws, with true as the last fallback.
	 */
	public static Boolean isStartServerOnBootup() throws Exception{
		String startServerOnBootup = null;
		try {
			try{
				String startupType = ADHandler.getServiceStartupType("ADSelfServicePlus");
				logger.log(Level.INFO,"Service startup type retrieved using native call is: " + startupType);
				startServerOnBootup = startupType!=null && startupType.equalsIgnoreCase("Manual")?"false":"true";
			}catch(Exception ex){
				logger.log(Level.WARNING,"Caught exception while getting service startup type from the native.",ex);
			}
			
			String startUpTypeFromDB = ADSMPersUtil.getSyMParameter("START_SERVER_ON_BOOTUP");
			
			if(startServerOnBootup == null && startUpTypeFromDB != null){
				startServerOnBootup = startUpTypeFromDB;
			}
			
			if(startServerOnBootup == null){
				startServerOnBootup = "true";
			}
			
			// The comparison ignores case, so a stored TRUE against a resolved true causes no
			// rewrite; any other difference brings the parameter in line with the resolved value.
			if(startUpTypeFromDB == null || !startUpTypeFromDB.equalsIgnoreCase(startServerOnBootup)){
				ADSMPersUtil.updateSyMParameter("START_SERVER_ON_BOOTUP", startServerOnBootup);
			}
		}catch (Exception ex) {
			throw ex;
		}
		// parseBoolean treats anything except true in any case as false, so a stored value such as
		// yes returns false.
		return Boolean.parseBoolean(startServerOnBootup);
	}
	
	/**
	 * The OS service is changed first; if that native call throws, the stored parameter keeps its
	 * old value.
	 */
	public static void setServerStartOnBoot(boolean bool) throws Exception{
		String startupType = bool? "Automatic" : "Manual";
		logger.log(Level.INFO,"Going to change the startup type of service: ADSelfServicePlus to: "+startupType);
		ADHandler.setServiceStartupType("ADSelfServicePlus", bool);
		ADSMPersUtil.updateSyMParameter("START_SERVER_ON_BOOTUP", String.valueOf(bool));
	}
	
	/**
	 * Scans every settings entry for the product and keeps the last one that has IS_INTEGRATED,
	 * whatever its value, because later matches replace earlier ones. Returns null when no entry
	 * has that key; exceptions are printed and end the scan.
	 */
	public static Properties getAddOnRow(final String productName){
		Properties p = null;
		try {
			final JSONObject integratedProducts = JumpToHandler.getProductSettings(productName);
			for(final Iterator it = integratedProducts.keys();it.hasNext();){
				final String key = (String)it.next();
				final JSONObject settings = integratedProducts.getJSONObject(key);
				
				if(settings.has("IS_INTEGRATED")){
					p = new Properties();
					p.put(HOST, settings.optString(HOST, null));
					p.put(PORT, settings.getInt(PORT));
					p.put(PROTOCOL, settings.optString(PROTOCOL, null));
					// The name goes under the literal key productName, not under PRODUCT_NAME.
					p.put("productName", settings.optString(PRODUCT_NAME, null));
					p.put(CONTEXT, settings.optString(CONTEXT, null));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
	
	/**
	 * Saves one integrated product's connection only after it checks out. An unknown or null name
	 * returns false without any contact. The self product skips the generic connection test, while
	 * every other product must pass it. The help-desk product then needs testSDPConnection to pass
	 * when a technician key is given. Any other product is saved only when its version servlet
	 * reports the same product name, unless IS_ACCESS_URL is true.
	 */
	public static boolean addProductDetails(final String productName, final Properties prop) throws Exception{
		boolean status = false;
		try{
			final Long productId = (productName!=null?CommonUtil.getProductId(productName):null);
			if(productId != null){
				final JSONObject productSettings = new JSONObject();
					productSettings.put("PRODUCT_ID", productId);
					productSettings.put(PROTOCOL, (String)prop.getProperty(PROTOCOL).toLowerCase());

					productSettings.put(HOST, (String)prop.getProperty(HOST));
					productSettings.put(PORT, (Integer)prop.get(PORT));

					if(prop.get(CONTEXT) != null){
						productSettings.put(CONTEXT, prop.get(CONTEXT));
					}

					productSettings.put("INTEGRATED_PRODUCT_NAME",CommonUtil.getProductName());
					// IS_ACCESS_URL is cast straight to Boolean, so when present it must already
					// be a Boolean; when absent it counts as false.
					Boolean isAccessUrl = (Boolean) (prop.containsKey("IS_ACCESS_URL")?prop.get("IS_ACCESS_URL"):false);
					

					if("CalvoDex ADSelfService Plus".equalsIgnoreCase(productName) || JumpToHandler.testConnection(productSettings,false)){

						if(productName.equalsIgnoreCase("CalvoDex ServiceDesk Plus")){
							// An empty technician key skips the API check and saves the settings
							// without a key, while a non-empty key must pass testSDPConnection,
							// whose message-key exceptions reach the outer catch.
							if (!prop.getProperty("TECHNICIAN_KEY").equalsIgnoreCase("") && !testSDPConnection(productSettings, (String)prop.getProperty("TECHNICIAN_KEY"))){
									status = false;
							} else {
								// Removes and re-adds the settings instead of calling
								// updateSettings as the branch for other products does.
								JumpToHandler.removeSettings(productName);
								JumpToHandler.addSettings(productSettings);

								if (!prop.getProperty("TECHNICIAN_KEY").equalsIgnoreCase("")){
									CommonUtil.setProductParamValue(productId.toString(), "TECHNICIAN_KEY", (String)prop.getProperty("TECHNICIAN_KEY"));
								}
								status = true;
							}
						}
						else{
							JSONObject versionDetails = new JSONObject();
							try{
								if(isAccessUrl == false){
									StringBuilder url = new StringBuilder(productSettings.optString(PROTOCOL, null)+"://")
											.append(productSettings.optString(HOST, null)+":")
											.append(productSettings.optString(PORT, null))
											.append(productSettings.optString(CONTEXT)+"/servlet/GetProductVersion");
									versionDetails = new JSONObject(RestAPIUtil.getConnectionResult(url.toString(),""));
								}
							}catch(Exception e){
								e.printStackTrace();
							}

							if(isAccessUrl == true || (versionDetails.has(PRODUCT_NAME) && versionDetails.optString(PRODUCT_NAME, null).equalsIgnoreCase(productName))){
								JumpToHandler.updateSettings(productSettings);
								status = true;
							}
						}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			if(e.getMessage().toLowerCase().contains("key_not_found")){
				throw new Exception(e.getMessage());
			}
			else if(e.getMessage().toLowerCase().contains("access_denied")){
				throw new Exception(e.getMessage());
			}
			else if(e.getMessage().toLowerCase().contains("connect_refused")){
				throw new Exception("adssp.admin.connection.conenction_refused");
			}
		}
		return status;
	}
	
	/**
	 * Sends a GET to the requests API at the URL built from productSettings, using the given key.
	 * Returns true only when the call succeeds and the first response_status entry has status
	 * success. A non-success entry is thrown with its message and caught right away: the
	 * authentication and technician-permission texts become admin message keys, and anything else
	 * returns false.
	 */
	public static boolean testSDPConnection(JSONObject productSettings, String technicianKey) throws Exception {
		try {
			Properties prop = new Properties();
			String url = CommonUtil.constructURL(productSettings).toString();
			prop.setProperty("URLSTRING", url);
			prop.setProperty("TECHNICIAN_KEY", technicianKey);
			prop.setProperty("REQUEST_METHOD", "GET");
			Properties resultProp = ConnectionHandler.callSDPAPI(prop);
			
			if(resultProp.getProperty("MESSAGE").equalsIgnoreCase("failed") && resultProp.getProperty("MESSAGE").equals("")){
				return false;
			}
			else{
				String status = resultProp.getProperty("STATUS");
				if(status.equalsIgnoreCase("success")){
					String result = resultProp.getProperty("MESSAGE");
					JSONObject jsonResult = new JSONObject(result);
					jsonResult = jsonResult.getJSONArray("response_status").getJSONObject(0);
					if(jsonResult.optString("status",null).equalsIgnoreCase("success")){
						return true;
					}
					else{
						throw new Exception(jsonResult.optString("message",null));
					}
				}
				else{
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(e.getMessage().toLowerCase().contains("authentication failed")){
				throw new Exception("adssp.admin.connection.api_key_not_found");
			}
			else if(e.getMessage().contains("Technician does not have permissions to view requests")){
				throw new Exception("adssp.admin.connection.api_key_access_denied");
			}

				return false;
		    }
	}
	
	/**
	 * Sends one request to the help-desk requests API and reports STATUS as success or failed,
	 * with MESSAGE holding the response body or a message key. It never throws, since any
	 * unexpected failure gives STATUS failed with an empty MESSAGE.
	 */
	public static Properties callSDPAPI(final Properties prop) {

		Properties resultProp = new Properties();

		HttpURLConnection conn=null;
		String prorityId = "";
		BufferedReader rd =null;
		OutputStreamWriter wr = null;
		try {
			final Long productId = CommonUtil.getProductId("CalvoDex ServiceDesk Plus");
			final JSONObject productJSON = JumpToHandler.getProductSettings("CalvoDex ServiceDesk Plus");
			// Keeps only the last key, which selects the stored entry used when no URLSTRING is
			// given.
			for(final Iterator<?> keys = productJSON.keys();keys.hasNext();){
				prorityId = (String) keys.next();
			}
			String technicianKey = CommonUtil.getProductParamValue(productId, "TECHNICIAN_KEY");
			// A TECHNICIAN_KEY passed in prop overrides the stored key.
			if(prop.get("TECHNICIAN_KEY") != null){
				technicianKey = prop.getProperty("TECHNICIAN_KEY");
			}

			// Counts as not configured when there is neither a stored entry nor an explicit
			// URLSTRING, or when neither source supplies a technician key.
			if((productJSON.length() == 0 && prop.get("URLSTRING") == null)|| technicianKey == null){
				logger.log(Level.INFO,"Service Desk Plus not configured");
				resultProp.setProperty("STATUS", "failed");
				resultProp.setProperty("MESSAGE", "adssp.reports.sdp_not_configured");
				return resultProp;
			}
			final String sdpUrl = prop.getProperty("URL") != null ? prop.getProperty("URL") : "/api/v3/requests";
			String urlString = "";
			// An explicit URLSTRING always gets /api/v3/requests appended and ignores the URL
			// override, which applies only to the stored host.
			if(prop.get("URLSTRING") != null){
				urlString = prop.getProperty("URLSTRING")+"/api/v3/requests";
			}
			else{
				final JSONObject productSettings = productJSON.getJSONObject(prorityId);
				urlString = productSettings.get("PROTOCOL")+"://"+productSettings.get("HOST")+ ":" + productSettings.get("PORT")+sdpUrl;
			}
			// When mailText is present it is URL-encoded and appended as the input_data query
			// parameter.
			final URL url = new URL(urlString+(prop.getProperty("mailText") != null?"?input_data=+"+URLEncoder.encode(String.valueOf(prop.getProperty("mailText"))):""));
			// Only failures while opening or setting up the connection return the
			// unable_to_connect key; later failures reach the outer catch.
			try {
				conn = ADSURLConnection.openADSURLGetConnection(url);
				conn.setRequestMethod(prop.getProperty("REQUEST_METHOD"));
				conn.setRequestProperty("TECHNICIAN_KEY", technicianKey);
				conn.setDoInput(true);
				conn.setUseCaches(false);
			} catch (Exception e) {
				e.printStackTrace();
				resultProp.setProperty("STATUS", "failed");
				resultProp.setProperty("MESSAGE", "adssp.reports.unable_to_connect_sdp");
				return resultProp;
			}

			int responseCode = conn.getResponseCode();
			logger.log(Level.INFO,"response code:"+responseCode);
			// Non-2xx responses are read from the error stream so that their body is still
			// returned; readLine drops line breaks, so the body comes back as a single line.
			final InputStream isr = (responseCode >= 200 && responseCode < 300) ? conn.getInputStream() : conn.getErrorStream();

			rd  = new BufferedReader(new InputStreamReader(isr));
			String line;
			StringBuilder result=new StringBuilder("");
			while((line=rd.readLine())!=null) {
				result.append(line);
			}
			String response = result.toString();
			logger.log(Level.INFO,"response:"+response);
			// Only 200 and 201 count as success; another 2xx code such as 204 is read but reported
			// as failed.
			if(responseCode == 200 || responseCode == 201) {
				resultProp.setProperty("STATUS", "success");
				resultProp.setProperty("MESSAGE", result.toString());
				return resultProp;
			}
			resultProp.setProperty("STATUS", "failed");
			resultProp.setProperty("MESSAGE", result.toString());
		}catch(Exception ex) {
			ex.printStackTrace();
			resultProp.setProperty("STATUS", "failed");
			resultProp.setProperty("MESSAGE", "");
		}finally {
			com.calvodex.adssp.server.util.CommonUtil.closeResources(rd,wr);
		}

		return resultProp;

	}
    
	/**
	 * Stores the flag as the text true or false in the DENY_CONCURRENT_LOGIN parameter.
	 */
	public static void updateConcurrentLogin(boolean status) {
		ADSMPersUtil.updateSyMParameter("DENY_CONCURRENT_LOGIN",status?"true":"false");
	}
	
	public static void closeAllSession(){
		try{
			// No criteria is set on this update, so it targets the whole AaaAccSession table;
			// failures are only printed.
			UpdateQuery s = new UpdateQueryImpl("AaaAccSession");
			s.setUpdateColumn("STATUS", "CLOSED");
			CommonUtil.getPersistence().update(s);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	

	/**
	 * Parses the XML file, gives discardFacades=false to each Connector element that lacks the
	 * attribute while leaving existing values untouched, and writes the document back to the same
	 * path with four-space indents. Failures are logged at SEVERE and not rethrown.
	 */
	public static void addDiscardFacades(final String file) {

		try {

			logger.log(Level.INFO, "::addDiscardFacades() - going to add DiscardFacades ::");
			final DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
			final DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();

			final Document document = documentBuilder.parse(file);
			final NodeList connectors = document.getElementsByTagName("Connector");

			for (int i=0;i<connectors.getLength();i++){
				final Element connector = (Element) connectors.item(i);
				if(!connector.hasAttribute("discardFacades")){
					connector.setAttribute("discardFacades", "false");
				}			
				
			}

			final TransformerFactory fac = TransformerFactory.newInstance();			
			fac.setAttribute("indent-number",4);			
			final Transformer trans = fac.newTransformer();
			fac.setAttribute("indent-number",4);
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount","4");
			// Without these output properties the rewritten file would lose its DOCTYPE
			// declaration, because the transformer is given only the root element.
			final DocumentType documentType = document.getDoctype();
			if(documentType != null){
				trans.setOutputProperty("doctype-public",documentType.getPublicId());
				trans.setOutputProperty("doctype-system", documentType.getSystemId());
			}
			final DOMSource domSource = new DOMSource(document.getDocumentElement());    
			// Opening the FileWriter truncates the file, which is safe here only because parsing
			// has already finished.
			final FileWriter writer = new FileWriter(file);
			final StreamResult streamResult = new StreamResult(writer);    				
			trans.transform(domSource, streamResult);

			writer.flush();
			writer.close();			
			
			logger.log(Level.INFO, "::addDiscardFacades() - DiscardFacades added successfully::");

		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception updatePolicyNotificationsProps error..."+e.getMessage() );
		}
	}	
}
