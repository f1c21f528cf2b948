package com.calvodex.idmf.fw.iamapps.server.saml;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.directory.IDMDirectoryUtils;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppConfigurationHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAttributeHandler;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMEntityMappedAppsHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMAppAttributeInterface;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opensaml.DefaultBootstrap;

/**
 * Holds only static methods and keeps no state besides its logger.
 */
public class SSOSAMLHandler extends SSOSAMLConstants {

	private static final Logger LOGGER = Logger.getLogger("IDMLogger");

	/** Days before expiry from which a SAML signing certificate is reported as expiring. */
	private static final int SSO_CERT_EXPIRY_NOTIFY_DAYS = 30;

	/**
	 * Returns what an IdP setup page shows. With a configIdentifier the stored keys and
	 * certificates are read back; without one a fresh pair of certificates is generated. shaMethod
	 * is the fallback used when the properties carry no SHA_METHOD, and isFingerPrintFormatted
	 * decides whether the fingerprint keeps its colons. Any failure is logged and the partly
	 * filled object is returned.
	 */
	public static JSONObject getIDPConfigDetails(String appName, String shaMethod, Boolean isFingerPrintFormatted, String configIdentifier){
		JSONObject data = new JSONObject();
		try {
			JSONObject samlCertProps = new JSONObject();
			boolean storeSAMLCertDetails = false;
			// Stored properties come from the configuration row or, failing that, from the parked
			// certificate details. JSONUtil.mergeJSON then combines them with the configuration
			// row found by the same identifier, and an empty object is used when no such row
			// exists.
			if(configIdentifier != null) {
				getSAMLCertProps(configIdentifier,samlCertProps);
				JSONObject samlConfigProps = getSamlConfigProps("CONFIG_IDENTIFIER", configIdentifier);
				JSONUtil.mergeJSON(samlConfigProps == null ? new JSONObject() : samlConfigProps,samlCertProps,false);
			}else if(configIdentifier == null || samlCertProps.length() == 0){
				fillSAMLCertificateProps(samlCertProps);
				storeSAMLCertDetails = true;
			}

			// fillIDPDetails adds a generated CONFIG_IDENTIFIER to samlCertProps when it has none.
			// That is why storing waits until after this call: the stored row then carries the
			// same identifier that is returned to the caller.
			fillIDPDetails(data, appName, samlCertProps,shaMethod);
			// Fingerprints are kept colon-separated, so the plain form just drops the colons; for
			// example AB:CD:EF becomes ABCDEF.
			if(!isFingerPrintFormatted) {
				data.put("CERTIFICATE_FINGERPRINT",data.optString("CERTIFICATE_FINGERPRINT", null).replaceAll(":",""));
			}
			if(storeSAMLCertDetails) {
				storeSAMLCertDetails(samlCertProps);
			}


		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception :: ",e);
		}
		return data;
	}
	/**
	 * Builds the same IdP details from an existing configuration row. SHA1 is used only if the row
	 * has no SHA_METHOD, and an unknown configId yields an empty object.
	 */
	public static JSONObject getSAMLConfigDetails(Long configId, String appName) {
		JSONObject idpDetails = new JSONObject();
		JSONObject samlConfigProps = getSamlConfigProps(configId);
		if (samlConfigProps!=null) {
			fillIDPDetails(idpDetails, appName, samlConfigProps, "SHA1");
		}
		return idpDetails;
	}

	/**
	 * Copies the IdP URLs, identifier, certificate, fingerprint and name-id format from samlProps
	 * into data, then adds the expiry fields and finally the metadata. The metadata is built from
	 * data, so it must come after every field it reads. A SHA_METHOD of SHA1 in any letter case
	 * selects the SHA1 fields, and every other value selects the _256 fields; for example SHA256
	 * reads SAML_RSA_CERTIFICATE_256 and SAML_SHA_FINGERPRINT_256.
	 */
	public static void fillIDPDetails(JSONObject data, String appName, JSONObject samlProps,String sha_Method) {
		try {
			// The generated identifier is written into samlProps itself, so the caller's object
			// keeps it too, and the URLs below are built with it.
			if(!samlProps.has("CONFIG_IDENTIFIER")) {
				samlProps.put("CONFIG_IDENTIFIER",ProductUniqueSeqGenerator.generateUniqueIdentifier());
			}
			JSONObject idpUrls = getIDPDetailsURL(appName, samlProps.optString("CONFIG_IDENTIFIER",null));

			data.put("CONFIG_IDENTIFIER",samlProps.optString("CONFIG_IDENTIFIER",null));
			data.put("IDP_LOGIN_URL", idpUrls.optString("IDP_LOGIN_URL", null));
			data.put("IDP_LOGOUT_URL", idpUrls.optString("IDP_LOGOUT_URL", null));
			data.put("IDP_ENTITY_ID", idpUrls.optString("IDP_ENTITY_ID", null));
			String shaMethod = samlProps.optString("SHA_METHOD",sha_Method);
			data.put("SHA_METHOD", shaMethod);
			String shaFPType = shaMethod.equalsIgnoreCase("SHA1") ? "SAML_SHA_FINGERPRINT" : "SAML_SHA_FINGERPRINT_256";
			data.put("CERTIFICATE_FINGERPRINT", samlProps.optString(shaFPType,null));
			String certType = shaMethod.equalsIgnoreCase("SHA1") ? "SAML_RSA_CERTIFICATE" : "SAML_RSA_CERTIFICATE_256";
			String certificate = samlProps.optString(certType);
			data.put("CERTIFICATE", certificate);
			data.put("NAMEID_FORMAT",samlProps.optString("NAMEID_FORMAT",null));
			fillCertificateDetails(certificate,data);
			data.put("METADATA", SSOSAMLMetaDataUtil.getIdPMetadata(data));

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred while filling IDP details :: "+ e.getMessage(),e);
		}
	}

	/**
	 * Prefixes the product access URL, lower-cased, to the paths the applications implementation
	 * gives for login and logout. The entity id reuses the login path, so it equals IDP_LOGIN_URL.
	 * If the implementation fails, the object comes back empty or partly filled.
	 */
	public static JSONObject getIDPDetailsURL(String appName, String configIdentifier){
		JSONObject idpUrls = new JSONObject();
		try {
			IDMAPIFactory.getInstance();
			IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
			String accessURL = idmApplicationsImpl.getProductAccessURL();
			accessURL = accessURL.toLowerCase();

			idpUrls.put("IDP_LOGIN_URL", accessURL + idmApplicationsImpl.getSamlURLPath(appName, configIdentifier, "login"));
			idpUrls.put("IDP_LOGOUT_URL", accessURL + idmApplicationsImpl.getSamlURLPath(appName, configIdentifier, "logout"));
			idpUrls.put("IDP_ENTITY_ID", accessURL + idmApplicationsImpl.getSamlURLPath(appName, configIdentifier, "login"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception :: ",e);
		}
		return idpUrls;
	}

	/**
	 * Persists one row of generated certificate details to IDMFSamlCertDetails, with each value
	 * written as a string and ADDED_TIME set for the 30-minute purge. The Long result is -1
	 * whether or not the insert succeeds.
	 */
	public static Long storeSAMLCertDetails(JSONObject samlCertProps){
		try {
			
			//clearing out stale stored details before storing the new ones
			deleteStoredSAMLCertDetails();
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("IDMFSamlCertDetails");

			// Every key of samlCertProps is written to the column of the same name,
			// CONFIG_IDENTIFIER included when fillIDPDetails has added it.
			Iterator it = samlCertProps.keys();

			while(it.hasNext()) {
				String idpProp = (String)it.next();
				row.set(idpProp, samlCertProps.optString(idpProp,null));
			}
			row.set("ADDED_TIME", System.currentTimeMillis());
			obj.addRow(row);
			CommonUtil.getPersistence().add(obj);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Error in storing idp details",e.getMessage());
		}
		return -1l; 
	}

	/**
	 * Pre-fills a configuration form from the application's IDMFSamlProps row. For each
	 * replaceable property the form lacks, the application's non-null DEFAULT_ value is copied
	 * with its placeholders filled from the form, and the property is flagged with a _FIELD_FOR
	 * value of 1. Values the form already has are left alone.
	 */
	public static void fillSAMLDefaultProps(Long appId, JSONObject formData) {
		try {
			JSONObject samlProps = getSamlProps(appId);

			for(String defaultReplaceableProp : SSOSAMLConstants.SAML_DEFAULT_REPLACEABLE_PROPS) {
				if(!formData.has(defaultReplaceableProp) && !samlProps.isNull("DEFAULT_"+defaultReplaceableProp)) {
					formData.put(defaultReplaceableProp, replaceIdentifiersForSAML(samlProps.optString("DEFAULT_"+defaultReplaceableProp,null), formData));
					formData.put(defaultReplaceableProp+"_FIELD_FOR",1);
				}
			}
			// The signing and flow defaults are copied only for a new form or for one whose
			// APP_CONFIG_ID has no configuration row, so a saved configuration keeps its own
			// choices. CN_METHOD falls back to exclusive canonicalization with comments.
			if(!formData.has("APP_CONFIG_ID") || getSamlConfigProps(formData.optLong("APP_CONFIG_ID",-1)) == null) {
				formData.put("SIGNED_SAML_RESPONSE", samlProps.getBoolean("SIGNED_SAML_RESPONSE"));
				formData.put("IS_IDP_INITIATED_FLOW", samlProps.getBoolean("IS_IDP_INITIATED_FLOW"));
				formData.put("SHA_METHOD", samlProps.optString("SHA_METHOD",null));
				formData.put("CN_METHOD", samlProps.optString("CN_METHOD","http://www.w3.org/2001/10/xml-exc-c14n#WithComments"));
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred while filling SAML default properties :: "+ e.getMessage(), e);
		}
	}

	/**
	 * Generates two RSA key pairs and self-signed certificates into the given object: a 2048-bit
	 * pair signed with SHA1withRSA and one signed with SHA256withRSA. Keys are stored
	 * Base64-encoded in their standard encoded forms, certificates as PEM text, and each
	 * fingerprint uses the matching hash. An optional CERTIFICATE_PARAMS object already in the
	 * argument is passed on to the certificate builder. A failure part way through leaves the
	 * entries written so far.
	 */
	public static void fillSAMLCertificateProps(JSONObject samlCertificateProps) {
		try {
			LOGGER.log(Level.INFO, "Checking for SAML SSO Certificates, if not it will be generated...");
	
			// Holds two groups of six entries, read at offset i*6: key size, signature algorithm,
			// then the property names for the private key, public key, certificate and
			// fingerprint. For i=1, indices 6 to 11 give 2048, SHA256withRSA and the four _256
			// names.
			String[] certDetails = {"2048","SHA1withRSA","SAML_PRIVATE_KEY","SAML_PUBLIC_KEY","SAML_RSA_CERTIFICATE","SAML_SHA_FINGERPRINT","2048","SHA256withRSA","SAML_PRIVATE_KEY_256","SAML_PUBLIC_KEY_256","SAML_RSA_CERTIFICATE_256","SAML_SHA_FINGERPRINT_256"};
	
			for(int i=0;i<2;i++) {
				// Adding the provider again in the second pass has no effect, because
				// Security.addProvider skips a provider that is already installed. The provider
				// must be present before generate asks for BC by name.
				java.security.Security.addProvider(new BouncyCastleProvider());
	
				KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
				keyGen.initialize(Integer.parseInt(certDetails[i*6]));
				KeyPair key = keyGen.generateKeyPair();
				RSAPrivateKey privateKey = (RSAPrivateKey) key.getPrivate();
				RSAPublicKey publicKey = (RSAPublicKey) key.getPublic();
	
				byte[] privKey = privateKey.getEncoded();
				samlCertificateProps.put(certDetails[i*6+2], (new String(Base64.encodeBase64(privKey))));
	
				byte[] pubKey = publicKey.getEncoded();
				samlCertificateProps.put(certDetails[i*6+3], (new String(Base64.encodeBase64(pubKey))));
	
				X509V3CertificateGenerator x509Cert = SSOSAMLUtil.getX509Cert(publicKey, certDetails[i*6+1], samlCertificateProps.optJSONObject("CERTIFICATE_PARAMS"));
	
				X509Certificate cert[] = new X509Certificate[1];
	
				// The certificate is signed with the private key of its own pair.
				cert[0] = x509Cert.generate(privateKey, "BC");
				StringWriter writer = new StringWriter();
	
				// PEMWriter wraps the DER certificate in BEGIN and END CERTIFICATE lines around a
				// Base64 body. Flushing and closing before toString makes sure the writer holds
				// the whole text.
				PEMWriter pemWriter = new PEMWriter(writer);
				pemWriter.writeObject(cert[0]);
				pemWriter.flush();
				pemWriter.close();
	
				samlCertificateProps.put(certDetails[i*6+4], writer.toString());
				// i=0 gives a SHA1 fingerprint and i=1 a SHA256 one, matching the signature
				// algorithm of that pass.
				samlCertificateProps.put(certDetails[i*6+5], SSOSAMLUtil.getSAMLFingerPrint(cert[0], ((i==0)?"SHA1":"SHA256")));
	
				String certData = certDetails[i*6+1];
				LOGGER.log(Level.INFO, "SAMLPrivate key, Public key and Public certificates have been generated successfully for {0}", certData);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at generateSAMLCertificates :: "+e.getMessage(), e);
		}
	}

	
	/**
	 * Returns the first IDMFSamlProps row for the application as JSON, or null when the
	 * application has none or the read fails.
	 */
	public static JSONObject getSamlProps(Long appId){
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFSamlProps", "APP_ID"), appId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("IDMFSamlProps", crit);
			if(dataObj.containsTable("IDMFSamlProps")) {
				Row samlPropsRow = dataObj.getFirstRow("IDMFSamlProps");
				return DBUtil.getRowAsJSON(samlPropsRow);
			}
		}
		catch (Exception e){
			LOGGER.log(Level.SEVERE,"",e);
		}
		return null;
	}

	/**
	 * Generic lookup of the first IDMFSamlConfigProps row whose given column equals key, returned
	 * as JSON. It returns null when nothing matches or on error. Callers here pass
	 * CONFIG_IDENTIFIER or APP_CONFIG_ID as the column.
	 */
	public static JSONObject getSamlConfigProps(String columnName,Object key) {
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFSamlConfigProps", columnName), key, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("IDMFSamlConfigProps", crit);
			if(!dataObj.isEmpty()) {
				Row samlPropsRow = dataObj.getFirstRow("IDMFSamlConfigProps");
				return DBUtil.getRowAsJSON(samlPropsRow);
			}
		}
		catch (Exception e){
			LOGGER.log(Level.SEVERE,"",e);
		}
		return null;
	}
	public static JSONObject getSamlConfigProps(Long appConfigID){
		return getSamlConfigProps("APP_CONFIG_ID",appConfigID);
	}

	/**
	 * True only when the application named appName has an enabled configuration whose MODULES
	 * parameter includes the SAML SSO flag, joined to the SAML configuration that carries
	 * configIdentifier.
	 */
	public static Boolean isSSOModuleEnabled(String appName, String configIdentifier){
		try {

			Criteria appsCriteria = new Criteria(Column.getColumn("IDMFApplications", "APP_NAME"), appName, QueryConstants.EQUAL);
			appsCriteria = appsCriteria.and(new Criteria(Column.getColumn("IDMFAppConfig", "IS_ENABLED"), true, QueryConstants.EQUAL));
			appsCriteria = appsCriteria.and(new Criteria(Column.getColumn("IDMFAppConfigParams", "PARAM_NAME"), "MODULES", QueryConstants.EQUAL));
			appsCriteria = appsCriteria.and(new Criteria(Column.getColumn("IDMFSamlConfigProps", "CONFIG_IDENTIFIER"), configIdentifier, QueryConstants.EQUAL));
			List<String> appsTableList = new ArrayList<>();
			appsTableList.add("IDMFApplications");
			appsTableList.add("IDMFAppConfig");
			appsTableList.add("IDMFAppConfigParams");
			appsTableList.add("IDMFSamlConfigProps");

			DataObject appsDO = CommonUtil.getPersistence().get(appsTableList, appsCriteria);

			if(appsDO.containsTable("IDMFAppConfigParams")) {
				Iterator<Row> appsRowIterator = appsDO.getRows("IDMFAppConfigParams");
				while(appsRowIterator.hasNext()) {
					// PARAM_VALUE holds the module bitmask as decimal text, and every bit of the
					// flag must be set. If the flag were 4, a stored 6 would pass and a stored 3
					// would not. Text that is not a number throws and ends in false through the
					// catch.
					Long suppModuleBit = Long.parseLong((String)appsRowIterator.next().get("PARAM_VALUE"));
					if((suppModuleBit & IDMAppHandler.SAML_SSO_MODULE_FLAG) == IDMAppHandler.SAML_SSO_MODULE_FLAG) {
						return true;
					}
				}
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while checking SSO module is enabled or not :: "+ e.getMessage(),e);
		}
		return false;
	}

	/**
	 * Performs the same check as isSSOModuleEnabled but without the application name, so the
	 * configuration identifier alone selects the rows.
	 */
	public static Boolean isSSOModuleEnabledForSamlApp(String configIdentifier){
		try {

			Criteria appsCriteria = new Criteria(Column.getColumn("IDMFAppConfig", "IS_ENABLED"), true, QueryConstants.EQUAL);
			appsCriteria = appsCriteria.and(new Criteria(Column.getColumn("IDMFAppConfigParams", "PARAM_NAME"), "MODULES", QueryConstants.EQUAL));
			appsCriteria = appsCriteria.and(new Criteria(Column.getColumn("IDMFSamlConfigProps", "CONFIG_IDENTIFIER"), configIdentifier, QueryConstants.EQUAL));
			List<String> appsTableList = new ArrayList<>();
			appsTableList.add("IDMFAppConfig");
			appsTableList.add("IDMFAppConfigParams");
			appsTableList.add("IDMFSamlConfigProps");

			DataObject appsDO = CommonUtil.getPersistence().get(appsTableList, appsCriteria);

			if(appsDO.containsTable("IDMFAppConfigParams")) {
				Iterator<Row> appsRowIterator = appsDO.getRows("IDMFAppConfigParams");
				while(appsRowIterator.hasNext()) {
					Long suppModuleBit = Long.parseLong((String)appsRowIterator.next().get("PARAM_VALUE"));
					if((suppModuleBit & IDMAppHandler.SAML_SSO_MODULE_FLAG) == IDMAppHandler.SAML_SSO_MODULE_FLAG) {
						return true;
					}
				}
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while checking SSO module is enabled or not for an application :: "+ e.getMessage(),e);
		}
		return false;
	}

	/**
	 * Checks whether the configuration identified by configId has the SSO module configured, optionally only among
	 * enabled configurations. configId can be null in which case it checks whether any configuration has the sso module configured.
	 * @param configId
	 * @param checkEnabledApps
	 * @return
	 */
	public static Boolean isSSOConfiguredForApp(Long configId, Boolean checkEnabledApps){
		// No IDMFSamlConfigProps row is joined here, so only the MODULES parameter of the
		// configuration decides.
		try {

			Criteria appsCriteria = new Criteria(Column.getColumn("IDMFAppConfigParams", "PARAM_NAME"), "MODULES", QueryConstants.EQUAL);
			if(checkEnabledApps) {
				appsCriteria = appsCriteria.and(new Criteria(Column.getColumn("IDMFAppConfig", "IS_ENABLED"), true, QueryConstants.EQUAL));
			}
			if(configId!=null) {
				appsCriteria = appsCriteria.and(new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL));
			}
			List<String> appsTableList = new ArrayList<>();
			appsTableList.add("IDMFAppConfig");
			appsTableList.add("IDMFAppConfigParams");

			DataObject appsDO = CommonUtil.getPersistence().get(appsTableList, appsCriteria);

			if(appsDO.containsTable("IDMFAppConfigParams")) {
				Iterator<Row> appsRowIterator = appsDO.getRows("IDMFAppConfigParams");
				while(appsRowIterator.hasNext()) {
					Long suppModuleBit = Long.parseLong((String)appsRowIterator.next().get("PARAM_VALUE"));
					if((suppModuleBit & IDMAppHandler.SAML_SSO_MODULE_FLAG) == IDMAppHandler.SAML_SSO_MODULE_FLAG) {
						return true;
					}
				}
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while checking SSO is configured or not for an application :: "+ e.getMessage(),e);
		}
		return false;
	}

	/**
	 * Resolves a CONFIG_IDENTIFIER to its APP_CONFIG_ID. It returns null when there is no such
	 * SAML configuration or when that configuration lacks the SAML SSO module bit; whether the
	 * configuration is enabled is not checked here.
	 */
	public static Long getAppConfigIdForSSOApp(String configIdentifier) {
		try {
			Criteria samlConfigCriteria = new Criteria(Column.getColumn("IDMFSamlConfigProps", "CONFIG_IDENTIFIER"), configIdentifier, QueryConstants.EQUAL);
			DataObject samlConfigDO = CommonUtil.getPersistence().get("IDMFSamlConfigProps", samlConfigCriteria);
			if(samlConfigDO.isEmpty()) {
				return null;
			}
			Row samlConfigRow = samlConfigDO.getFirstRow("IDMFSamlConfigProps");
			Long appConfigId = (Long)samlConfigRow.get("APP_CONFIG_ID");
			if(!isSSOConfiguredForApp(appConfigId, false)) {
				return null;
			}
			return appConfigId;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while fetching app config id from config identifier.", e);
		}
		return null;
	}

	/**
	 * Reads IS_IDP_INITIATED_FLOW from the configuration row. A missing row, or a value that
	 * JSONObject.getBoolean cannot read as a boolean, is logged and reported as false.
	 */
	public static boolean isIDPInitiateSSO(Long appConfigId){
		try {
			JSONObject samlAppProps = getSamlConfigProps(appConfigId);
			return samlAppProps.getBoolean("IS_IDP_INITIATED_FLOW");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception :: ",e);
			return false;
		}
	}

	/**
	 * Reads the service provider's ENTITY_ID and ACS_URL for a configuration into Audience and
	 * AssertionConsumerServiceURL. The ACS URL is also left on the request as SERVICE_URL.
	 * OpenSAML is bootstrapped on each call before anything else.
	 */
	public static JSONObject getSAMLIssuerProps(HttpServletRequest request, Long appConfigId) {

		JSONObject issuerProps = new JSONObject();
		String acs_Url = null;
		String audienceRestriction = null;
		try{
			DefaultBootstrap.bootstrap();

			JSONObject samlProps = getSamlConfigProps(appConfigId);

			acs_Url = samlProps.optString("ACS_URL", null);

			// Commas are removed from the stored URL, so a,b becomes ab. A missing ACS_URL ends in
			// the catch here, and issuerProps stays empty.
			acs_Url = acs_Url.replaceAll(",","");

			request.setAttribute("SERVICE_URL",acs_Url);

			audienceRestriction = samlProps.optString("ENTITY_ID", null);

			issuerProps.put("Audience",audienceRestriction);
			issuerProps.put("AssertionConsumerServiceURL",acs_Url);
			LOGGER.log(Level.INFO, "Audience_restriction : {0} Consumer_service : {1}", new String[]{audienceRestriction,acs_Url});
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}

		return issuerProps;
	}

	/**
	 * Builds and signs the SAML response for a logged-in user and leaves everything the posting
	 * page needs on the request. LOGIN_ID and DIRECTORY_TYPE_ID must be present in
	 * userLoginDetails, or getLong throws to the caller; an absent USERNAME counts as empty. The
	 * mapped user name goes into EMAIL_ID, and directory attributes are added only when there are
	 * some.
	 */
	public static void setSAMLResponse(HttpServletRequest request, HttpServletResponse response, JSONObject samlProps, String appName, Long appConfigId, String relayState, JSONObject userLoginDetails, String configIdentifier) throws Exception {

		String userName = userLoginDetails.has("USERNAME") ? userLoginDetails.optString("USERNAME", null) : "";
		Long loginId = userLoginDetails.getLong("LOGIN_ID");
		Long dirTypeId = userLoginDetails.getLong("DIRECTORY_TYPE_ID");
		String mappedUserName = IDMEntityMappedAppsHandler.getMappedUserName(appConfigId, loginId, dirTypeId, userName, true);
		JSONArray userAttribDetails = getUserAttribDetails(appConfigId, loginId, dirTypeId, userName);
		if (userAttribDetails != null && userAttribDetails.length() > 0) {
			samlProps.put("USER_ATTRIB_DETAILS", userAttribDetails); // put the attributes as a single json array, json object and property as attribute name
		}
		samlProps.put("EMAIL_ID", mappedUserName);
		samlProps.put("ProviderName", appName);

		IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
		String accessURL = idmApplicationsImpl.getProductAccessURL();
		// The issuer is the product access URL followed by the configuration's SAML login path.
		accessURL = accessURL + idmApplicationsImpl.getSamlURLPath(appName,configIdentifier,"login");
		
		samlProps.put("SAML_RESPONSE_ISSUER", accessURL);
		JSONObject samlConfigProps = getSamlConfigProps(appConfigId);
		String shaMethod = samlConfigProps.optString("SHA_METHOD",null);
		// SHA1 or SHA256, ignoring case, selects which stored key pair and certificate sign the
		// response. Any other value leaves PUBLIC_KEY, PRIVATE_KEY and CERTIFICATE as they already
		// were in samlProps.
		if(shaMethod.equalsIgnoreCase("SHA1")){
			samlProps.put("PUBLIC_KEY", samlConfigProps.optString("SAML_PUBLIC_KEY",null));
			samlProps.put("PRIVATE_KEY", samlConfigProps.optString("SAML_PRIVATE_KEY",null));
			samlProps.put("CERTIFICATE", samlConfigProps.optString("SAML_RSA_CERTIFICATE",null));
		}else if(shaMethod.equalsIgnoreCase("SHA256")){
			samlProps.put("PUBLIC_KEY", samlConfigProps.optString("SAML_PUBLIC_KEY_256",null));
			samlProps.put("PRIVATE_KEY", samlConfigProps.optString("SAML_PRIVATE_KEY_256",null));
			samlProps.put("CERTIFICATE", samlConfigProps.optString("SAML_RSA_CERTIFICATE_256",null));
		}
		samlProps.put("SHA_METHOD", shaMethod);
		samlProps.put("SIGNED_SAML_RESPONSE",samlConfigProps.getBoolean("SIGNED_SAML_RESPONSE"));
		String cnMethod = samlConfigProps.optString("CN_METHOD","http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
		samlProps.put("CN_METHOD",cnMethod);
		// NAMEID_FORMAT is stored as an enum constant name and converted here to its string
		// constant, with EMAIL_ADDRESS used when none is stored. A name the enum lacks makes
		// valueOf throw to the caller.
		samlProps.put("NAMEID_FORMAT",SSOSAMLMetaDataUtil.NameId.valueOf(samlConfigProps.optString("NAMEID_FORMAT",SSOSAMLMetaDataUtil.NameId.EMAIL_ADDRESS.name())).getStringConstant());

		// An expired certificate surfaces here as CertificateExpiredException. It propagates
		// before the post-login action runs and before any request attribute is set.
		JSONObject resultResponse = getSAMLResponse(samlProps);

		//Post action of SAML login
		idmApplicationsImpl.postActionOfSAMLLogin(request, response, userLoginDetails);

		request.setAttribute("RELAY_STATE", relayState);
		request.setAttribute("SAML_RESPONSE", resultResponse.optString("SAML_RESPONSE",null));
		request.setAttribute("SERVICE_URL", resultResponse.optString("SERVICE_URL",null));
		// The buffered request row named by SAML_REQ_ID gets providerName set to an empty string.
		// When no such row exists, a new buffer row is created instead.
		String samlReqID = request.getParameter("SAML_REQ_ID");
		storeRequestData(samlReqID, "providerName", "");
		// These headers forbid caching and set an expiry in the past, so browsers and proxies keep
		// no copy of the page carrying the signed response.
		response.setContentType("text/html");
		response.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
		response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		response.addHeader("Cache-Control", "post-check=0, pre-check=0");
		response.setHeader("Pragma", "no-cache");
	}

	/**
	 * Wraps SSOSAMLResponseBuilder. A null result is taken to mean an expired certificate and is
	 * rethrown as CertificateExpiredException, while any other failure is logged and yields null.
	 * On success the result holds ProviderName, SAML_RESPONSE and SERVICE_URL, the last copied
	 * from the AssertionConsumerServiceURL in samlProps.
	 */
	public static JSONObject getSAMLResponse(JSONObject samlProps) throws CertificateExpiredException, Exception {

		JSONObject resultResponse = null;
		try {
			String samlResponse= SSOSAMLResponseBuilder.getSAMLResponse(samlProps);
			if(samlResponse != null) {
				resultResponse = new JSONObject();
				resultResponse.put("ProviderName",samlProps.optString("ProviderName"));
				resultResponse.put("SAML_RESPONSE",samlResponse);
				resultResponse.put("SERVICE_URL",samlProps.optString("AssertionConsumerServiceURL", null));
			} else {
				throw new CertificateExpiredException("Expired certificate");
			}
		} catch (CertificateExpiredException ce) {
			throw new CertificateExpiredException("Expired Certificate");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return resultResponse;
	}

	/**
	 * Collects the attribute name and value pairs for the assertion. The configuration's mapping
	 * for this directory type, or the directory type's defaults when there is no mapping, gives
	 * pairs of application attribute name and directory attribute name. Only those directory
	 * attributes are then fetched for the user: through the Active Directory route when the type's
	 * tag name is ActiveDirectory, and through the generic directory route otherwise.
	 */
	public static JSONArray getUserAttribDetails(Long appConfigId, Long loginId, Long dirTypeId, String logonName) {
		try{
			JSONArray userAttribArray = new JSONArray();
			//get attributes to be sent in SAML Assertion
			ArrayList<String> reqAttribList = new ArrayList<String>();
			JSONObject reqSAMLAttributeList = getReqSAMLResponseAttributes(appConfigId, dirTypeId);
			//check and fetch default attribute if needed
			if(reqSAMLAttributeList == null) {
				reqSAMLAttributeList = getDefaultSAMLResponseAttributes(dirTypeId);
			}
			if(reqSAMLAttributeList != null) {
				Iterator attrIterator = reqSAMLAttributeList.keys();
				while(attrIterator.hasNext()) {
					//adding directory attribute names into arraylist
					reqAttribList.add(reqSAMLAttributeList.optString((String)attrIterator.next(), null));
				}
			}
			IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
			//get the dirtype
			String directoryTagName = IDMAppHandler.getDirectoryTagName(dirTypeId);

			JSONObject userAttrData = directoryTagName.equalsIgnoreCase("ActiveDirectory") ? idmApplicationsImpl.getMappedADUserDetails(loginId, logonName, reqAttribList)
					: IDMDirectoryUtils.getDirectoryMappedUserDetails(dirTypeId, loginId, logonName, reqAttribList); //get only the attributes necessary to build the Assertion
			// Values are looked up by directory attribute name. A missing one comes back as an
			// empty string, so that attribute is still sent, with an empty value.
			Iterator itr1 = reqSAMLAttributeList.keys();
			while(itr1.hasNext()) {
				String attrName = (String)itr1.next();
				String attribValue = userAttrData.optString((String)reqSAMLAttributeList.get(attrName), "");
				if(attribValue != null) {
					JSONObject userAttribDetails = new JSONObject();
					userAttribDetails.put("ATTRIB_NAME", attrName); // Key - the attribute name, value - attribute value of the attributes
					userAttribDetails.put("ATTRIB_VALUE", attribValue);
					userAttribArray.put(userAttribDetails);
				}
			}
			return userAttribArray;
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Error in getting AD Attribute Values");
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return null;
	}

	/**
	 * Fills the placeholders %DOMAIN_NAME%, %SAML_IDENTIFIER_1% and %SAML_IDENTIFIER_2% from the
	 * form fields of the same names, and an absent field gives an empty string. For example,
	 * %DOMAIN_NAME%/sso with DOMAIN_NAME set to corp becomes corp/sso. Placeholders that are not
	 * present are skipped, and a null val is logged and returned unchanged.
	 */
	public static String replaceIdentifiersForSAML(String val,JSONObject formData){
		String identifiersList[] = {"DOMAIN_NAME", "SAML_IDENTIFIER_1", "SAML_IDENTIFIER_2"};
		try {
			for(int i=0 ;i < identifiersList.length;i++){
				String replaceText = "%"+identifiersList[i]+"%";
	            if(val.contains(replaceText)){
					val = val.replaceAll(replaceText, formData.optString(identifiersList[i], ""));
				}
			}
		}catch (Exception e){
		    LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return val;
	}

	/**
	 * Adds IS_CERTIFICATE_EXPIRED, which is true once the current time is past the certificate's
	 * notAfter date, and CERTIFICATE_EXPIRY_DATE, formatted by the applications implementation.
	 * When the certificate cannot be parsed, neither field is added and only the message is
	 * logged.
	 */
	public static void fillCertificateDetails(String certificate,JSONObject data){
		try {
			X509Certificate cert = SSOSAMLUtil.get509Cert(certificate);
			Date sysDate = new Date();
			Date certNotAfter = cert.getNotAfter();
			data.put("IS_CERTIFICATE_EXPIRED",sysDate.compareTo(certNotAfter) > 0);
			IDMAPIFactory.getInstance();
			IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
			data.put("CERTIFICATE_EXPIRY_DATE", idmApplicationsImpl.getCustomizedDate(certNotAfter.getTime()));
		}catch (Exception e){
			LOGGER.log(Level.SEVERE,"Exception while getting certificate expiry date : {0}",e.getMessage());
		}
	}

	/**
	 * Copies a configuration's keys, certificates and fingerprints into configParams, turning each
	 * value into a string. The IDMFSamlConfigProps row with this identifier is used when present.
	 * Otherwise the details parked in IDMFSamlCertDetails by storeSAMLCertDetails are used, and
	 * rows in that table older than 30 minutes are removed whenever another row is stored.
	 */
	public static void getSAMLCertProps(String configIdentifier, JSONObject configParams) {
		try {
			Persistence persistence = CommonUtil.getPersistence();
			SelectQuery samlConfigQuery = new SelectQueryImpl(Table.getTable("IDMFSamlConfigProps"));

			List<Column> samlConfigColumns = new ArrayList<>();
			samlConfigColumns.add(Column.getColumn("IDMFSamlConfigProps","APP_CONFIG_ID"));
			samlConfigColumns.add(Column.getColumn("IDMFSamlConfigProps","CONFIG_IDENTIFIER"));
			samlConfigColumns.add(Column.getColumn("IDMFSamlConfigProps","SAML_PRIVATE_KEY"));
			samlConfigColumns.add(Column.getColumn("IDMFSamlConfigProps","SAML_PRIVATE_KEY_256"));
			samlConfigColumns.add(Column.getColumn("IDMFSamlConfigProps","SAML_PUBLIC_KEY"));
			samlConfigColumns.add(Column.getColumn("IDMFSamlConfigProps","SAML_PUBLIC_KEY_256"));
			samlConfigColumns.add(Column.getColumn("IDMFSamlConfigProps","SAML_RSA_CERTIFICATE"));
			samlConfigColumns.add(Column.getColumn("IDMFSamlConfigProps","SAML_RSA_CERTIFICATE_256"));
			samlConfigColumns.add(Column.getColumn("IDMFSamlConfigProps","SAML_SHA_FINGERPRINT"));
			samlConfigColumns.add(Column.getColumn("IDMFSamlConfigProps","SAML_SHA_FINGERPRINT_256"));

			samlConfigColumns.add(Column.getColumn("IDMFSamlConfigProps","APP_CONFIG_ID"));
			samlConfigColumns.add(Column.getColumn("IDMFSamlConfigProps","APP_CONFIG_ID"));

			samlConfigQuery.addSelectColumns(samlConfigColumns);
			samlConfigQuery.setCriteria(new Criteria(Column.getColumn("IDMFSamlConfigProps", "CONFIG_IDENTIFIER"),configIdentifier, QueryConstants.EQUAL));

			DataObject samlConfigDO = persistence.get(samlConfigQuery);

			if(samlConfigDO.containsTable("IDMFSamlConfigProps")){
				JSONObject samlCertProps = DBUtil.getRowAsJSON(samlConfigDO.getFirstRow("IDMFSamlConfigProps"));
				Iterator certProps = samlCertProps.keys();
				while(certProps.hasNext()) {
					String certProp = (String) certProps.next();
					// APP_CONFIG_ID is left out, so the result holds only certificate data and the
					// identifier.
					if(certProp.equalsIgnoreCase("APP_CONFIG_ID")) {
						continue;
					}
					configParams.put(certProp,String.valueOf(samlCertProps.get(certProp)));
				}
			}else{
				Criteria samlCertCriteria = new Criteria(Column.getColumn("IDMFSamlCertDetails","CONFIG_IDENTIFIER"),configIdentifier,QueryConstants.EQUAL);
				DataObject samlCertDO = persistence.get("IDMFSamlCertDetails",samlCertCriteria);
				if(samlCertDO.containsTable("IDMFSamlCertDetails")) {
					JSONObject samlCertProps = DBUtil.getRowAsJSON(samlCertDO.getFirstRow("IDMFSamlCertDetails"));
					Iterator certProps = samlCertProps.keys();
					while(certProps.hasNext()) {
						String certProp = (String) certProps.next();
						// Every column of the parked row is copied, with no exclusions.
						configParams.put(certProp,String.valueOf(samlCertProps.get(certProp)));
					}
				}
			}
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred while fetching SAML Cert Details using ConfigIdentifier :: "+ e.getMessage(), e);
		}
	}

	/**
	 * Enabled configurations with SAML SSO whose signing certificate, the one of their SHA_METHOD,
	 * has expired or expires within SSO_CERT_EXPIRY_NOTIFY_DAYS days: APPLICATION_NAME and
	 * EXPIRY_DATE for each. A configuration whose certificate cannot be read is skipped.
	 */
	public static JSONArray getSAMLSSOCertExpiringApps() {
		JSONArray expiringApps = new JSONArray();
		try {
			// The limit is now plus 30 days. A certificate whose notAfter is 10 days ahead is
			// listed, and one 45 days ahead is not; certificates that have already expired fall
			// before the limit and are listed too.
			Calendar notifyLimit = Calendar.getInstance();
			notifyLimit.add(Calendar.DATE, SSO_CERT_EXPIRY_NOTIFY_DAYS);
			IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
			// Every SAML configuration row is read. Each one then costs a further query in
			// isSSOConfiguredForApp, which keeps only enabled configurations that have the SSO
			// module bit.
			Iterator samlConfigRows = CommonUtil.getPersistence().get("IDMFSamlConfigProps", (Criteria) null).getRows("IDMFSamlConfigProps");
			while (samlConfigRows.hasNext()) {
				JSONObject samlConfigProps = DBUtil.getRowAsJSON((Row) samlConfigRows.next());
				Long appConfigId = samlConfigProps.optLong("APP_CONFIG_ID");
				if (!isSSOConfiguredForApp(appConfigId, true)) {
					continue;
				}
				// A missing SHA_METHOD counts as SHA1 here, and any other value picks the _256
				// certificate, as in fillIDPDetails.
				String certType = samlConfigProps.optString("SHA_METHOD", "SHA1").equalsIgnoreCase("SHA1") ? "SAML_RSA_CERTIFICATE" : "SAML_RSA_CERTIFICATE_256";
				try {
					Date certNotAfter = SSOSAMLUtil.get509Cert(samlConfigProps.optString(certType)).getNotAfter();
					if (certNotAfter.before(notifyLimit.getTime())) {
						JSONObject application = new JSONObject();
						application.put("APP_CONFIG_ID", appConfigId);
						application.put("APPLICATION_NAME", IDMAppConfigurationHandler.getAppConfigDetails(appConfigId).optString("APPLICATION_NAME"));
						application.put("EXPIRY_DATE", idmApplicationsImpl.getCustomizedDate(certNotAfter.getTime()));
						expiringApps.put(application);
					}
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "Certificate of the SAML configuration " + appConfigId + " cannot be read :: " + e.getMessage());
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting SAML SSO applications with expiring certificates :: " + e.getMessage(), e);
		}
		return expiringApps;
	}

	/**
	 * Purges parked certificate details by comparing ADDED_TIME with a cutoff 30 minutes before
	 * now. storeSAMLCertDetails runs this before each insert.
	 */
	public static void deleteStoredSAMLCertDetails() {
		try{
			Criteria certCriteria = new Criteria(Column.getColumn("IDMFSamlCertDetails", "ADDED_TIME"),getCleanUptimeStamp(30),7);
			CommonUtil.getPersistence().delete(certCriteria);
		}catch (Exception e){
			LOGGER.log(Level.SEVERE,"Exception occurred while deleting stored SAML certificate details :: "+e.getMessage(),e);
		}
	}
	/**
	 * Returns epoch milliseconds cleanUpLimit minutes before now; for example, 30 gives the
	 * current time minus 1,800,000 ms.
	 */
	public static Long getCleanUptimeStamp(int cleanUpLimit) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, -cleanUpLimit);
		return calendar.getTimeInMillis();
	}
	/**
	 * Removes the buffered request data for one id.
	 */
	public static void deleteRequestData(String samlReqID) {
		try{
			Criteria deleteCrit = new Criteria(Column.getColumn("IDMFSAMLRequestDataBuffer", "SAML_REQ_ID"), samlReqID, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(deleteCrit);
		}catch (Exception e){
			LOGGER.log(Level.SEVERE,"Exception occurred while deleting request data :: "+e.getMessage(),e);
		}
	}
	/**
	 * Applies the same 30-minute purge as deleteStoredSAMLCertDetails to the request buffer.
	 */
	public static void deleteStoredSAMLReqBufferDetails() {
		try{
			Criteria reqBufferCriteria = new Criteria(Column.getColumn("IDMFSAMLRequestDataBuffer", "ADDED_TIME"),getCleanUptimeStamp(30),7);
			CommonUtil.getPersistence().delete(reqBufferCriteria);
		}catch (Exception e){
			LOGGER.log(Level.SEVERE,"Exception occurred while deleting stored request buffer details :: "+e.getMessage(),e);
		}
	}
	/**
	 * Stores the object's JSON text as a new buffer row and returns its new id.
	 */
	public static String storeRequestData(JSONObject samlReqData) {
		return storeRequestData(samlReqData.toString());
	}
	/**
	 * Creates a buffer row under a fresh id: a random UUID with its hyphens removed, giving 32
	 * hexadecimal characters. Older rows are purged first, so an entry can be read back only until
	 * some insert happens more than 30 minutes after it was stored. Returns null if the insert
	 * fails.
	 */
	public static String storeRequestData(String samlReqData) {
		try {
			deleteStoredSAMLReqBufferDetails();
			String requestID = UUID.randomUUID().toString().replace("-", "");
			DataObject reqBufferDO = CommonUtil.getPersistence().constructDataObject();
			Row reqBufferRow = new Row("IDMFSAMLRequestDataBuffer");
			reqBufferRow.set("SAML_REQUEST_DATA", samlReqData);
			reqBufferRow.set("ADDED_TIME", System.currentTimeMillis());
			reqBufferRow.set("SAML_REQ_ID", requestID);
			reqBufferDO.addRow(reqBufferRow);
			CommonUtil.getPersistence().add(reqBufferDO);
			return requestID;
		}catch (Exception e){
			LOGGER.log(Level.SEVERE,"Exception occurred while storing request buffer details :: "+e.getMessage(),e);
		}
		return null;
	}
	/**
	 * Sets one key in the buffered data for samlReqID by passing a reparsed copy of a single-key
	 * object to the merging overload.
	 */
	public static String storeRequestData(String samlReqID, String samlRequestDataKey, String samlRequestDataValue) {
		try {
			JSONObject samlReqDataParam = new JSONObject();
			samlReqDataParam.put(samlRequestDataKey, samlRequestDataValue);
			return storeRequestData(samlReqID, new JSONObject(samlReqDataParam.toString()));
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return null;
	}

	/**
	 * Merges updateRequestData into the JSON already buffered under samlReqID, and a key present
	 * in both takes the new value; for example, {a:1} updated with {providerName:""} becomes {a:1,
	 * providerName:""}. When there is no row, or the row has no data, a new row is created and its
	 * new id is returned instead of samlReqID, so the returned id is the one that names the stored
	 * data.
	 */
	public static String storeRequestData(String samlReqID, JSONObject updateRequestData) {
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFSAMLRequestDataBuffer", "SAML_REQ_ID"), samlReqID, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("IDMFSAMLRequestDataBuffer", crit);
			boolean needToAdd = true;
			if (!dataObj.isEmpty()) {
				Row row = dataObj.getFirstRow("IDMFSAMLRequestDataBuffer");
				String samlRequestDataString = (String)row.get("SAML_REQUEST_DATA");
				if(samlRequestDataString != null) {
					JSONObject samlRequestData = new JSONObject(samlRequestDataString);
					Iterator iterateKeys = updateRequestData.keys();
					while (iterateKeys.hasNext()) {
						String dataKey = (String) iterateKeys.next();
						samlRequestData.put(dataKey, updateRequestData.get(dataKey));
					}
					row.set("SAML_REQUEST_DATA", samlRequestData.toString());
					dataObj.updateRow(row);
					CommonUtil.getPersistence().update(dataObj);
					needToAdd = false;
				}
			}
			if (needToAdd) {
				return storeRequestData(updateRequestData);
			}
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return samlReqID;
	}
	/**
	 * Returns the buffered data for an id as JSON. It returns an empty object when the id is
	 * unknown, the row holds no data or the read fails.
	 */
	public static JSONObject getSAMLReqData(String requestID) {
		JSONObject samlRequestData = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFSAMLRequestDataBuffer", "SAML_REQ_ID"), requestID, 0);
			DataObject obj = CommonUtil.getPersistence().get("IDMFSAMLRequestDataBuffer", crit);
			if(!obj.isEmpty()) {
				Row row = obj.getFirstRow("IDMFSAMLRequestDataBuffer");
				String samlRequestDataString = (String)row.get("SAML_REQUEST_DATA");
				if(samlRequestDataString != null) {
					samlRequestData = new JSONObject(samlRequestDataString);
				}
			}
		}catch (Exception e){
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return samlRequestData;
	}

	/**
	 * Replaces both certificate pairs of a configuration at once. New SHA1 and SHA256 keys,
	 * certificates and fingerprints are generated and written over the IDMFSamlConfigProps row.
	 * The details for the row's own SHA_METHOD are then returned with fresh metadata and expiry
	 * fields. appConfigId arrives as text and is parsed; a non-numeric value is logged and an
	 * empty object is returned.
	 */
	public static JSONObject renewCertificate(String appName,String appConfigId){
		JSONObject renewedCertificateDetails = new JSONObject();
		try {
			Criteria appConfigIdMatchedCrit = new Criteria(Column.getColumn("IDMFSamlConfigProps", "APP_CONFIG_ID"),Long.valueOf(appConfigId),QueryConstants.EQUAL);
			Row samlConfigPropRow = (Row)com.calvodex.ads.fw.common.db.DBUtil.getRowFromTable("IDMFSamlConfigProps","APP_CONFIG_ID",appConfigId);
			String shaMethod = (String)samlConfigPropRow.get("SHA_METHOD");

			JSONObject samlCertDetails = new JSONObject();
			fillSAMLCertificateProps(samlCertDetails);

			// Each key of samlCertDetails names a column, so this single update overwrites the
			// key, certificate and fingerprint columns of both hash methods.
			com.calvodex.ads.fw.common.db.DBUtil.updateRow("IDMFSamlConfigProps",appConfigIdMatchedCrit,samlCertDetails);

			String shaFingerprintType = shaMethod.equalsIgnoreCase("SHA1") ? "SAML_SHA_FINGERPRINT" : "SAML_SHA_FINGERPRINT_256";

			String samlCertificate = samlCertDetails.optString((shaMethod.equals("SHA1") ? "SAML_RSA_CERTIFICATE" : "SAML_RSA_CERTIFICATE_256"),null);
			String samlShaFingerPrint = samlCertDetails.optString(shaFingerprintType,null);

			String configIdentifier = (String)com.calvodex.ads.fw.common.db.DBUtil.getColumnValue("IDMFSamlConfigProps","CONFIG_IDENTIFIER",appConfigIdMatchedCrit);

			JSONObject metaDetails = getIDPDetailsURL(appName, configIdentifier);
			metaDetails.put("CERTIFICATE",samlCertificate);
			// The metadata here is built from the URLs and the certificate only, not from the full
			// set of fields that fillIDPDetails passes.
			String samlMetadata = SSOSAMLMetaDataUtil.getIdPMetadata(metaDetails);

			Row samlPropRow = (Row)com.calvodex.ads.fw.common.db.DBUtil.getRowFromTable("IDMFSamlProps","APP_ID", IDMAppHandler.getAppId(appName));
			// Whether the fingerprint keeps its colons is read from the application's
			// IDMFSamlProps row, not from the configuration.
			Boolean isFingerPrintFormatted = (Boolean)samlPropRow.get("IS_FORMATTED_FINGERPRINT");

			renewedCertificateDetails.put("CERTIFICATE_FINGERPRINT",isFingerPrintFormatted ? samlShaFingerPrint : samlShaFingerPrint.replaceAll(":",""));
			renewedCertificateDetails.put("METADATA",samlMetadata);
			renewedCertificateDetails.put("CERTIFICATE",samlCertificate);
			renewedCertificateDetails.put("IDP_LOGIN_URL",metaDetails.optString("IDP_LOGIN_URL", null));
			renewedCertificateDetails.put("IDP_LOGOUT_URL",metaDetails.optString("IDP_LOGOUT_URL", null));
			renewedCertificateDetails.put("IDP_ENTITY_ID",metaDetails.optString("IDP_ENTITY_ID", null));

			fillCertificateDetails(samlCertificate,renewedCertificateDetails);

		}catch (Exception e){
			LOGGER.log(Level.SEVERE,"Exception occurred while renewing the SAML certificate :: "+e.getMessage(),e);
		}
		return renewedCertificateDetails;
	}
	/**
	 * Inserts one mapping row per selected attribute for a configuration and directory type, each
	 * in its own DataObject and add call, so a failure part way through keeps the rows added
	 * before it. ATTRIBUTE_NAME is resolved to the directory's attribute id, and PRIORITY defaults
	 * to 1. Rows are only added, never replaced.
	 */
	public static void setSAMLResponseAttribute(Long configId, Long dirId, JSONArray selAttributes) {
		try {
			Persistence persistence = CommonUtil.getPersistence();
			for(int i=0; i<selAttributes.length(); i++){
				JSONObject selAttrData = (JSONObject)selAttributes.getJSONObject(i);

				Row attrMappingRow = new Row("IDMFSAMLResponseAttributeMapping");
				attrMappingRow.set("APP_CONFIG_ID", configId);
				attrMappingRow.set("DIRECTORY_TYPE_ID", dirId);
				attrMappingRow.set("APP_ATTRIBUTE_NAME", selAttrData.optString("APP_ATTRIBUTE_NAME", null));
				attrMappingRow.set("ATTRIBUTE_ID", IDMAttributeHandler.getAttributeID(dirId, selAttrData.optString("ATTRIBUTE_NAME", null)));
				attrMappingRow.set("PRIORITY", selAttrData.optLong("PRIORITY", 1l));

				DataObject dataobject = persistence.constructDataObject();
				dataobject.addRow(attrMappingRow);
				persistence.add(dataobject);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while setting default source attribute details :: "+e.getMessage(), e);
		}
	}

	/**
	 * Inserts mapping rows for every known directory type from a JSON object keyed by each type's
	 * TAG_NAME. All rows go into one DataObject that is added at the end. If any type's array is
	 * missing or an entry fails, the method throws before that add and nothing is stored.
	 */
	public static void setReqSAMLResponseAttribute(Long configId, JSONObject reqResponseAttributes) {
		try {
			Persistence persistence = CommonUtil.getPersistence();
			DataObject attrMappingDO = persistence.constructDataObject();

			JSONArray directoryTypes = IDMAppHandler.getDirectoryTypes();
			for(int i=0; i<directoryTypes.length(); i++){
				// The counter restarts at 1 for each directory type and is used only when an entry
				// has no PRIORITY, so three such entries get 1, 2 and 3.
				Long priority = 1L;
				JSONObject dirType = (JSONObject)directoryTypes.getJSONObject(i);
				JSONArray attribList = reqResponseAttributes.getJSONArray(dirType.optString("TAG_NAME", null));
				for(int j=0; j<attribList.length(); j++){
					JSONObject appAttributeList = attribList.getJSONObject(j);

					Row attrMappingRow = new Row("IDMFSAMLResponseAttributeMapping");
					attrMappingRow.set("APP_CONFIG_ID", configId);
					attrMappingRow.set("DIRECTORY_TYPE_ID", dirType.getLong("DIRECTORY_TYPE_ID"));
					attrMappingRow.set("APP_ATTRIBUTE_NAME", appAttributeList.optString("APP_ATTRIBUTE_NAME", null));
					attrMappingRow.set("ATTRIBUTE_ID", IDMAttributeHandler.getAttributeID(dirType.getLong("DIRECTORY_TYPE_ID"), appAttributeList.optString("ATTRIBUTE_NAME", null)));
					attrMappingRow.set("PRIORITY", appAttributeList.optLong("PRIORITY", priority));
					attrMappingDO.addRow(attrMappingRow);
					++priority;
				}
			}
			persistence.add(attrMappingDO);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while setting default source attribute details :: "+e.getMessage(), e);
		}
	}

	/**
	 * Maps each application attribute name to its directory attribute name for one configuration
	 * and directory type. It returns null when there are no mapping rows, which is what makes
	 * getUserAttribDetails fall back to the defaults. When two rows have the same application
	 * name, only the last one is kept.
	 */
	public static JSONObject getReqSAMLResponseAttributes(Long appConfigId, Long dirTypeId) {
		try {
			Criteria attrMappingCriteria = new Criteria(Column.getColumn("IDMFSAMLResponseAttributeMapping", "APP_CONFIG_ID"), appConfigId, 0);
			attrMappingCriteria = attrMappingCriteria.and(new Criteria(Column.getColumn("IDMFSAMLResponseAttributeMapping", "DIRECTORY_TYPE_ID"), dirTypeId, 0));
			DataObject attrMappingDO = CommonUtil.getPersistence().get("IDMFSAMLResponseAttributeMapping", attrMappingCriteria);

			if(!attrMappingDO.containsTable("IDMFSAMLResponseAttributeMapping")){
				return null;
			}
			JSONObject reqAttribList = new JSONObject();
			Iterator attrMappingItr = attrMappingDO.getRows("IDMFSAMLResponseAttributeMapping");
			while(attrMappingItr.hasNext()) {
				Row attrMappingRow = (Row)attrMappingItr.next();
				Long attribId = (Long)attrMappingRow.get("ATTRIBUTE_ID");
				JSONObject attributeProps = IDMAttributeHandler.getAttributeProps(dirTypeId, attribId);
				reqAttribList.put((String)attrMappingRow.get("APP_ATTRIBUTE_NAME"), attributeProps.optString("ATTRIBUTE_NAME",null));
			}
			return reqAttribList;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting request SAML response attributes :: "+e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Lists mapped attributes, with names and priorities, for one configuration and directory
	 * type. When none are stored and the caller passes an appId with appConfigId -1, the
	 * application's ATTRIB_REQ_SAML_RESPONSE template is read instead. The template is a JSON
	 * object of arrays keyed by directory tag name, and its entries get priorities 1, 2, 3 in
	 * array order.
	 */
	public static JSONArray getSAMLResponseAttributeForDir(Long appConfigId, Long dirId, Long appId) {
		JSONArray samlResponseAttributesList = new JSONArray();
		try {
			Persistence persistence = CommonUtil.getPersistence();
			Criteria attrMappingCriteria = new Criteria(Column.getColumn("IDMFSAMLResponseAttributeMapping", "APP_CONFIG_ID"), appConfigId, 0);
			attrMappingCriteria = attrMappingCriteria.and(new Criteria(Column.getColumn("IDMFSAMLResponseAttributeMapping", "DIRECTORY_TYPE_ID"), dirId, 0));
			DataObject attrMappingDO = persistence.get("IDMFSAMLResponseAttributeMapping", attrMappingCriteria);
			if(attrMappingDO.containsTable("IDMFSAMLResponseAttributeMapping")) {
				Iterator attrMappingItr = attrMappingDO.getRows("IDMFSAMLResponseAttributeMapping");
				while(attrMappingItr.hasNext()) {
					Row attrMappingRow = (Row)attrMappingItr.next();
					JSONObject attribData = new JSONObject();
					attribData.put("ATTRIBUTE_NAME", IDMAttributeHandler.getAttributeProps(dirId, (Long)attrMappingRow.get("ATTRIBUTE_ID")).optString("ATTRIBUTE_NAME", null));
					attribData.put("APP_ATTRIBUTE_NAME", attrMappingRow.get("APP_ATTRIBUTE_NAME").toString());
					attribData.put("PRIORITY", attrMappingRow.get("PRIORITY"));
					samlResponseAttributesList.put(attribData);
				}
			} else if(appId != -1 && appConfigId == -1) {
				//fetch samlProps
				DataObject samlPropsDO = persistence.get("IDMFSamlProps",new Criteria(Column.getColumn("IDMFSamlProps", "APP_ID"), appId, 0));
				if(samlPropsDO.containsTable("IDMFSamlProps")) {
					Row samlPropRow = samlPropsDO.getFirstRow("IDMFSamlProps");
					// A null or empty template gives no fallback list, so the result stays empty.
					if(samlPropRow.get("ATTRIB_REQ_SAML_RESPONSE") != null && !samlPropRow.get("ATTRIB_REQ_SAML_RESPONSE").toString().equals("")) {
						JSONObject respList = new JSONObject(samlPropRow.get("ATTRIB_REQ_SAML_RESPONSE").toString());
						DataObject dirTypeDO = persistence.get("IDMFDirectoryTypes", new Criteria(Column.getColumn("IDMFDirectoryTypes", "DIRECTORY_TYPE_ID"), dirId, 0));
						if(dirTypeDO.containsTable("IDMFDirectoryTypes")) {
							int priority = 1;
							Row dirTypeRow = dirTypeDO.getFirstRow("IDMFDirectoryTypes");
							// When the template has no array for this directory's tag name,
							// getJSONArray throws, the catch logs it, and the list is returned
							// with whatever it held.
							JSONArray attribList = respList.getJSONArray(dirTypeRow.get("TAG_NAME").toString());
							for(int i=0; i<attribList.length(); i++){
								JSONObject appAttributeList = attribList.getJSONObject(i);
								JSONObject attribData = new JSONObject();
								attribData.put("ATTRIBUTE_NAME", appAttributeList.optString("ATTRIBUTE_NAME", null));
								attribData.put("APP_ATTRIBUTE_NAME", appAttributeList.optString("APP_ATTRIBUTE_NAME", null));
								attribData.put("PRIORITY", priority);
								samlResponseAttributesList.put(attribData);
								priority++;
							}
						}
					}

				}
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting directory's SAML response attributes :: "+e.getMessage(), e);
		}
		return samlResponseAttributesList;
	}

	/**
	 * The default response attributes come from the attribute handler of the directory type; the
	 * method returns null on failure.
	 */
	public static JSONObject getDefaultSAMLResponseAttributes(Long dirTypeId) {
		try {
			IDMAppAttributeInterface directoryAttributeHandler = IDMAttributeHandler.getAttributeHandlerImpl(dirTypeId);
			return directoryAttributeHandler.getDefReqSAMLRespAttributes();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception :: ",e);
		}
		return null;
	}
    
    /**
     * True when any configuration maps this directory attribute into SAML responses. A null
     * attribute id gives false without a query.
     */
    public static boolean isAttributeMappedInSamlResponseAttrib(String directoryTagName, String attributeName) {

		boolean isMapped = false;
		try {

			Long dirTypeId = IDMAttributeHandler.getDirectoryTypeID(directoryTagName);
			Long attrId = IDMAttributeHandler.getAttributeID(dirTypeId, attributeName);
			if (attrId != null) {
				Criteria crit = new Criteria(Column.getColumn("IDMFSAMLResponseAttributeMapping", "DIRECTORY_TYPE_ID"),
						dirTypeId, QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("IDMFSAMLResponseAttributeMapping", "ATTRIBUTE_ID"), attrId,
						QueryConstants.EQUAL));
				DataObject obj = CommonUtil.getPersistenceLite().get("IDMFSAMLResponseAttributeMapping", crit);
				if (!obj.isEmpty()) {
					isMapped = true;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception in isAttributeMapped :: ", e);
		}
		return isMapped;
	}
	
	/**
	 * Deletes every response attribute mapping of one configuration and directory type.
	 * setSAMLResponseAttribute only inserts, so replacing the set for the same pair needs this
	 * delete first, or the old rows remain beside the new ones.
	 */
	public static void flushMappedSamlResponseAttribDetails (Long appConfigId, Long dirId){
		Criteria c = null;
		try{
			c = new Criteria(Column.getColumn("IDMFSAMLResponseAttributeMapping","APP_CONFIG_ID"), appConfigId,QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("IDMFSAMLResponseAttributeMapping","DIRECTORY_TYPE_ID"),dirId,QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(c);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception :: ",e);
		}
	}

}
