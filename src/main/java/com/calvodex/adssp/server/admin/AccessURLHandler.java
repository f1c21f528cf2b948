/*
 * Works out the product's access URL (protocol, server name, port and context) and keeps it in the
 * ADSProductAccessURL table, one row per product id. Reads use the stored row. When no row exists,
 * the values are read from server.xml and saved, and each save also regenerates the
 * mobile-settings QR image. Other methods build URL strings from these properties, check for
 * HTTPS, resolve host names, or push proxy host, port and scheme into the Tomcat connectors
 * through JMX. Most entry points catch exceptions, log them and return an empty, null or false
 * result.
 */
package com.calvodex.adssp.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.start.util.SDInstallUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.adssp.server.mfa.authenticators.FIDOAuthenticator;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.ImageUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.json.JSONObject;

public class AccessURLHandler
{
	
	public static final String LOGON_SCRIPT = "ADSelfService_Enroll.hta";
	public static final String SERVER_NAME = "SERVER_NAME";
	public static final String HOST = "HOST";
	public static final String PORT = "PORT";
	public static final String PORT_NO = "PORT_NO";
	public static final String PROTOCOL = "PROTOCOL";
	public static final String CONTEXT = "CONTEXT";
	public static final String GINA_INSTALL_SCHEDULE = "adssp.configuration.admin_tools.gina_install_scheduler_title";
	public static final String GINA_CUSTOM_SCHEDULE = "adssp.configuration.admin_tools.gina_custom_scheduler_title";
	public static final String ENROLL_REMIND_SCHEDULE = "adssp.config.management.agent_scheduler.enroll_remind_scheduler";
  	private static final Logger LOGGER = Logger.getLogger(AccessURLHandler.class.getName());
	
	 /**
	  * The stored row wins. Its PORT is copied into PORT_NO as an int, and getInt throws if PORT
	  * is absent or not numeric. Without a row, server.xml supplies the values and they are saved
	  * first. A context that starts with "/" has its first "//" collapsed, so "//adssp" becomes
	  * "/adssp". A context without a leading slash, such as "adssp", is returned unchanged here.
	  */
	 public static JSONObject getAccessURLProperties() throws Exception
	 {
		String tableName = "ADSProductAccessURL";
		Criteria c = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"),CommonUtil.getProductId(),0);
		DataObject dataObject= CommonUtil.getPersistence().get(tableName, c);
		JSONObject props = JSONUtil.getTableFirstRowAsJSON(dataObject, tableName);
		
		if(props != null && props.length() != 0 )
		{
			props.put(AccessURLHandler.PORT_NO,props.getInt(AccessURLHandler.PORT));
		}
		else
		{
			props = getAccessURLFromServerXML(); 
			// The save swallows its own exceptions, so the server.xml values are still returned if
			// the insert fails.
			updateAccessURLInDB(props);
		}
			
		if(props.has(AccessURLHandler.CONTEXT))
		{
			String contextPath = props.optString(AccessURLHandler.CONTEXT);
			props.put(AccessURLHandler.CONTEXT,contextPath.isEmpty()?contextPath:(contextPath.startsWith("/")?contextPath.replaceFirst("//", "/"):contextPath));
		}
		return props;
		 
	 }
	 
	 /**
	  * Get the Access URL Properties of ADSP from server.xml
	  * @return Access Properties as JSON with the Keys ${PORT}, ${PROTOCOL}, ${CONTEXT}
	  * @throws Exception
	  */
	private static  JSONObject getAccessURLFromServerXML() throws Exception {
		JSONObject props =new JSONObject();
		XMLHandler serverXML = new XMLHandler("server.xml");
		JSONObject connectionDetails = serverXML.getConnectionDetails();
		// getBoolean throws if IS_SSL_ENABLED is missing. That exception propagates to
		// getAccessURLProperties and its callers.
		Boolean isSSLEnabled = connectionDetails.getBoolean("IS_SSL_ENABLED");
		// The same port (HTTPS_PORT when SSL is on, otherwise HTTP_PORT) goes into both PORT_NO
		// and PORT.
		props.put(AccessURLHandler.PORT_NO, isSSLEnabled ? connectionDetails.getInt("HTTPS_PORT") : connectionDetails.getInt("HTTP_PORT"));
		props.put(AccessURLHandler.PORT, isSSLEnabled ? connectionDetails.getInt("HTTPS_PORT") : connectionDetails.getInt("HTTP_PORT"));
		props.put(AccessURLHandler.PROTOCOL, isSSLEnabled?"https":"http");

		String contextPath = serverXML.getContextPath();
		contextPath = (contextPath == null) ? "" : contextPath;
		// Unlike the stored-row path, a relative context gets a leading slash: "adssp" becomes
		// "/adssp", "//adssp" becomes "/adssp", and "" stays "".
		props.put(AccessURLHandler.CONTEXT,contextPath.isEmpty()?contextPath:(contextPath.startsWith("/")?contextPath.replaceFirst("//", "/"):"/"+contextPath));
		String webServerPortFile = System.getProperty("server.home") + "\\conf\\server.xml";
		String adsspServer = AccessURLHandler.getADSSPServerName(webServerPortFile);
		adsspServer = AccessURLHandler.getADSSPServerName(adsspServer);
		props.put(AccessURLHandler.SERVER_NAME,adsspServer);
		props.put(AccessURLHandler.HOST,adsspServer);
		
		return props;
	}

     /**
      * Loads the product's existing row, or starts a new one. The row is then updated or inserted
      * depending on whether the first query was empty. Afterwards PORT_NO is added to
      * productDetails and the QR image is rebuilt. The caller's JSONObject is modified in place.
      * Failures are logged and not rethrown.
      */
     public static void updateAccessURLInDB(JSONObject productDetails)
     {
        try
        {
            String tableName = "ADSProductAccessURL";
            Row row = new Row(tableName);
            Long productId = CommonUtil.getProductId();
            Criteria crit = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), productId, 0);
            DataObject dataObject= CommonUtil.getPersistence().get(tableName, crit);
            if(!dataObject.isEmpty()){
            row = dataObject.getFirstRow(tableName);
            }
            if (FIDOAuthenticator.isAnyFIDOConfigEnabled()) {
                String currentServerName = productDetails.optString(AccessURLHandler.SERVER_NAME);
                String oldServerName = (String) row.get(AccessURLHandler.SERVER_NAME);
                // A missing stored server name counts as an invalid FIDO configuration. Otherwise
                // FIDOAuthenticator decides by comparing the old and new names. Either way the RP
                // id is updated and all registered credentials are deleted.
                boolean isInvalidFIDOConf = (oldServerName == null) || FIDOAuthenticator.checkForInvalidAccessURLConf(oldServerName, currentServerName);
                if (isInvalidFIDOConf) {
                    FIDOAuthenticator.updateRPId(currentServerName); //disable and update if FIDO enabled
                    FIDOAuthenticator.deleteAllCredentials(); //delete registered credentials
                }
            }

            row.set("PRODUCT_ID", productId);
            row.set("SERVER_NAME",productDetails.optString("SERVER_NAME", null));
            row.set("PORT",productDetails.optString("PORT", null));
            row.set("CONTEXT",productDetails.optString("CONTEXT",""));
            row.set("PROTOCOL",productDetails.optString("PROTOCOL", null));
            if(!dataObject.isEmpty()){
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);     
            }else{
                dataObject.addRow(row);
                CommonUtil.getPersistence().add(dataObject);        
            }
            // PORT_NO is stored here as a string, whereas getAccessURLProperties stores an int.
            // The QR builder reads it with optString, so both forms work there.
            productDetails.put(AccessURLHandler.PORT_NO,productDetails.optString("PORT", null));
            generateQrForSettingsConfiguration(productDetails);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "Unable to save access URL in DB : "+e.getMessage(),e);
        }
     }

	/**
	 * Uses only the first MBeanServer found; an empty list makes get(0) throw, which is caught and
	 * logged. Every MBean matching Catalina:type=Connector gets the same proxyName, proxyPort and
	 * scheme.
	 */
	public static void updateConnector(String protocol, String host, int port)
	{
		String proxyName = "proxyName";
		String proxyPort = "proxyPort";
		String scheme = "scheme";
		try
		{
			ArrayList<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
			MBeanServer server = servers.get(0);

			Set<ObjectName> connectors = server.queryNames(new ObjectName("Catalina:type=Connector,*"), null);
			Iterator<ObjectName> iterator = connectors.iterator();
			while (iterator.hasNext())
			{
				ObjectName objName = iterator.next();
				server.setAttribute(objName, new Attribute(proxyName, host));
				server.setAttribute(objName, new Attribute(proxyPort, port));
				server.setAttribute(objName, new Attribute(scheme, protocol));
			}
		} 
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Cannot update connector via jmx.Please update manually if needed: " + e.getMessage(),e);
		}
	}	
	
	/**
	* Builds the host, port, protocol and context of the server from server.xml and registers them as product details.
	*/

	public static Properties populateServerDetails()
	{
		Properties prop = new Properties();
		try
		{
			String productInstallPath = System.getProperty("server.home");
			String webServerPortFile = productInstallPath + "\\conf\\server.xml";
			int portNo = SDInstallUtil.getSSLPort();
			String protocol = "https";
			// An SSL port of -1 means no SSL connector, so the plain web server port and "http"
			// are used instead.
			if(portNo == - 1)
			{
				portNo = SDInstallUtil.getWebServerPort(webServerPortFile);
				protocol = "http"; // NO I18N
			}
			
			String adsspServer = AccessURLHandler.getADSSPServerName(webServerPortFile);
			
			prop.put(AccessURLHandler.HOST, adsspServer);
			prop.put(AccessURLHandler.PORT, portNo);
			prop.put(AccessURLHandler.PROTOCOL, protocol);
			// Context is always registered as empty here. On failure, prop is returned with
			// whatever entries were set before the exception.
			prop.put(AccessURLHandler.CONTEXT,"");
			ConnectionHandler.addProductDetails(CommonUtil.getProductName(), prop);
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.INFO, "Exception occurs in populateServerDetails method: " + ex.getMessage(),ex);
		}
		return prop;
	}
	
	
	/**
	 * Prefers the alias name and falls back to the web server address. A host of "localhost" in
	 * any case is replaced by the machine's host name; if that lookup fails, "localhost" is kept.
	 */
	public static String getADSSPServerName(String webServerPortFile)
	{
		String hostName = SDInstallUtil.getAliasName(webServerPortFile);
		if(hostName == null)
		{
			LOGGER.log(Level.INFO, "Alias Name not given. Using the web server name"); // NO I18N
			hostName = SDInstallUtil.getWebServerAddr(webServerPortFile);
		}

		if(hostName.equalsIgnoreCase("localhost"))
		{
			try
			{
				InetAddress i = InetAddress.getLocalHost();
				hostName = i.getHostName();
			}
			catch (Exception e)
			{
				LOGGER.log(Level.INFO, "Exception occurs in getADSSPServerName method: " + e.getMessage(),e);
			}
		}
		
		return hostName;
	}
	
	/**
	 * Returns "" when the properties cannot be read.
	 */
	public static String getAccessURL()
	{
		try
		{
			JSONObject accessURLProp=getAccessURLProperties();
	  		return computeAccessURL(accessURLProp);			
		}
		catch(Exception e)
		{
			LOGGER.log(Level.INFO, "Exception occurs in getAccessURL method: " + e.getMessage(),e);
		}
		return "";
	}
	
	public static String computeAccessURL(JSONObject accessURLProp)
	{
		String url = "";
		try
		{
			String host = accessURLProp.optString("SERVER_NAME", null);
			String protocol = accessURLProp.optString("PROTOCOL", null);
			String context = accessURLProp.optString("CONTEXT");
			
			Integer port = accessURLProp.optInt("PORT_NO");
			if(StringUtil.isEmpty(context))
			{
				context = com.adventnet.sym.adsm.common.server.util.CommonUtil.getContextPathFromServerXml();
			}
			context = context != null ? context.trim() : "";
			url = protocol + "://" + host + ":" + port;
			url = url + (context.length() != 0 ? ((context.startsWith("/") ? "" : "/") + context) : "");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.INFO, "Exception occurs in computeAccessURL method: " + e.getMessage(),e);
		}
		return url;
	}
	
	public static void generateQrForSettingsConfiguration() throws Exception
	{
		JSONObject prop = AccessURLHandler.getAccessURLProperties();
		generateQrForSettingsConfiguration(prop);
	}

	/**
	 * Skipped entirely when the HIDE_MACCESS_BUTTON parameter parses as true. The context is
	 * appended straight onto the server name, so "host1" with "/adssp" gives
	 * serverName=host1/adssp in the adsspsettings URL.
	 */
	public static void generateQrForSettingsConfiguration(JSONObject prop) throws Exception
	{
		Boolean isMobileAccessHidden = Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("HIDE_MACCESS_BUTTON"));
		if(!isMobileAccessHidden)
		{
			String serverName = prop.optString("SERVER_NAME",null);
			String contextPath = prop.optString("CONTEXT",null) != null ? prop.optString("CONTEXT",null) : null;
			if(contextPath != null && !contextPath.equals(""))
			{
				serverName += contextPath;
			}
			String serverAccessURL = "adsspsettings://settings?serverName="+serverName+"&serverPort="+prop.optString("PORT_NO",null)+"&serverProtocol="+prop.optString("PROTOCOL",null);
			String imageDir = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "adssp" + File.separator + "temp" + File.separator;
			String qrName = "adssp-settings-qr.png";
			int size = 90;
			// The initial 90 is always overwritten. A URL of 134 to 152 characters gets size 100
			// (e.g. length 140), and any other length gets 110 (e.g. 120 or 160).
			if(serverAccessURL.length() > 133 && serverAccessURL.length() < 153)
			{
				size = 100;
			}
			else
			{
				size = 110;
			}
			ImageUtil.generateQRCode(serverAccessURL, qrName, imageDir, size);
		}
	}
	
	/**
	 * Compares the stored protocol with "HTTPS" ignoring case; any read failure yields false.
	 */
	public static Boolean isHttpsEnabled()
	{
		try
		{
			JSONObject accessURLProps = getAccessURLProperties();
			return "HTTPS".equalsIgnoreCase(accessURLProps.optString("PROTOCOL"));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.INFO, "Exception occurs in isHttpsEnabled method: " + e.getMessage(),e);
		}
		return false;
	}
	
	public static Map getHostDetails(String input)
	{
		String host = input;
		String ip = input;
		Map result = new HashMap();
		try
		{
			InetAddress addr = InetAddress.getByName(input);
			if(addr.isAnyLocalAddress() || addr.isLoopbackAddress())
			{
				host = InetAddress.getLocalHost().getCanonicalHostName();
				ip = "127.0.0.1";
			}
			else
			{
				host = addr.getCanonicalHostName();
				ip = addr.getHostAddress();
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Exception occurs in getHostDetails method: " + e.getMessage(),e);
		}
		finally
		{
			result.put("ip", ip);
			result.put("host", host);
		}	
		return result;
		
	}
	
	public static String getCustomAccessUrl()
	{
		String accessUrl=null;
		try
		{
			JSONObject prop = AccessURLHandler.getAccessURLProperties();
			String portNumber =String.valueOf(prop.getInt("PORT_NO"));
			if(portNumber.equals("80") || portNumber.equals("443"))
			{
				portNumber="";
			}
			else
			{
				portNumber = ":"+portNumber;
			}
			String context = prop.optString("CONTEXT",null);
			
			if(StringUtil.isEmpty(context))
			{
				context = com.adventnet.sym.adsm.common.server.util.CommonUtil.getContextPathFromServerXml();
			}

			if(context.length() != 0)
			{
				context = context.startsWith("/") ? context : "/" + context;
			}			
			context=context.equals("/")?"":context;
			accessUrl=prop.optString("PROTOCOL",null)+ "://" + prop.optString("SERVER_NAME",null) + portNumber + context;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.INFO, "Exception occurs in getCustomAccessUrl method: " + e.getMessage(),e);
		}
		return accessUrl;
	}
}
