/*
 * Keeps the server's stored settings and its XML configuration files in step. Single settings live
 * as name/value rows in DspSystemParams. getSyMParameter reads them and updateSyMParameter writes
 * them, and the read-with-default getters store their default the first time it is missing.
 * Security, SSL and keystore changes rewrite the Connector elements of ..\conf\Server.xml and the
 * transport-guarantee and security-constraint elements of the web.xml files: each file is parsed
 * into a DOM, edited and written back with writeToFile2. Log level changes go to the live
 * java.util.logging loggers, to the DB and to ..\conf\logging.xml, the last through the shared
 * rootElement and fileName fields. Most helpers log and swallow their own errors.
 */
package com.calvodex.dsp.framework.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.lowagie.text.pdf.BaseFont;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.dsp.framework.component.admin.connection.secureServer.SecureServerCertificateGeneration;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.start.util.FAPInstallUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Has only static members, and the private constructor below keeps it from being instantiated. The
 * static initializer runs DB lookups the first time the class is touched, so the persistence layer
 * must already be usable by then.
 */
public class FAPPersUtil {

	/**
	 * Named ReportLogger, which is one of the loggers that setLogLevel and setFileElement retune.
	 * A level above INFO therefore also silences this class's own progress messages.
	 */
	private static Logger logger = Logger.getLogger("ReportLogger");

	/**
	 * Cached ports filled by loadPortValues; -1 means the lookup has not run or has failed. These
	 * initializers sit above the static block, and Java runs static initializers in textual order.
	 * Moving the block above them would let -1 overwrite the loaded values.
	 */
	private static int httpPort = -1;
	private static int sslPort = -1;
	

	static {
		// Runs once at class load: it caches the ports, then applies the stored log level, writing
		// NORMAL to the DB if none is stored. Exceptions are printed rather than thrown, so an
		// unparsable stored level or a DB failure does not make class initialization fail.
		loadPortValues();
		try {
			setLogLevel(getCurrentLogLevel());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private FAPPersUtil() {

	}

	/**
	 * @desc -> get servicename for the logged in user
	 * @param loginName
	 * @return
	 * @throws Exception
	 */
	public static String getServiceName(String loginName) throws Exception {
		// Builds one select across the login, user, account and service tables, filtered on the
		// login NAME, and returns the NAME of the first AaaService row in the result. Any failure
		// is logged with its cause, then rethrown as a plain Exception that carries only a
		// message, so callers never receive the root cause.
		try {
			List tables = new ArrayList();
			tables.add("AaaLogin");
			tables.add("AaaUser");
			tables.add("AaaAccount");
			tables.add("AaaService");
			SelectQuery query = QueryConstructor.get(tables, new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			String serviceName = (String) dataObject.getFirstValue("AaaService", "NAME");
			return serviceName;
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "Exception while getting serviceName for loginName: " + loginName, e);
			throw new Exception("Exception while getting serviceName");
		}
	}

	/**
	 * @param paramKey
	 * @return
	 */
	public static String getSyMParameter(String paramKey) {
		// Looks up the DspSystemParams row whose PARAM_NAME equals paramKey and returns its
		// PARAM_VALUE. It returns null both when no row exists and when the lookup throws, so
		// callers cannot tell a missing parameter from a DB error. The read-with-default getters
		// below treat both cases as missing and write their default.
		try {
			Column col = Column.getColumn("DspSystemParams", "PARAM_NAME");
			Criteria criteria = new Criteria(col, paramKey, QueryConstants.EQUAL);
			DataObject sharefolderDO = CommonUtil.getPersistence().get("DspSystemParams", criteria);
			if (sharefolderDO.isEmpty()) {
				return null;
			}
			// If several rows share the name, only the first one's value is returned.
			Row sfrow = sharefolderDO.getFirstRow("DspSystemParams");
			String paramValue = (String) sfrow.get("PARAM_VALUE");
			return paramValue;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.WARNING, "Caught exception while retrieving Parameter:" + paramKey + " from DB.", ex);
		}
		return null;
	}

	/**
	 * @param paramName
	 * @param paramValue
	 */
	public static void updateSyMParameter(String paramName, String paramValue) {
		// Works as an upsert: it fetches by PARAM_NAME, inserts a new row when none exists, and
		// otherwise overwrites PARAM_VALUE on the first row found. Errors are only logged, so
		// callers get no signal that the write failed.
		try {
			Column col = Column.getColumn("DspSystemParams", "PARAM_NAME");
			Criteria criteria = new Criteria(col, paramName, QueryConstants.EQUAL);
			DataObject symParamDO = CommonUtil.getPersistence().get("DspSystemParams", criteria);
			if (symParamDO.isEmpty()) {
				Row symParamRow = new Row("DspSystemParams");
				symParamRow.set("PARAM_NAME", paramName);
				symParamRow.set("PARAM_VALUE", paramValue);
				// The empty DataObject returned by the lookup is reused as the container for the
				// insert.
				symParamDO.addRow(symParamRow);
				CommonUtil.getPersistence().add(symParamDO);
			}
			else {
				Row symParamRow = symParamDO.getFirstRow("DspSystemParams");
				symParamRow.set("PARAM_VALUE", paramValue);
				symParamDO.updateRow(symParamRow);
				CommonUtil.getPersistence().update(symParamDO);
			}
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while updating Parameter:" + paramName + " in DB.", ex);
		}
	}
	
	/**
	 * Shared DOM root for the logging.xml path: getFileElement sets it together with fileName,
	 * setFileElement edits it and writeToFile saves it, so the three must run in that order. The
	 * methods that declare a local rootElement shadow this field rather than using it.
	 */
	static Element rootElement = null;

	/**
	 * Target path for writeToFile, set by getFileElement at the same time as rootElement.
	 */
	static String fileName = null;

	/**
	 * Relative, backslash-separated path to the main web.xml. Most callers prefix it with ..\\,
	 * while the no-argument addconfidential uses it as is. setConfidentialLevel and
	 * addSecurityConstraintToConf join it to the product home instead.
	 */
	public static String webFile = "conf\\web.xml";//No I18N
	/**
	 * Second web.xml that the security toggles keep in step with webFile. It is already relative
	 * to the parent directory, so callers use it without a prefix.
	 */
	public static String fapWebFile = "..\\webapps\\fap\\WEB-INF\\web.xml";

	/**
	 * @throws Exception
	 * @desc -> to get the session timeout from the user account settings
	 */
	public static Integer getUserAccountSettings() throws Exception {
		// Parses ..\conf\web.xml with validation off, leaving the doctype to FAPResolver with
		// ..\conf\web.dtd. It returns the first child node of the first session-timeout element
		// that has children, parsed as an int; for <session-timeout>30</session-timeout> that
		// gives 30. Whitespace around the number makes parseInt fail, and that surfaces as a
		// generic Exception. The method returns null when no session-timeout element exists.
		FileInputStream logFile = null;
		try {
			logger.log(Level.INFO, "getting Session Expiry Time starts");//No I18N
			logger.log(Level.INFO, "addconfidential starts");//No I18N
			String filePath = "..\\" + webFile;//No I18N
			Element rootElement = null;
			logFile = new FileInputStream(filePath);
			boolean check = false;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			// Stops the parser from fetching the DTD named in the doctype over the network. Any
			// entity the parser still asks for goes to the resolver set below.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);	//No I18N
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new FAPResolver("..\\conf\\web.dtd"));//No I18N
			
			InputSource is = new InputSource(logFile);
			Document document = builder.parse(is);
			rootElement = document.getDocumentElement();
			// getElementsByTagName already returns only session-timeout elements at any depth, so
			// the name check inside the loop always passes.
			NodeList childNodelist = rootElement.getElementsByTagName("session-timeout");//No I18N
			int childNodelistlength = childNodelist.getLength();
			logger.log(Level.INFO, "ChildNodelist \t:" + childNodelist);//No I18N
			logger.log(Level.INFO, "ChildNodelist length  :" + childNodelistlength);//No I18N
			for (int i = 0; i < childNodelistlength; i++) {
				Node childNode = childNodelist.item(i);
				String childNodeName = childNode.getNodeName();
				logger.log(Level.INFO, "ChildNodeName    :" + childNodeName);//No I18N
				if (childNodeName.equalsIgnoreCase("session-timeout")) {//No I18N
					NodeList subChildNodelist = childNode.getChildNodes();
					int subChildNodelistlength = subChildNodelist.getLength();
					logger.log(Level.INFO, "subChildNodelist \t:" + subChildNodelist);//No I18N
					logger.log(Level.INFO, "subChildNodelist length  :" + subChildNodelistlength);//No I18N

					for (int j = 0; (j < subChildNodelistlength); j++) {
						Node subChildNode = subChildNodelist.item(j);
						String subChildNodeName = subChildNode.getNodeName();
						String subChildNodeValue = subChildNode.getNodeValue();
						logger.log(Level.INFO, "subChildNodeName    :" + subChildNodeName);//No I18N
						logger.log(Level.INFO, "subChildNodeValue   :" + subChildNodeValue);//No I18N
						// Returns from inside the inner loop, so only the first child node is
						// read. If that child is an element, its node value is null and parseInt
						// rejects it.
						return Integer.parseInt(subChildNodeValue);
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("Exception while retrieving user settings");//No I18N
		}
		finally {
			// The stream is closed here on the return path and on the error path alike; close
			// failures are only printed.
			if (logFile != null) {
				try {
					logFile.close();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * @throws Exception
	 * @desc -> to update the session timeout in the user account settings
	 */
	public static boolean addOrUpdateUserAccountSettings(int time) throws Exception {
		// Parses web.xml the same way as getUserAccountSettings and overwrites the value of every
		// child node of every session-timeout element with time. It then writes the whole document
		// back with the web-app doctype. No session-timeout element is added when none exists, yet
		// the file is rewritten anyway. Parse errors propagate. writeToFile2 swallows its own
		// write errors, so true means the parse succeeded, not that the save did.
		FileInputStream logFile = null;
		try {
			logger.log(Level.INFO, "Adding Session Expiry Time starts");//No I18N
			String filePath = "..\\" + webFile;//No I18N
			Element rootElement = null;
			logFile = new FileInputStream(filePath);
			boolean check = false;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);	//No I18N
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new FAPResolver("..\\conf\\web.dtd"));//No I18N
			
			InputSource is = new InputSource(logFile);
			Document document = builder.parse(is);
			rootElement = document.getDocumentElement();
			NodeList childNodelist = rootElement.getElementsByTagName("session-timeout");//No I18N
			int childNodelistlength = childNodelist.getLength();
			logger.log(Level.INFO, "ChildNodelist \t:" + childNodelist);//No I18N
			logger.log(Level.INFO, "ChildNodelist length  :" + childNodelistlength);//No I18N
			for (int i = 0; i < childNodelistlength; i++) {
				Node childNode = childNodelist.item(i);
				String childNodeName = childNode.getNodeName();
				logger.log(Level.INFO, "ChildNodeName    :" + childNodeName);//No I18N
				if (childNodeName.equalsIgnoreCase("session-timeout")) {//No I18N
					NodeList subChildNodelist = childNode.getChildNodes();
					int subChildNodelistlength = subChildNodelist.getLength();
					logger.log(Level.INFO, "subChildNodelist \t:" + subChildNodelist);//No I18N
					logger.log(Level.INFO, "subChildNodelist length  :" + subChildNodelistlength);//No I18N

					for (int j = 0; j < subChildNodelistlength; j++) {
						Node subChildNode = subChildNodelist.item(j);
						String subChildNodeName = subChildNode.getNodeName();
						String subChildNodeValue = subChildNode.getNodeValue();
						logger.log(Level.INFO, "subChildNodeName    :" + subChildNodeName);//No I18N
						logger.log(Level.INFO, "subChildNodeValue   :" + subChildNodeValue);//No I18N
						// Example: time 45 turns a session-timeout holding 30 into 45. Every child
						// node is overwritten, not only the first.
						subChildNode.setNodeValue(Integer.toString(time));
					}
				}
			}
			writeToFile2(rootElement, filePath, document);
			logger.log(Level.INFO, "Adding Session Expiry Time finished");//No I18N

		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (logFile != null) {
				try {
					logFile.close();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return true;
	}

	public static Properties getLanguageList() throws Exception {
		Properties language = new Properties();
		return language;
	}

	public static Properties getLanguageSettings() throws Exception {
		Properties langSettings = new Properties();
		// Reads the ADSMLanguageSettings row into a Properties with two keys: language, from
		// Language_Country, and lcid, from LocaleID as a decimal string. An empty table gives an
		// empty Properties. So does any failure, such as LocaleID not being a Long, which is
		// caught rather than thrown.
		try {
			logger.log(Level.INFO, "getting language settings");//No I18N

			DataObject DO = CommonUtil.getPersistence().get("ADSMLanguageSettings", (Row) null);//No I18N
			if (!DO.isEmpty()) {
				Row row = DO.getRow("ADSMLanguageSettings");//No I18N
				String language = (String) row.get("Language_Country");//No I18N
				String lcid = ((Long) row.get("LocaleID")).toString();//No I18N
				langSettings.put("language", language);//No I18N
				langSettings.put("lcid", lcid);//No I18N
			}

		}
		catch (Exception ex) {
			logger.log(Level.INFO, "caught exception while retrieving language settings:");//No I18N
			ex.printStackTrace();
		}
		return langSettings;
	}

	public static void changeLanguageSettings(String language) throws Exception {
	}

	public static long getSystemDefaultLocaleID() {
		// Returns what ADHandler.getLocaleID reports. If that call throws, it returns 0, so 0
		// stands for an unknown locale.
		long lcid = 0L;
		try {
			lcid = ADHandler.getLocaleID(0, 0);
			logger.log(Level.INFO, "the system default lcid is : " + lcid);//No I18N
			return lcid;
		}
		catch (Exception e) {
			e.printStackTrace();
			return lcid;
		}
	}
	
	
	public static String getlanguageid(String tablename, String key){
		// Generic lookup in the named table: it finds the first row whose language column equals
		// key and returns that row's id column as a String. It returns null when no row matches or
		// when the query throws; a non-String id also ends up as null through the catch.
		String paramvalue = null;
		try {
			Column col = Column.getColumn(tablename, "language");

			Criteria criteria = new Criteria(col, key, QueryConstants.EQUAL);
			DataObject sharefolderdo = CommonUtil.getPersistence().get(tablename, criteria);

			if (sharefolderdo.isEmpty()) {
				return null;
			}
			Row sfrow = sharefolderdo.getFirstRow(tablename);

			paramvalue = (String) sfrow.get("id");

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return paramvalue;
	}
	

	public static void setlocaleid(String key, long value) {
		// Replaces the stored language choice in two commits. First any loaded
		// ADSMLanguageSettings rows are deleted and the update is committed. Then a row with
		// Language_Country=key and LocaleID=value is added through the same DataObject. Failures
		// are only printed, so if the add fails the delete has already been committed.
		try {
			logger.log(Level.INFO, "starts updating the language in db");//No I18N
			Criteria criteria = null;
			DataObject dataobj = CommonUtil.getPersistence().get("ADSMLanguageSettings", criteria);//No I18N
			if (!dataobj.isEmpty()) {
				logger.log(Level.INFO, "the table adsmlanguagesettings is not empty");//No I18N
				Criteria crit = null;
				dataobj.deleteRows("ADSMLanguageSettings", crit);//No I18N
				CommonUtil.getPersistence().update(dataobj);
			}
			Row r = new Row("ADSMLanguageSettings");//No I18N
			r.set("Language_Country", key);//No I18N
			r.set("LocaleID", value);//No I18N
			dataobj.addRow(r);
			CommonUtil.getPersistence().add(dataobj);
			logger.log(Level.INFO, "starts updating the language in db22");//No I18N
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getCurrentSecurityLevel() throws Exception {
		// Returns the Security parameter, storing HTTP as the default when it is missing.
		// getSyMParameter also returns null on a DB error, so such an error leads to an attempt to
		// write HTTP. Exceptions that reach the catch are logged and rethrown.
		String level = null;
		try {
			level = FAPPersUtil.getSyMParameter("Security");//No I18N
			if (level == null) {
				level = "HTTP"; //No I18N
				FAPPersUtil.updateSyMParameter("Security", level);//No I18N
			}
			return level;
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while getting current security level. ", ex);
			throw ex;
		}
	}

	public static boolean checkSSL() throws Exception {
		// Reads the SSL flag and stores false when it is absent. Only the text true, in any case,
		// enables SSL; any other stored value, such as yes or 1, counts as disabled.
		boolean isEnable = false;
		String ssl = null;
		try {
			ssl = FAPPersUtil.getSyMParameter("SSL");//No I18N
			if (ssl == null) {
				ssl = "false"; //No I18N
				FAPPersUtil.updateSyMParameter("SSL", ssl);//No I18N
			}
			if (ssl.equalsIgnoreCase("true")) {//No I18N
				isEnable = true;
			}
			return isEnable;
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while checking ssl. ", ex);
			throw ex;
		}
	}

	public static boolean checkSSLEncrypt() throws Exception {
		// Same read-with-default rule as checkSSL, applied to IS_ENCRYPTION_ENABLED, which
		// applyDefaultSSLCert sets to true.
		boolean isEnable = false;
		String status = null;
		try {
			status = FAPPersUtil.getSyMParameter("IS_ENCRYPTION_ENABLED");//No I18N
			if (status == null) {
				status = "false"; //No I18N
				FAPPersUtil.updateSyMParameter("IS_ENCRYPTION_ENABLED", status);//No I18N
			}
			if (status.equalsIgnoreCase("true")) {//No I18N
				isEnable = true;
			}
			return isEnable;
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while checking ssl password encrypt. ", ex);
			throw ex;
		}
	}

	/**
	 * @param level
	 * @throws Exception
	 */
	public static void changeSecurityLevel(String level) throws Exception {
		// Null input is ignored. When the stored level already equals the input (ignoring case),
		// nothing is touched. Otherwise the DB value is written before the files are rewritten
		// through setSecurityLevel, so a failure in the file step leaves the DB already changed.
		if (level == null) {
			return;
		}
		try {
			String dblevel = FAPPersUtil.getSyMParameter("SecurityLevel");//No I18N
			if ((dblevel != null) && (dblevel.equalsIgnoreCase(level))) {
				logger.log(Level.INFO, "Both DB Securitylevel and input Securitylevel are same");//No I18N
			}
			else {
				logger.log(Level.INFO, "Starts updating the SecurityLevel in DB");//No I18N
				FAPPersUtil.updateSyMParameter("Security", level);//No I18N
				logger.log(Level.INFO, "Finished updating the SecurityLevel in DB");//No I18N

				logger.log(Level.INFO, "Starts setting the SecurityLevel in File");//No I18N
				setSecurityLevel(level);
				logger.log(Level.INFO, "Finished setting the SecurityLevel in File");//No I18N
			}

		}
		catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while changing security level to: " + level, ex);
			throw ex;
		}
	}

	/**
	 * @param level
	 */
	private static void setSecurityLevel(String level) {
		// Only HTTPS and HTTP, in any case, do anything; other strings are ignored. HTTPS appends
		// an SSL connector to Server.xml on a port derived from the web server port and marks both
		// web.xml files CONFIDENTIAL. HTTP removes the SSL connectors and sets both files back to
		// NONE. Each helper swallows its own errors, so one missing file does not stop the others.
		logger.log(Level.INFO, "Input Securitylevel string: " + level);//No I18N
		if (level == null) {
			return;
		}

		if (level.equalsIgnoreCase("HTTPS")) //No I18N
		{
			addSecurity("..\\conf\\Server.xml");//No I18N
			addconfidential("..\\" + webFile, "CONFIDENTIAL", "..\\conf\\web.dtd");//No I18N
			addconfidential(fapWebFile, "CONFIDENTIAL", "..\\conf\\web.dtd");//No I18N
		}
		else if (level.equalsIgnoreCase("HTTP")) //No I18N
		{
			removeSecurity("..\\conf\\Server.xml");//No I18N
			addconfidential("..\\" + webFile, "NONE", "..\\conf\\web.dtd");//No I18N
			addconfidential(fapWebFile, "NONE", "..\\conf\\web.dtd");//No I18N
		}
	}

	public static void applyDefaultSSLCert(int  port) throws Exception {
		// Turns HTTPS on in this order: the SSL flag in the DB; the Server.xml connector and
		// redirect on port plus both web.xml files; the IS_PORT_CHANGED and IS_ENCRYPTION_ENABLED
		// flags; the keystorePass macro plus the stored password; and certificate generation last.
		// Earlier steps are not undone if a later one throws. The file and DB helpers catch their
		// own errors, so they do not stop the sequence.
		try {
			logger.log(Level.INFO, "applying DefaultSSLCert : "+port );//No I18N
			updateSyMParameter("SSL","true");
			enableSSLPort(port);
			updateSyMParameter("IS_PORT_CHANGED", "true");
			updateSyMParameter("IS_ENCRYPTION_ENABLED", "true");
			enableEncryptPassword("<keystore-password>");
			SecureServerCertificateGeneration.getInstance().generateCertificates();
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while applyDefaultSSLCert to: " + port, ex);
			throw ex;
		}
	}
	public static void enableSSLPort(int port) throws Exception {
		
		// Points the WebServer connector's redirectPort at port, appends an SSL connector on that
		// port, and marks both web.xml files CONFIDENTIAL. It does not look for an SSL connector
		// already in Server.xml, so calling it twice leaves two of them.
		try {
			logger.log(Level.INFO, "enabling SSLPort:" + port);//No I18N
			addSecurity("..\\conf\\Server.xml", port);
			addconfidential("..\\" + webFile, "CONFIDENTIAL", "..\\conf\\web.dtd");//No I18N
			addconfidential(fapWebFile, "CONFIDENTIAL", "..\\conf\\web.dtd");//No I18N
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while enableSSLPort to: " + port, ex);
			throw ex;
		}

	}
	
	public static void disableSSLPort() throws Exception {
		
		try {
			// Reverses enableSSLPort in three steps. It removes the SSL connectors from
			// ..\conf\Server.xml, then has XMLHandler drop redirectPort from the WebServer
			// connector. XMLHandler saves only when deleteAttribute reports a removal. Finally
			// both web.xml files are set to NONE.
			logger.log(Level.INFO, "disabling SSLPort:" );//No I18N
			removeSecurity("..\\conf\\Server.xml");
			XMLHandler serverXML = new XMLHandler("server.xml"); //No I18N
			boolean status = serverXML.deleteAttribute("name", "WebServer", "redirectPort");
			if(status) {
				serverXML.writeToFile();
			}
			addconfidential("..\\" + webFile, "NONE", "..\\conf\\web.dtd");//No I18N
			addconfidential(fapWebFile, "NONE", "..\\conf\\web.dtd");//No I18N
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while disableSSLPort: "+ ex);
			throw ex;
		}

	}
	
	public static void enableEncryptPassword(String keyStorePass) throws Exception {
		
		try {
			// Replaces the keystorePass attribute on every SSL and agentSSL connector with the
			// ${DSP.keystorePass} macro, and stores the given password as KEYSTORE_PASSWORD in the
			// DB. disableEncryptPassword undoes the file part using that stored value.
			logger.log(Level.INFO, "enabling EncryptPassword:");//No I18N
			String pwdMacro = "${DSP.keystorePass}";//No I18N
			setSSLConnectorParameter("..\\conf\\Server.xml","keystorePass",pwdMacro); //No I18N
			updateKeyStorePasswordDB(keyStorePass); //No I18N
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while enableEncryptPassword: "+ ex);
			throw ex;
		}

	}
	
	public static void addNewKeystore() throws Exception {
		try {
			// Reads keystoreFile, keystorePass and keystoreType from the connector named SSL
			// through XMLHandler. Each non-blank value is copied onto every SSL and agentSSL
			// connector of ..\conf\Server.xml, so agentSSL ends up with the same keystore settings
			// as SSL. Each copy is a separate parse and write of the file.
			logger.log(Level.INFO, "adding NewKeystore to agentssl");
			XMLHandler serverXML = new XMLHandler("server.xml"); //No I18N
			setSSLConnectorParameterIfNotNull(serverXML, "SSL", "keystoreFile");
			setSSLConnectorParameterIfNotNull(serverXML, "SSL", "keystorePass");
			setSSLConnectorParameterIfNotNull(serverXML, "SSL", "keystoreType");
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "exception while adding NewKeystore to agentSSL "+ex);
			throw ex;
		}
	}

	private static void setSSLConnectorParameterIfNotNull(XMLHandler serverXML, String connectionName, String paramName) {
		// Skips with a warning when the value is null or only whitespace, so a blank source
		// attribute never blanks the target connectors.
		String paramValue = serverXML.getConnectionSettings("name", connectionName, paramName);
		if(paramValue == null || paramValue.trim().isEmpty()){
			logger.log(Level.WARNING, paramName+" is empty");
			return;
		}
		FAPPersUtil.setSSLConnectorParameter("..\\conf\\Server.xml", paramName, paramValue);
	}

	public static void disableEncryptPassword() throws Exception {
		
		try {
			// Puts the stored KEYSTORE_PASSWORD back into the keystorePass attribute in place of
			// the macro, or the built-in default when none is stored. The DB value is left as it
			// is.
			logger.log(Level.INFO, "disabling EncryptPassword:");//No I18N
			String keyStorePass = getEncryptedKeyStorePassword(); //No I18N
			setSSLConnectorParameter("..\\conf\\Server.xml","keystorePass",keyStorePass); //No I18N
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while disableEncryptPassword: "+ ex);
			throw ex;
		}

	}
	
	public static void updateEncryptPassword(String keyStorePass) throws Exception {
		
		try {
			// Changes only the DB copy. Server.xml keeps whatever keystorePass it has, which after
			// enableEncryptPassword is the macro.
			logger.log(Level.INFO, "updating EncryptPassword:");//No I18N
			updateKeyStorePasswordDB(keyStorePass); //No I18N
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while updateEncryptPassword: "+ ex);
			throw ex;
		}

	}
	
	public static void setSSLConnectorParameter(String filePath, String key, String value) {
		// Parses filePath with default factory settings and visits every Connector under each
		// direct Service child of the root. It sets attribute key to value on the connectors named
		// SSL or agentSSL, ignoring case. The file is written, without a doctype, only when at
		// least one such connector was found. Any error is logged at INFO and swallowed, so
		// callers cannot tell whether the change was made.
		try {
			logger.log(Level.INFO, "set "+key+ " starts");//No I18N
			String fileName = filePath;//No I18N
			Element rootElement = null;
			boolean check = false;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			File logFile = new File(filePath);
			Document document = factory.newDocumentBuilder().parse(logFile);
			rootElement = document.getDocumentElement();
			logger.log(Level.INFO, " RootElementName:" + rootElement.getTagName());//No I18N
			NodeList childNodelist = rootElement.getChildNodes();
			int childNodelistlength = childNodelist.getLength();
			logger.log(Level.INFO, "ChildNodelist    :" + childNodelist);//No I18N
			logger.log(Level.INFO, "ChildNodelist length  :" + childNodelistlength);//No I18N
			for (int i = 0; i < childNodelistlength; i++) {
				Node childNode = childNodelist.item(i);
				String childNodeName = childNode.getNodeName();
				if (childNodeName.equalsIgnoreCase("Service"))//No I18N
				{
					NodeList subChildNodelist = ((Element) childNode).getElementsByTagName("Connector");//No I18N
					int subChildNodelistlength = subChildNodelist.getLength();
					logger.log(Level.INFO, "SubChildNodelist     :" + subChildNodelist);//No I18N
					logger.log(Level.INFO, "SubChildNodelist length  :" + subChildNodelistlength);//No I18N
					
					for (int j = 0; j < subChildNodelistlength; j++) {
						Node subChildNode = subChildNodelist.item(j);
						String subChildNodeValue = ((Element) subChildNode).getAttribute("name");
						if (subChildNodeValue.equalsIgnoreCase("SSL") || subChildNodeValue.equalsIgnoreCase("agentSSL")) //No I18N
						{
							logger.log(Level.INFO, "Inside SSL Connector");//No I18N
							check = true;
							((Element) subChildNode).setAttribute(key,value);
						}
					}
				}
			}
			if (check == true) {
				writeToFile2(rootElement, fileName);
			}
			logger.log(Level.INFO, "set "+key+ " finished");//No I18N
		}
		catch (Exception e) {

			logger.log(Level.INFO, "set "+key+ " failed",e);//No I18N
		}
		
	}

	private static void updateKeyStorePasswordDB(String keyStorePass) {
		// Stores the keystore password as the KEYSTORE_PASSWORD system parameter, which
		// getEncryptedKeyStorePassword and disableEncryptPassword read back.
		try {
			updateSyMParameter("KEYSTORE_PASSWORD", keyStorePass);
		} catch (Exception e) {
			logger.log(Level.WARNING, "updateKeyStorePasswordDB failed ",e);//No I18N
		}	
	}
	
	private static void addSecurity(String filePath, int sslport) {
		// Makes two passes over the parsed Server.xml. First, every WebServer connector under any
		// Service gets redirectPort set to sslport. Then each direct Service child of the root
		// gets a new SSL connector on sslport, with TLS settings, the ./conf/server.keystore
		// keystore and a fixed keystorePass. check becomes true whenever a Service exists, so the
		// file is rewritten without a doctype. Errors are logged and swallowed.
		try {
			logger.log(Level.INFO, "addSecurity starts");//No I18N
			String fileName = filePath;//No I18N
			Element rootElement = null;
			boolean check = false;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			File logFile = new File(filePath);
			Document document = factory.newDocumentBuilder().parse(logFile);
			rootElement = document.getDocumentElement();
			logger.log(Level.INFO, " RootElementName:" + rootElement.getTagName());//No I18N
			// getElementsByTagName reaches Service elements at any depth, while the append pass
			// below only handles Service elements that are direct children of the root.
			NodeList nlist = rootElement.getElementsByTagName("Service");
			logger.log(Level.INFO, "changing redirectPort");//No I18N
			for (int j = 0; j < nlist.getLength(); j++) {
				Node nl = nlist.item(j);
				NodeList clist = ((Element) nl).getElementsByTagName("Connector");//No I18N
				for (int k = 0; k < clist.getLength(); k++) {
					Node cl = clist.item(k);
					String nodeName = ((Element) cl).getAttribute("name");//No I18N
					logger.log(Level.INFO, "changing redirectPort nodeName:" + nodeName);//No I18N
					if (nodeName != null && nodeName.equalsIgnoreCase("WebServer")) {//No I18N
						logger.log(Level.INFO, "changed redirectPort:");//No I18N
						((Element) cl).setAttribute("redirectPort", String.valueOf(sslport));
						check = true;
					}
				}
			}
			NodeList childNodelist = rootElement.getChildNodes();
			int childNodelistLength = childNodelist.getLength();
			logger.log(Level.INFO, "ChildNodelist \t     :" + childNodelist);//No I18N
			logger.log(Level.INFO, "ChildNodelist length  :" + childNodelistLength);//No I18N
			for (int i = 0; i < childNodelistLength; i++) {
				Node childNode = childNodelist.item(i);
				String childNodeName = childNode.getNodeName();
				logger.log(Level.INFO, "ChildNodeName  :" + childNodeName);//No I18N
				if (childNodeName.equalsIgnoreCase("Service"))//No I18N
				{
					logger.log(Level.INFO, "Appending the Node...");//No I18N
					// normalize merges adjacent text nodes under the Service before the new
					// connector is appended.
					childNode.normalize();
					Element Connection = document.createElement("Connector");//No I18N
					Connection.setAttribute("port", String.valueOf(sslport));//No I18N
					Connection.setAttribute("name", "SSL");//No I18N
					Connection.setAttribute("maxThreads", "150");//No I18N
					Connection.setAttribute("minSpareThreads", "25");//No I18N
					Connection.setAttribute("SSLEnabled", "true");//No I18N
					Connection.setAttribute("URIEncoding", "UTF-8");//No I18N
					Connection.setAttribute("maxSpareThreads", "75");//No I18N
					Connection.setAttribute("enableLookups", "false");//No I18N
					Connection.setAttribute("disableUploadTimeout", "true");//No I18N
					Connection.setAttribute("acceptCount", "100");//No I18N
					Connection.setAttribute("debug", "0");//No I18N
					Connection.setAttribute("scheme", "https");//No I18N
					Connection.setAttribute("secure", "true");//No I18N
					Connection.setAttribute("clientAuth", "false");//No I18N
					Connection.setAttribute("sslProtocol", "TLS");//No I18N
					Connection.setAttribute("keystoreFile", "./conf/server.keystore");//No I18N
					Connection.setAttribute("sslEnabledProtocols", "TLSv1,TLSv1.1,TLSv1.2");//No I18N
					Connection.setAttribute("ciphers", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_AES_256_CBC_SHA256,TLS_RSA_WITH_AES_256_CBC_SHA");//No I18N
					Connection.setAttribute("keystorePass", "<keystore-password>");//No I18N
					Connection.setAttribute("connectionTimeout", "20000");//No I18N
					// appendChild puts the new connector after all existing children of the
					// Service.
					childNode.appendChild(Connection);
					check = true;
					logger.log(Level.INFO, "Appending Node Finished...");//No I18N
				}
			}
			if (check == true) {
				writeToFile2(rootElement, fileName);
			}
			logger.log(Level.INFO, "addSecurity finished");//No I18N
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "addSecurity failed ",e);//No I18N
		}
	}

	/**
	 * @param filePath
	 */
	private static void addSecurity(String filePath) {
		try {
			// Runs the same append pass as the two-argument form, but without the redirectPort
			// step, and takes the port from the installed web server port. The connector
			// attributes also differ: there is no SSLEnabled, URIEncoding, protocol list or cipher
			// list, keystoreFile is conf/server.keystore and connectionTimeout is -1. Errors are
			// only printed.
			logger.log(Level.INFO, "addSecurity starts");//No I18N
			String fileName = filePath;//No I18N
			Element rootElement = null;
			boolean check = false;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			File logFile = new File(filePath);
			Document document = factory.newDocumentBuilder().parse(logFile);
			rootElement = document.getDocumentElement();
			logger.log(Level.INFO, " RootElementName:" + rootElement.getTagName());//No I18N
			NodeList childNodelist = rootElement.getChildNodes();
			int childNodelistLength = childNodelist.getLength();
			logger.log(Level.INFO, "ChildNodelist \t     :" + childNodelist);//No I18N
			logger.log(Level.INFO, "ChildNodelist length  :" + childNodelistLength);//No I18N
			for (int i = 0; i < childNodelistLength; i++) {
				Node childNode = childNodelist.item(i);
				String childNodeName = childNode.getNodeName();
				logger.log(Level.INFO, "ChildNodeName  :" + childNodeName);//No I18N
				if (childNodeName.equalsIgnoreCase("Service"))//No I18N
				{
					logger.log(Level.INFO, "Appending the Node...");//No I18N
					childNode.normalize();
					Element Connection = document.createElement("Connector");//No I18N
					int webServerport = FAPInstallUtil.getWebServerPort();
					// keep the SSL port at the same offset from the web server port as the defaults 8443/8080
					int sslport = webServerport + 8443 - 8080;
					Connection.setAttribute("port", String.valueOf(sslport));//No I18N
					Connection.setAttribute("name", "SSL");//No I18N
					Connection.setAttribute("maxThreads", "150");//No I18N
					Connection.setAttribute("minSpareThreads", "25");//No I18N
					Connection.setAttribute("maxSpareThreads", "75");//No I18N
					Connection.setAttribute("enableLookups", "false");//No I18N
					Connection.setAttribute("disableUploadTimeout", "true");//No I18N
					Connection.setAttribute("acceptCount", "100");//No I18N
					Connection.setAttribute("debug", "0");//No I18N
					Connection.setAttribute("scheme", "https");//No I18N
					Connection.setAttribute("secure", "true");//No I18N
					Connection.setAttribute("clientAuth", "false");//No I18N
					Connection.setAttribute("sslProtocol", "TLS");//No I18N
					Connection.setAttribute("keystoreFile", "conf/server.keystore");//No I18N
					Connection.setAttribute("keystorePass", "<ssl-keystore-password>");//No I18N
					Connection.setAttribute("connectionTimeout", "-1");//No I18N
					childNode.appendChild(Connection);
					check = true;
					logger.log(Level.INFO, "Appending Node Finished...");//No I18N
				}
			}
			if (check == true) {
				writeToFile2(rootElement, fileName);
			}
			logger.log(Level.INFO, "addSecurity finished");//No I18N
		}
		catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * @param filePath
	 * @param security
	 * @param webPath
	 */
	private static void addconfidential(String filePath, String security, String webPath) {
		FileInputStream logFile = null;
		try {
			// Flips the text of every transport-guarantee element in the given web.xml. With
			// security CONFIDENTIAL, NONE becomes CONFIDENTIAL; with NONE, CONFIDENTIAL becomes
			// NONE. Comparisons ignore case, and other values are left alone. webPath goes to
			// FAPResolver for the doctype. The file is rewritten with the web-app 2.3 doctype only
			// when some value changed, so repeating a call with the same security leaves the file
			// untouched.
			logger.log(Level.INFO, "addconfidential starts");//No I18N
			String fileName = filePath;
			Element rootElement = null;
			logFile = new FileInputStream(filePath);
			boolean check = false;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);	//No I18N
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new FAPResolver(webPath));//No I18N
			
			InputSource is = new InputSource(logFile);
			Document document = builder.parse(is);
			rootElement = document.getDocumentElement();
			logger.log(Level.INFO, " RootElementName:" + rootElement.getTagName());//No I18N
			NodeList childNodelist = rootElement.getElementsByTagName("transport-guarantee");//No I18N
			int childNodelistlength = childNodelist.getLength();
			logger.log(Level.INFO, "ChildNodelist \t:" + childNodelist);//No I18N
			logger.log(Level.INFO, "ChildNodelist length  :" + childNodelistlength);//No I18N
			for (int i = 0; i < childNodelistlength; i++) {
				Node childNode = childNodelist.item(i);
				String childNodeName = childNode.getNodeName();
				logger.log(Level.INFO, "ChildNodeName    :" + childNodeName);//No I18N
				if (childNodeName.equalsIgnoreCase("transport-guarantee")) {//No I18N
					NodeList subChildNodelist = childNode.getChildNodes();
					int subChildNodelistlength = subChildNodelist.getLength();
					logger.log(Level.INFO, "subChildNodelist \t:" + subChildNodelist);//No I18N
					logger.log(Level.INFO, "subChildNodelist length  :" + subChildNodelistlength);//No I18N
					for (int j = 0; j < subChildNodelistlength; j++) {
						Node subChildNode = subChildNodelist.item(j);
						String subChildNodeName = subChildNode.getNodeName();
						String subChildNodeValue = subChildNode.getNodeValue();
						logger.log(Level.INFO, "subChildNodeName    :" + subChildNodeName);//No I18N
						logger.log(Level.INFO, "subChildNodeValue   :" + subChildNodeValue);//No I18N
						// Example: security "confidential" and a current value "none" make the
						// node CONFIDENTIAL in upper case, whatever case was passed.
						if ((security.equalsIgnoreCase("CONFIDENTIAL")) && (subChildNodeValue.equalsIgnoreCase("NONE"))) {//No I18N
							logger.log(Level.INFO, "Changing The Node value to CONFIDENTIAL...");//No I18N
							subChildNode.setNodeValue("CONFIDENTIAL");//No I18N
							check = true;
						}
						else if ((security.equalsIgnoreCase("NONE")) && (subChildNodeValue.equalsIgnoreCase("CONFIDENTIAL"))) {//No I18N
							logger.log(Level.INFO, "Changing The Node value to NONE...");//No I18N
							subChildNode.setNodeValue("NONE");//No I18N
							check = true;
						}
					}
				}
			}
			if (check == true) {
				writeToFile2(rootElement, fileName, document);
			}
			logger.log(Level.INFO, "addconfidential finished");//No I18N

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (logFile != null) {
				try {
					logFile.close();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * @param filePath
	 */
	private static void removeSecurity(String filePath) {
		try {
			// Removes every Connector named SSL, ignoring case, from each direct Service child of
			// the root; agentSSL and other connectors stay. The file is rewritten without a
			// doctype only if something was removed. Errors are logged and swallowed.
			logger.log(Level.INFO, "removeSecurity starts");//No I18N
			String fileName = filePath;
			Element rootElement = null;
			boolean check = false;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			File logFile = new File(filePath);
			Document document = factory.newDocumentBuilder().parse(logFile);
			rootElement = document.getDocumentElement();
			logger.log(Level.INFO, " Element Name:" + rootElement.getTagName());//No I18N
			NodeList childNodelist = rootElement.getChildNodes();
			int childNodelistlength = childNodelist.getLength();
			logger.log(Level.INFO, "ChildNodelist \t:" + childNodelist);//No I18N
			logger.log(Level.INFO, "ChildNodelist length  :" + childNodelistlength);//No I18N
			for (int i = 0; i < childNodelistlength; i++) {
				Node childNode = childNodelist.item(i);
				String childNodeName = childNode.getNodeName();
				logger.log(Level.INFO, "ChildNodeName    :" + childNodeName);//No I18N
				if (childNodeName.equalsIgnoreCase("Service"))//No I18N
				{

					NodeList connectorList = ((Element) childNode).getElementsByTagName("Connector");
					logger.log(Level.INFO, "SubChildNodelist :" + connectorList);//No I18N
					logger.log(Level.INFO, "SubChildNodelist length :" + connectorList.getLength());//No I18N

					// copy the live NodeList first, since removing children would shift it
					List<Node> copyConnectorsList = new ArrayList<Node>();
					for (int j = 0; j < connectorList.getLength(); j++) {
						Node eachConnector = connectorList.item(j);						
						copyConnectorsList.add(eachConnector);
					}
					for (Node eachConnector : copyConnectorsList) {
						logger.log(Level.INFO, "SubChildNodeName :" + eachConnector.getNodeName());//No I18N
						String subChildNodeValue = ((Element) eachConnector).getAttribute("name");
						logger.log(Level.INFO, "SubChildNodeValue :" + subChildNodeValue);//No I18N
						if (subChildNodeValue.equalsIgnoreCase("SSL")) //No I18N
						{
							logger.log(Level.INFO, "yes Getting SSL:");//No I18N
							// removeChild requires the connector to be a direct child of this
							// Service. A deeper one makes it throw, which ends the method through
							// the catch before anything is written.
							Node removedConnector = childNode.removeChild(eachConnector);
							logger.log(Level.INFO, "Removed NodeName :" + removedConnector.getNodeName());//No I18N
							check = true;
						}
						else {
							logger.log(Level.INFO, "No SSl:");//No I18N
						}
					}
				}
			}
			if (check == true) {
				writeToFile2(rootElement, fileName);
			}
			logger.log(Level.INFO, "removeSecurity finished");//No I18N
		}
		catch (Exception e) {
			logger.log(Level.INFO, "removeSecurity Failed ",e);//No I18N
			e.printStackTrace();
		}
	}

	public static void writeToFile2(Element rootElement, String fileName, Document document) {
		try {
			// Writes rootElement to fileName with two-space indentation and a doctype naming the
			// web-app 2.3 DTD, overwriting the file through FileWriter in the platform default
			// encoding. The doctype is written whatever the document held, so this variant is used
			// only for web.xml files, while Server.xml goes through the two-argument form. Errors
			// are logged and swallowed.
			logger.log(Level.INFO, "writeToFile2 starts");//No I18N
			TransformerFactory fac = TransformerFactory.newInstance();
			Transformer trans = fac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");	//No I18N
			// This output key is read by the JDK's built-in transformer; other transformer
			// implementations may ignore it.
			trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");	//No I18N
			DOMSource domSource = new DOMSource(rootElement);
			DOMImplementation domImpl = document.getImplementation();
			// The DocumentType node only carries the public and system ids into the output
			// properties; it is never attached to the document.
			DocumentType doctype = domImpl.createDocumentType("doctype", "-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN", "http://java.sun.com/dtd/web-app_2_3.dtd");
			trans.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
			trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
			FileWriter writer = new FileWriter(new File(fileName));
			StreamResult streamResult = new StreamResult(writer);
			trans.transform(domSource, streamResult);
			if (writer != null) {
				writer.flush();
				writer.close();
			}
			logger.log(Level.INFO, "writeToFile2 Finished");//No I18N

		}
		catch (Exception ex) {
			logger.log(Level.INFO, "Exception while writing file " + ex);//No I18N
			ex.printStackTrace();
		}
	}

	public static void writeToFile2(Element rootElement, String fileName) {
		try {
			// Overwrites the file like the three-argument form, but with the default indent amount
			// and no doctype. Transforming only the root element leaves out any doctype the file
			// had.
			logger.log(Level.INFO, "writeToFile2 starts");//No I18N
			TransformerFactory fac = TransformerFactory.newInstance();
			Transformer trans = fac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");//No I18N
			DOMSource domSource = new DOMSource(rootElement);
			FileWriter writer = new FileWriter(new File(fileName));
			StreamResult streamResult = new StreamResult(writer);
			trans.transform(domSource, streamResult);
			if (writer != null) {
				writer.flush();
				writer.close();
			}
			logger.log(Level.INFO, "writeToFile2 Finished");//No I18N
		}
		catch (Exception ex) {
			logger.log(Level.INFO, "Exception while writing file " + ex);//No I18N
			ex.printStackTrace();
		}
	}

	public static String getCurrentLogLevel() throws Exception {
		// Returns the LogLevel parameter, storing NORMAL when it is absent. Valid values are
		// NORMAL, DEBUG, or any name or number that Level.parse accepts, because setLogLevel
		// passes other strings straight through.
		String level = null;
		try {
			level = FAPPersUtil.getSyMParameter("LogLevel"); //No I18N
			if (level == null) {
				level = "NORMAL"; //No I18N
				FAPPersUtil.updateSyMParameter("LogLevel", level);
			}
			return level;
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while getting current log level. ", ex);
			throw ex;
		}
	}

	public static void changeLogLevel(String level) throws Exception {
		if (level == null) {
			return;
		}
		try {
			// Applies the level in three places, in order: the live loggers, the LogLevel DB
			// parameter (written only when it differs, ignoring case), and ..\conf\logging.xml. A
			// level that Level.parse rejects throws from the first step, so nothing is stored and
			// the exception is logged and rethrown.
			logger.log(Level.INFO, "Starts setting the LogLevel"); //No I18N
			setLogLevel(level);
			logger.log(Level.INFO, "Finished setting the LogLevel"); //No I18N

			logger.log(Level.INFO, "Starts updating the LogLevel in DB"); //No I18N
			String dblevel = FAPPersUtil.getSyMParameter("LogLevel"); //No I18N
			if ((dblevel != null) && (dblevel.equalsIgnoreCase(level))) {
				logger.log(Level.INFO, "Both DB Loglevel and input Loglevel are same"); //No I18N
			}
			else {
				FAPPersUtil.updateSyMParameter("LogLevel", level);
			}
			logger.log(Level.INFO, "Finished updating the LogLevel in DB"); //No I18N

			logger.log(Level.INFO, "Starts setting the FileLogLevel"); //No I18N
			setFileLogLevel(level);
			logger.log(Level.INFO, "Finished setting the FileLogLevel"); //No I18N
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while changing log level to: " + level, ex);
			throw ex;
		}
	}

	private static void setLogLevel(String level) {
		// Maps NORMAL to INFO and DEBUG to ALL, ignoring case, and passes any other string to
		// Level.parse, so WARNING or 900 also work. The level goes to each listed logger through
		// LoggerUtil, and a failure on one does not stop the rest. It is then set on the root
		// logger and all its handlers, because a handler with a stricter level would still drop
		// records the loggers let through.
		logger.log(Level.INFO, "Input loglevel string: " + level); //No I18N
		if (level == null) {
			return;
		}

		if (level.equalsIgnoreCase("NORMAL")) //No I18N
		{
			level = Level.INFO.toString();
		}
		else if (level.equalsIgnoreCase("DEBUG")) //No I18N
		{
			level = Level.ALL.toString();
		}

		String changedLoggers = "";
		// Keep this list matching the names in setFileElement, so that the runtime levels and the
		// levels in logging.xml agree.
		List loggerNames = new ArrayList();
		loggerNames.add("default"); //No I18N
		loggerNames.add("ADSMLogger"); //No I18N
		loggerNames.add("ADMangLogger"); //No I18N
		loggerNames.add("DelegLogger"); //No I18N
		loggerNames.add("EventLogger"); //No I18N
		loggerNames.add("ReportLogger"); //No I18N
		loggerNames.add("AgentLogger"); //No I18N
		loggerNames.add("Logger"); //No I18N

		logger.log(Level.INFO, "LoggerNames are: " + loggerNames);
		if ((loggerNames != null) && (level != null)) {
			Level l = Level.parse(level);
			int lsize = loggerNames.size();
			for (int j = 0; j < lsize; j++) {
				String loggerName = (String) loggerNames.get(j);
				try {
					LoggerUtil.setLoggerLevel(loggerName, l, true);
				}
				catch (Exception exp) {
					exp.printStackTrace();
				}
			}

			// The empty name selects the root logger, to which records from the named loggers are
			// passed by default.
			Logger log = LogManager.getLogManager().getLogger(""); //No I18N
			log.setLevel(l);
			for (Handler h : log.getHandlers()) {
				h.setLevel(l);
			}
		}
	}

	private static void setFileLogLevel(String level) {
		// Uses the same NORMAL/DEBUG mapping as setLogLevel, then loads ..\conf\logging.xml into
		// the shared rootElement and fileName fields and edits it there. getFileElement must run
		// first, because setFileElement reads only those fields.
		logger.log(Level.INFO, "Input loglevel string: " + level); //No I18N
		if (level == null) {
			return;
		}

		if (level.equalsIgnoreCase("NORMAL")) //No I18N
		{
			level = Level.INFO.toString();
		}
		else if (level.equalsIgnoreCase("DEBUG")) //No I18N
		{
			level = Level.ALL.toString();
		}
		String loggerFile = "..\\conf\\logging.xml"; //No I18N
		getFileElement(loggerFile);
		setFileElement(level);
	}

	private static void getFileElement(String filePath) {
		logger.log(Level.INFO, "getFileElement starts");//No I18N
		try {
			// fileName is set before parsing. A parse failure is logged without the exception and
			// leaves rootElement as it was, so setFileElement then edits the previously loaded
			// document, or null if none was ever loaded.
			fileName = filePath;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			File logFile = new File(filePath);
			Document document = factory.newDocumentBuilder().parse(logFile);
			rootElement = document.getDocumentElement();
			logger.log(Level.INFO, " Element Name:" + rootElement.getTagName());//No I18N
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Error reading/parsing file " + filePath);//No I18N
		}
		logger.log(Level.INFO, "getFileElement finished");//No I18N
	}

	private static void setFileElement(String level) {
		// Sets logger_level on every Logger element whose loggername matches one of these eight
		// names, ignoring case. The file is written through writeToFile only when at least one
		// matched. Example: <Logger loggername="EventLogger" logger_level="INFO"/> with level ALL
		// becomes logger_level="ALL".
		String[] loggerNames = { "default", "ADSMLogger", "ADMangLogger", "DelegLogger", "EventLogger", "ReportLogger", "AgentLogger", "Logger" };//No I18N

		boolean result = false;
		logger.log(Level.INFO, "setFileElement starts with level" + level + "for loggerNames" + loggerNames[0] + loggerNames[1] + loggerNames[2]);
		NodeList ndlist = rootElement.getElementsByTagName("Logger");//No I18N
		logger.log(Level.INFO, "NodeList \t:" + ndlist);//No I18N
		logger.log(Level.INFO, "NodeList length  :" + ndlist.getLength());//No I18N
		for (int k = 0; k < ndlist.getLength(); k++) {
			Node nd = ndlist.item(k);
			logger.log(Level.INFO, "NodeName    :" + nd.getNodeName());//No I18N
			String loggerName = ((Element) nd).getAttribute("loggername");//No I18N
			logger.log(Level.INFO, "loggerName  :" + loggerName);//No I18N
			String loggerLevel = ((Element) nd).getAttribute("logger_level");//No I18N
			logger.log(Level.INFO, "loggerLevel :" + loggerLevel);//No I18N
			for (int i = 0; i < loggerNames.length; i++) {
				if (loggerName.equalsIgnoreCase(loggerNames[i])) {
					logger.log(Level.INFO, "LoggerName Matched:");//No I18N
					((Element) nd).setAttribute("logger_level", level);//No I18N
					logger.log(Level.INFO, "AfterSet loggerLevel  :" + ((Element) nd).getAttribute("logger_level"));//No I18N
					result = true;
				}
			}
		}
		logger.log(Level.INFO, "setFileElements finished");//No I18N
		if (result == true) {
			writeToFile();
		}
	}

	private static void writeToFile() {
		// Saves the shared rootElement to the shared fileName, indented and without a doctype;
		// errors are only printed.
		try {
			TransformerFactory fac = TransformerFactory.newInstance();
			Transformer trans = fac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");//No I18N
			DOMSource domSource = new DOMSource(rootElement);
			FileWriter writer = new FileWriter(new File(fileName));
			StreamResult streamResult = new StreamResult(writer);
			trans.transform(domSource, streamResult);
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void loadPortValues() {
		// Caches the installed web server and SSL ports for getWebServerPort and getSSLPort. The
		// static initializer calls it once, and nothing else in this class refreshes the cache, so
		// call it again after the ports change. A failure keeps the earlier values, which start at
		// -1.
		try {
			httpPort = FAPInstallUtil.getWebServerPort();
			sslPort = FAPInstallUtil.getSSLPort();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getProductUrl() throws Exception {
		// Delegates with no invoking URL, so the machine's host name is used.
		return getProductUrl(null);
	}

	public static String getProductUrl(String url) throws Exception {
		String httpUrl = "";	//No I18N
		String currentSecurityLevel = "http";	//No I18N
		Integer portNumber = FAPInstallUtil.getWebServerPort();
		String hostName = InetAddress.getLocalHost().getHostName();
		String ipAddress = InetAddress.getLocalHost().getHostAddress();

		boolean enableSSL = checkSSL();
		if (enableSSL) {
			portNumber = FAPInstallUtil.getSSLPort();
			currentSecurityLevel = "https";	//No I18N
		}
		/*
		 * Based on the invoking url, return product url using either localhost or ipaddress or hostname
		 */
		// If localhost invoked, use localhost
		if ((url != null) && url.toLowerCase().contains("localhost")) {
			hostName = "localhost";		//No I18N
		}
		// If ipaddress is used to invoke, use ipaddress
		else if ((url != null) && (ipAddress != null) && url.toLowerCase().contains(ipAddress)) {
			hostName = ipAddress;
		}
		httpUrl = currentSecurityLevel + "://" + hostName + ":" + portNumber.toString() + "/";	//No I18N
		return httpUrl;
	}

	public static int getWebServerPort() {
		// Returns the cached value, which stays -1 if loadPortValues failed.
		return httpPort;
	}
	
	public static int getSSLPort() {
		return sslPort;
	}

	public static void addconfidential() {
		// Marks the web.xml at webFile CONFIDENTIAL, resolving the path against the working
		// directory without the ..\\ prefix and using conf\web.dtd there for the doctype.
		addconfidential(webFile, "CONFIDENTIAL", "conf\\web.dtd");	//No I18N
	}
	
	public static String getProductHome()
	{
		// Prefers the product.home system property, then server.home, and returns null if neither
		// is set.
		String productHome = null;
		try
		{
			productHome= System.getProperty("product.home");
			if(productHome==null)
			{
				productHome = System.getProperty("server.home");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return productHome;
	}

	public static void setConfidentialLevel(String security) {
		try {
			// Performs the same transport-guarantee flip as setSecurityLevel's web.xml step. Here
			// both files and the DTD are found under the product home instead of relative to the
			// working directory. A null product home only logs SEVERE and changes nothing.
			String productHome = getProductHome();
			if(productHome!=null){
				addconfidential(productHome+File.separator+webFile, security,productHome+File.separator+ "conf\\web.dtd");
				addconfidential(productHome+File.separator+"webapps\\fap\\WEB-INF\\web.xml", security,productHome+File.separator+ "conf\\web.dtd");
			}
			else{
				logger.log(Level.SEVERE, "Error while setting confidential producthome is null");
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while setting confidential " + ex);
			throw ex;
		}
	}
	
	public static String getEncryptedKeyStorePassword() {
		// Returns the KEYSTORE_PASSWORD parameter when it is non-empty, and the built-in default
		// otherwise. A DB error also falls back to the default, since getSyMParameter returns null
		// in that case.
		String keystorePass = "<keystore-password>"; //No I18N
		String keystorePassFromDB = FAPPersUtil.getSyMParameter("KEYSTORE_PASSWORD");//No I18N
		if(keystorePassFromDB != null && keystorePassFromDB.length() != 0) {
			keystorePass = keystorePassFromDB;
		}
		return keystorePass;
	}
	
	public static String getKeyStorePassword(String filePath) {
		// Reads keystorePass from the connector named SSL.
		return getHTTPSConnectorParameter(filePath, "SSL", "keystorePass");
	}
	
	public static String getAgentSSLKeyStorePassword(String filePath) {
		// Reads keystorePass from the connector named agentSSL.
		return getHTTPSConnectorParameter(filePath, "agentSSL", "keystorePass");
	}
	
	private static String getHTTPSConnectorParameter(String filePath, String connectorName, String paramName) {
		// Returns paramName from the first Connector, under a direct Service child of the root,
		// whose name equals connectorName ignoring case. DOM getAttribute gives an empty string
		// for a missing attribute. So an empty result means the connector exists without the
		// parameter, while null means there is no such connector or the parse failed.
		try {
			logger.log(Level.INFO, "getting "+paramName+" from "+connectorName+" HTTPSConnectorParameter");//No I18N
			Element rootElement = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			File logFile = new File(filePath);
			Document document = factory.newDocumentBuilder().parse(logFile);
			rootElement = document.getDocumentElement();
			logger.log(Level.INFO, " Element Name:" + rootElement.getTagName());//No I18N
			NodeList childNodelist = rootElement.getChildNodes();
			int childNodelistlength = childNodelist.getLength();
			logger.log(Level.INFO, "ChildNodelist    :" + childNodelist);//No I18N
			logger.log(Level.INFO, "ChildNodelist length  :" + childNodelistlength);//No I18N
			for (int i = 0; i < childNodelistlength; i++) {
				Node childNode = childNodelist.item(i);
				String childNodeName = childNode.getNodeName();
				if (childNodeName.equalsIgnoreCase("Service"))//No I18N
				{
					NodeList subChildNodelist = ((Element) childNode).getElementsByTagName("Connector");//No I18N
					int subChildNodelistlength = subChildNodelist.getLength();
					logger.log(Level.INFO, "SubChildNodelist     :" + subChildNodelist);//No I18N
					logger.log(Level.INFO, "SubChildNodelist length  :" + subChildNodelistlength);//No I18N
					for (int j = 0; j < subChildNodelistlength; j++) {
						Node subChildNode = subChildNodelist.item(j);
						String subChildNodeValue = ((Element) subChildNode).getAttribute("name");
						String paramValue = ((Element) subChildNode).getAttribute(paramName);
						if (subChildNodeValue.equalsIgnoreCase(connectorName)) {
							logger.log(Level.INFO, "Inside HTTPS Connector"); //No I18N
							return paramValue;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static boolean isValidFontLocation(final String fontLocation)
	{
		try
		{
			// Counts the path as valid when BaseFont can load it with Identity-H encoding and
			// embedding. The loaded font is discarded. Any failure, including a missing file,
			// gives false and a warning.
			BaseFont.createFont(fontLocation, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
			return true;
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Unrecognized pdf font from dspsystemparams 'pdf_font_file' - "+fontLocation, e);
		}
		return false;
	}

	public static void addSecurityConstraintToConf(String security) {
		try {
			// Appends the two security-constraint blocks, with the given transport guarantee, to
			// the web.xml under the product home. It edits only that file, not the webapp copy
			// that setConfidentialLevel also edits. A null product home only logs.
			String productHome = getProductHome();
			if(productHome!=null){
				addSecurityConstraint(productHome+File.separator+webFile, security,productHome+File.separator+ "conf\\web.dtd");
			}
			else{
				logger.log(Level.SEVERE, "Error while setting confidential producthome is null");
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while setting confidential " + ex);
			throw ex;
		}
	}

	/**
	 * Appends security-constraint elements with the given transport guarantee to the web.xml
	 * 
	 * @param filePath
	 * @param security
	 * @param webPath  path of the DTD used to resolve the web.xml doctype
	 */
	private static void addSecurityConstraint(String filePath, String security, String webPath) {
		try ( FileInputStream webFileStream = new FileInputStream(filePath); ){ //No I18N
			// Appends two security-constraint blocks to the root without checking for existing
			// entries, so calling it twice adds them twice. The first covers the listed pages,
			// with auth-constraint role * and the given transport guarantee. The second covers the
			// proxy API URLs with the same guarantee but no auth-constraint, so those URLs need no
			// login. The stream closes through try-with-resources; errors are only printed.
			logger.log(Level.INFO, "addSecurityConstraint starts");	//No I18N
			logger.log(Level.INFO, "filePath: " + filePath);			//No I18N
			Element rootElement = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);//No I18N
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new FAPResolver(webPath));
			InputSource is = new InputSource(webFileStream);
			Document document = builder.parse(is);
			rootElement = document.getDocumentElement();
			logger.log(Level.INFO, " RootElementName:" + rootElement.getTagName());	//No I18N

			// Authenticated pages
			Element securityConstraint = appendNewChildElementWithValue(document, rootElement, "security-constraint", null); 	//No I18N
			Element webResourceCollection = appendNewChildElementWithValue(document, securityConstraint, "web-resource-collection", null); //No I18N
			// The web-resource-name comes first in web-resource-collection, with the url-pattern
			// entries after it, in the order the web-app DTD expects.
			Element urlPattern =  appendNewChildElementWithValue(document, webResourceCollection, "web-resource-name","Authenticated Pages"); //No I18N

			urlPattern =  appendNewChildElementWithValue(document, webResourceCollection, "url-pattern","/index.jsp"); //No I18N
			urlPattern =  appendNewChildElementWithValue(document, webResourceCollection, "url-pattern","/jsp/common/CommonLayout.jsp"); 		//No I18N
			urlPattern =  appendNewChildElementWithValue(document, webResourceCollection, "url-pattern","/adsf/jsp/common/appspane/ProductActivation.jsp"); //No I18N
			urlPattern =  appendNewChildElementWithValue(document, webResourceCollection, "url-pattern","/adsf/jsp/common/AppsPane.jsp"); //No I18N
			urlPattern =  appendNewChildElementWithValue(document, webResourceCollection, "url-pattern","/adsf/jsp/common/appspane/AppsPane.jsp"); 	//No I18N
			urlPattern =  appendNewChildElementWithValue(document, webResourceCollection, "url-pattern","/adsf/jsp/common/appspane/AppsHome.jsp"); 	//No I18N
			urlPattern =  appendNewChildElementWithValue(document, webResourceCollection, "url-pattern","/jsp/common/ForceLoginChangePassword.jsp"); //No I18N

			Element authConstraint = appendNewChildElementWithValue(document, securityConstraint, "auth-constraint", null); //No I18N
			// Role * admits any authenticated user in a role the application defines.
			appendNewChildElementWithValue(document, authConstraint, "role-name", "*"); //No I18N

			Element userDataConstraint  = appendNewChildElementWithValue(document, securityConstraint, "user-data-constraint", null); //No I18N
			appendNewChildElementWithValue(document, userDataConstraint, "transport-guarantee", security); //No I18N

			// Proxy URLs without authentication
			Element proxySecurityConstraint  = appendNewChildElementWithValue(document, rootElement, "security-constraint", null); 	//No I18N
			Element proxyWebResourceCollection  = appendNewChildElementWithValue(document, proxySecurityConstraint, "web-resource-collection", null); 	//No I18N
			Element proxyUrlPattern =  appendNewChildElementWithValue(document, proxyWebResourceCollection, "web-resource-name","Proxy unauthenticated URLs"); 	//No I18N
			proxyUrlPattern = appendNewChildElementWithValue(document, proxyWebResourceCollection, "url-pattern","/api/proxy/fwserver/authentication"); 	//No I18N
			proxyUrlPattern = appendNewChildElementWithValue(document, proxyWebResourceCollection, "url-pattern","/api/proxy/forwardingserverStatusUpdate"); 	//No I18N
			proxyUrlPattern = appendNewChildElementWithValue(document, proxyWebResourceCollection, "url-pattern","/api/proxy/fwserver/certificate"); 	//No I18N
			proxyUrlPattern = appendNewChildElementWithValue(document, proxyWebResourceCollection, "url-pattern","/api/proxy/fwserver/license"); 	//No I18N
			proxyUrlPattern = appendNewChildElementWithValue(document, proxyWebResourceCollection, "url-pattern","/api/proxy/fwserver/syncdata"); 	//No I18N
			Element proxyUserDataConstraint  = appendNewChildElementWithValue(document, proxySecurityConstraint, "user-data-constraint", null); 	//No I18N
			appendNewChildElementWithValue(document, proxyUserDataConstraint, "transport-guarantee", security); 	//No I18N

			logger.log(Level.INFO, "Transport-Guarantee node value is set to " + security);//No I18N

			writeToFile2(rootElement, filePath, document);
			logger.log(Level.INFO, "addSecurityConstraint finished");	//No I18N
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Element appendNewChildElementWithValue(Document document, Element parent , String childName, String childValue) {
		// Creates childName and appends it as the last child of parent. When childValue is not
		// null, it adds a text child holding childValue. It returns the new element so callers can
		// nest further children. With null the element stays empty, as for the container elements
		// in addSecurityConstraint.
		Element child = document.createElement(childName); //No I18N
		parent.appendChild(child);
		if(childValue != null) {
			child.setNodeValue(childValue);
			child.appendChild(document.createTextNode(childValue));
		}
		return child;
	}
}
