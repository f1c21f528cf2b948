/*
 * Gets the web server its SSL keystore password before handing startup to the superclass, then
 * records which protocol and port to check and, when set up, syncs the secure gateway
 * configuration. If the stored IS_ENCRYPTION_ENABLED flag is true, the password goes into the
 * DSP.keystorePass system property, which is set before super.start() and cleared after it
 * returns. Otherwise, a literal ${DSP.keystorePass} placeholder found in conf/server.xml makes the
 * code write the password into the keystorePass connector attribute. The gateway sync runs last,
 * and its failures are only logged.
 */
package com.calvodex.fap.service;

import com.adventnet.mfw.service.WebService;
import com.calvodex.dsp.framework.component.admin.connection.secureServer.SecureServerConnectionSettings;
import com.calvodex.dsp.framework.component.admin.connection.secureServer.SecureServerConnectionUtil;
import com.calvodex.dsp.framework.component.admin.connection.secureServer.SecureServerData;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.fap.start.util.FAPInstallUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DSPWebService extends WebService{

	private Logger logger = Logger.getLogger(DSPWebService.class.getName());

	@Override
	public void start() throws Exception
	{
		logger.log(Level.INFO, "Going to start Web Service");
		// The default is false. Boolean.valueOf yields true only for "true" in any letter case, so
		// any other stored text also leaves encryption off.
		boolean isEncryptionEnabled = false;
		String encryptEnabled = FAPPersUtil.getSyMParameter("IS_ENCRYPTION_ENABLED");
		if(encryptEnabled != null) {
			isEncryptionEnabled = Boolean.valueOf(encryptEnabled);
		}
		logger.info("IS_ENCRYPTION_ENABLED :: "+isEncryptionEnabled);
		if(isEncryptionEnabled) {
			String keystorePass = FAPPersUtil.getEncryptedKeyStorePassword();
			System.setProperty("DSP.keystorePass", keystorePass);
		} else {
			// product.home takes priority and server.home is the fallback. If neither is set, the
			// path begins with the text null.
			String productHome = System.getProperty("product.home");
			if (productHome == null) {
				productHome = System.getProperty("server.home");
			}
			String filePath = productHome + File.separator + "conf" +File.separator+"server.xml";
			String keystorePassInXML = FAPPersUtil.getKeyStorePassword(filePath);
			String agentSSLKeystorePassInXML = FAPPersUtil.getAgentSSLKeyStorePassword(filePath);
			// The rewrite starts if either the main or the agent SSL password attribute holds the
			// exact placeholder text. Only the keystorePass attribute is written.
			if((keystorePassInXML != null && keystorePassInXML.equals("${DSP.keystorePass}")) || (agentSSLKeystorePassInXML != null && agentSSLKeystorePassInXML.equals("${DSP.keystorePass}"))) {
				logger.log(Level.INFO, "Reverting property in keystorePass with plaintext in server.xml");
				String keystorePass = FAPPersUtil.getEncryptedKeyStorePassword();
				FAPPersUtil.setSSLConnectorParameter(filePath, "keystorePass", keystorePass);
			}
		}
		logger.log(Level.INFO, "Starting tomcat service");
		super.start();
		logger.log(Level.INFO, "Successfully Started Web Service");
		if(System.getProperty("DSP.keystorePass") != null) {
			System.clearProperty("DSP.keystorePass");
			logger.log(Level.INFO, "Successfully Removed DSP.keystorePass property");
		}
		// port.check takes the SSL port when SSL is on and the web server port when it is off, so
		// it always matches connect.protocol.
		boolean enableSSL = FAPPersUtil.checkSSL();
		if(enableSSL){
			System.setProperty("connect.protocol","https");
			System.setProperty("port.check",String.valueOf(FAPInstallUtil.getSSLPort()));

		}else{
			System.setProperty("connect.protocol","http");
			System.setProperty("port.check",String.valueOf(FAPInstallUtil.getWebServerPort()));
		}
		// Errors from the gateway sync are caught here, so a failed sync does not make start()
		// fail after the web server is already running.
		try{
			SecureServerData data = new SecureServerData();
			// The sync needs both a saved NAT setting and an installed status that parses as true.
			// A null status parses as false.
			if(SecureServerConnectionUtil.isnatSaved() && Boolean.parseBoolean(data.getInstalledStatus())){
				SecureServerConnectionSettings.getInstance().syncSecureServerConfiguration();
			}
		}catch(Exception ex){
			logger.log(Level.SEVERE,"Exception while syncing details to Secure Gateway Server ",ex);
		}
	}
}
