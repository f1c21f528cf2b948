/*
 * Manages client certificates kept as key entries in one keystore in the file store, with a row in
 * the DspWgClientCertList table for each entry. Adding a certificate reads the first entry of an
 * uploaded PKCS12 file and rejects it if it duplicates a row or has no trusted issuer, found
 * either in the stored keystore or in an uploaded CA file. It then writes the key entry under a
 * new alias, saves the keystore, inserts the row and refreshes the keystore timestamp. Deletion
 * removes entries and rows and then rewrites the keystore; download repacks one entry into a new
 * PKCS12 file.
 */
package com.calvodex.dsp.casb.component.config.cc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.casb.component.common.CasbSecureParams;
import com.calvodex.dsp.casb.component.config.ck.CKManager;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.utils.CasbHttpUtils;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterFileStoreBase;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.FileStoreManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.json.JSONArray;

public class CCManager
{

	/**
	 * Logs to the shared logger named "CPLogger" rather than one named after this class.
	 */
	private static final Logger LOGGER = Logger.getLogger("CPLogger");

	/**
	 * Returns the shared instance held by the nested holder class, which the JVM creates on the
	 * first call; class initialization makes that creation thread-safe.
	 */
	public static CCManager getInstance()
	{
		return InstanceHolder.INSTANCE;
	}

	private static class InstanceHolder
	{
		public static final CCManager INSTANCE = new CCManager();
	}

	/**
	 * Returns the certificate name of the added entry. Takes the PKCS12 upload, its password and
	 * the host the entry is tied to. The CA file may be null; when it is given, it is checked
	 * against the chain and then imported through CKManager, and imported names are collected in
	 * caCertImported. Outcomes other than success are reported by exceptions whose messages are
	 * fixed codes, some with an issuer name appended. isFindIssuerCA is unboxed, so it must not be
	 * null when no CA file is given.
	 */
	public String createNewClientCertificateEntry(String host, InputStream clientCertStream, String password, File clientCertTrustCAFile, Boolean isFindIssuerCA, ArrayList<String> caCertImported) throws Exception
	{
		String certName = null;
		InputStream clientKeystoreStream = null;
		InputStream clientCertTrustCAInputStream = null;
		OutputStream ckOutputStream = null;
		try
		{
			LOGGER.log(Level.INFO, "CASB - CCManager - createNewClientCertificateEntry - start");
			AdapterFileStoreBase fileStore = FileStoreManager.getFileStore();
			clientKeystoreStream = fileStore.getInputStream(CKManager.getCkKsPath(), CKManager.getCkKsFromFS());
			char[] clientCertPass = password.toCharArray();
			char[] clientKeystorePass = CasbSecureParams.getCkKey().toCharArray();
			// loadKeystore closes each stream it reads, so the client keystore stream from the
			// file store is already closed once this returns.
			KeyStore clientCertStore = loadKeystore(clientCertStream, clientCertPass, "PKCS12");
			KeyStore clientKeystore = loadKeystore(clientKeystoreStream, clientKeystorePass, KeyStore.getDefaultType());
			Enumeration<String> aliases = clientCertStore.aliases();
			DataObject dobj = new WritableDataObject();
			// Only the first alias of the upload is used; any further entries in the file are
			// ignored.
			if (aliases.hasMoreElements())
			{
				String alias = aliases.nextElement();
				if (!clientCertStore.isKeyEntry(alias))
				{
					LOGGER.log(Level.INFO, "CASB - CCManager - createNewClientCertificateEntry - alias - {0} dont have a key", new Object[]
					{
						alias
					});
					throw new Exception("CLIENT_CERT_DOESNT_CONTAIN_VALID_ENTRIES");
				}
				// The private key is unlocked with the same password as the PKCS12 file, so a key
				// with its own separate password fails here.
				Key key = clientCertStore.getKey(alias, clientCertPass);
				Certificate[] chain = clientCertStore.getCertificateChain(alias);
				// The stored alias is the host, a dash and the current milliseconds, for example
				// "host-<millis>". This keeps two uploads for one host apart in the keystore.
				String auxAlias = host + "-" + System.currentTimeMillis();

				// Index 0 is taken as the end-entity certificate whose name, expiry, serial and
				// issuer describe the row.
				X509Certificate clientCertificate = (X509Certificate) chain[0];
				certName = CKManager.getInstance().getCertName(clientCertificate);
				Long expiryDate = clientCertificate.getNotAfter().getTime();
				String serialNum = clientCertificate.getSerialNumber().toString();
				String issuerDN = clientCertificate.getIssuerDN().toString();

				// Host is not part of the duplicate check, so the same certificate cannot be added
				// again even for a different host.
				if (isCertificateEntryDuplicate(certName, serialNum, issuerDN))
				{
					LOGGER.log(Level.INFO, "CASB - CCManager - createNewClientCertificateEntry - Duplicate Certificate Entry - CertName : {0}", new Object[]
					{
						certName
					});
					throw new Exception("DUPLICATE_CLIENT_CERT_ENTRY");
				}
				
				// With no CA file, trust is checked against the trusted entries already in the
				// client keystore.
				if (clientCertTrustCAFile == null) {
					String issuerCA = getIssuerOfClientCertificate(chain, clientKeystore);
					if (issuerCA == null)
					{
						/* Getting the client certificate chain's root certificate */
						X509Certificate rootClientCert = (X509Certificate) chain[chain.length-1]; 
						
						/* Getting the issuer CN of the root client certificate */
						X500Name x500name = new JcaX509CertificateHolder(rootClientCert).getIssuer();
						RDN cn = x500name.getRDNs(BCStyle.CN)[0];
						String rootClientCertIssuer = IETFUtils.valueToString(cn.getFirst().getValue());
						LOGGER.log(Level.INFO, "CASB - CCManager - createNewClientCertificateEntry - Issuer CA not found - rootClientCertIssuer : {0}", new Object[]
						{
							rootClientCertIssuer
						});
						throw new Exception("ISSUER_CA_NOT_FOUND - ISSUERNAME:" + rootClientCertIssuer);
					}
					// With isFindIssuerCA set, a found issuer still aborts the upload with its
					// name before anything is written, so the call works as a probe for the
					// trusting CA.
					if (isFindIssuerCA) {
						LOGGER.log(Level.INFO, "CASB - CCManager - createNewClientCertificateEntry - isFindIssuerCA : "+ isFindIssuerCA+"Issuer CA found - CAName : {0}", new Object[]
						{
							issuerCA
						});
						throw new Exception("ISSUER_CA_FOUND - ISSUERNAME:" + issuerCA);
					}
				}
				else {
					KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		            // Loading with a null stream creates an empty keystore; a keystore must be
		            // loaded before entries can be set in it.
		            store.load(null, null);
		            CertificateFactory cf = CertificateFactory.getInstance("X.509");
		            clientCertTrustCAInputStream = new FileInputStream(clientCertTrustCAFile);
		            store.setCertificateEntry("test", cf.generateCertificate(clientCertTrustCAInputStream));
		            
		            // The temporary store holds only the uploaded CA as a trust anchor, so this
		            // checks that exactly that CA trusts the chain.
		            if(getIssuerOfClientCertificate(chain,store)==null) {
		            	LOGGER.log(Level.INFO, "CASB - CCManager - createNewClientCertificateEntry - Uploaded Issuer CA Doesn't trust client cert");
		            	throw new Exception("UPLOADED_ISSUER_CA_DOESNT_TRUST_CLIENT_CERT");
		            }
				}
				
				// The new key entry is protected with the keystore password, which is what
				// deleteClientCert and downloadClientCertificate later use to read it.
				clientKeystore.setKeyEntry(auxAlias, key, clientKeystorePass, chain);
				saveCertDetailsToDBObject(dobj, auxAlias, host, certName, serialNum, expiryDate, issuerDN);
				// The whole keystore file is rewritten with the added entry, not appended to.
				ckOutputStream = fileStore.getOutputStream(CKManager.getCkKsPath(), CKManager.getCkKsPath() + CasbPath.ck_ks_name);
				clientKeystore.store(ckOutputStream, clientKeystorePass);
				DBUtils.getPersistence().add(dobj);
				CKManager.getInstance().updateClientKeyStoreTime();
				if(clientCertTrustCAFile!=null) {
					CasbCommonUtils.checkAndClose(clientCertTrustCAInputStream);
					// The first stream on the CA file was consumed by generateCertificate, so the
					// file is reopened to give CKManager a fresh stream to import.
					clientCertTrustCAInputStream = new FileInputStream(clientCertTrustCAFile);
					CKManager.getInstance().createNewCertificateEntry(clientCertTrustCAInputStream,caCertImported);
				}
				else {
					LOGGER.log(Level.INFO, "CASB - CCManager - createNewClientCertificateEntry - Client certificate trust ca inputstream is zero");
				}
				
				LOGGER.log(Level.INFO, "CASB - CCManager - createNewClientCertificateEntry - end");
			}
			else
			{
				throw new Exception("CLIENT_CERT_DOESNT_CONTAIN_VALID_ENTRIES");
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			CasbCommonUtils.checkAndClose(clientKeystoreStream);
			CasbCommonUtils.checkAndClose(clientCertStream);
			CasbCommonUtils.checkAndClose(ckOutputStream);
			CasbCommonUtils.checkAndClose(clientCertTrustCAInputStream);
		}
		return certName;

	}

	/**
	 * Builds a keystore of the given type from the stream and always closes the stream, including
	 * when load throws.
	 */
	private KeyStore loadKeystore(InputStream ksStream, char[] keystorePass, String keystoreType) throws Exception
	{
		KeyStore result = null;
		try
		{
			LOGGER.log(Level.INFO, "CASB - CCManager - loadKeystore - start");
			result = KeyStore.getInstance(keystoreType);
			result.load(ksStream, keystorePass);
			LOGGER.log(Level.INFO, "CASB - CCManager - loadKeystore - end");
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			CasbCommonUtils.checkAndClose(ksStream);
		}
		return result;
	}

	/**
	 * Only adds the row to the given in-memory DataObject; nothing reaches the table until that
	 * object is passed to persistence add.
	 */
	private void saveCertDetailsToDBObject(DataObject dobj, String alias, String host, String certName, String certSerialNum, Long expiryDate, String issuerDN) throws Exception
	{
		LOGGER.log(Level.INFO, "CASB - CCManager - saveCertDetailsToDBObject - start");
		// EXPIRES_ON holds the certificate's notAfter time as epoch milliseconds, and ALIAS
		// matches the keystore alias so later deletes can find the row.
		Row row = new Row("DspWgClientCertList");
		row.set("ALIAS", alias);
		row.set("HOST", host);
		row.set("CERT_SERIAL_NUM", certSerialNum);
		row.set("CERT_NAME", certName);
		row.set("EXPIRES_ON", expiryDate);
		row.set("ISSUER_DN", issuerDN);
		dobj.addRow(row);
		LOGGER.log(Level.INFO, "CASB - CCManager - saveCertDetailsToDBObject - end");
	}

	/**
	 * Builds criteria on serial number, certificate name and issuer DN joined with and; any
	 * matching row counts as a duplicate.
	 */
	private boolean isCertificateEntryDuplicate(String certName, String certSerialNum, String issuerDN) throws Exception
	{
		LOGGER.log(Level.INFO, "CASB - CCManager - isCertificateEntryDuplicate - start");
		Criteria crit = new Criteria(Column.getColumn("DspWgClientCertList", "CERT_SERIAL_NUM"), certSerialNum, 0);
		crit.and(new Criteria(Column.getColumn("DspWgClientCertList", "CERT_NAME"), certName, 0));
		crit.and(new Criteria(Column.getColumn("DspWgClientCertList", "ISSUER_DN"), issuerDN, 0));
		DataObject dobj = DBUtils.getPersistence().get("DspWgClientCertList", crit);
		if (!dobj.isEmpty())
		{
			LOGGER.log(Level.INFO, "CASB - CCManager - isCertificateEntryDuplicate - true");
			return true;
		}
		else
		{
			LOGGER.log(Level.INFO, "CASB - CCManager - isCertificateEntryDuplicate - false");
			LOGGER.log(Level.INFO, "CASB - CCManager - isCertificateEntryDuplicate - end");
			return false;
		}

	}

	/**
	 * Returns the name of the trust anchor that validates the chain, or null when none does. It
	 * validates the full chain first; after each failure it drops the last certificate and
	 * retries. For a chain of leaf, intermediate and root it tries all three, then leaf and
	 * intermediate, then the leaf alone, so a chain that is trusted below its own root still finds
	 * an anchor.
	 */
	public String getIssuerOfClientCertificate(Certificate[] chain, KeyStore keystore)
	{
		LOGGER.log(Level.INFO, "CASB - CCManager - getIssuerOfClientCertificate - start");
		String result = null;
		try
		{
			List<Certificate> certAsList = Arrays.asList(chain);
			// A LinkedList copy is needed because the list from Arrays.asList cannot shrink, and
			// removeLast trims the chain.
			LinkedList<Certificate> certAsLL = new LinkedList<Certificate>(certAsList);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			CertPathValidator validator = CertPathValidator.getInstance("PKIX");
			// The parameters use only the trusted-certificate entries of the keystore as anchors.
			// A keystore without any makes this constructor throw, which the outer catch turns
			// into a null result.
			PKIXParameters params = new PKIXParameters(keystore);
			// Revocation checking is turned off, so validation needs no CRL or OCSP lookups.
			params.setRevocationEnabled(false);
			while (!certAsLL.isEmpty())
			{
				try
				{
					CertPath path = cf.generateCertPath(certAsLL);
					PKIXCertPathValidatorResult r = (PKIXCertPathValidatorResult) validator.validate(path, params);
					result = CKManager.getInstance().getCertName(r.getTrustAnchor().getTrustedCert());
					break;
				}
				catch (Exception e)
				{
					LOGGER.log(Level.INFO, "Casb - CCManager - getIssuerOfClientCertificate - Exception - " + e);
					// Removes the last certificate before the next try; once the list is empty the
					// loop ends with the result still null.
					certAsLL.removeLast();
				}

			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Casb - CCManager - getIssuerOfClientCertificate - Exception - " + e);
		}
		LOGGER.log(Level.INFO, "CASB - CCManager - getIssuerOfClientCertificate - end");
		return result;

	}

	/**
	 * Loads the stored client keystore and checks the chain of the given alias against that same
	 * keystore's trusted entries. Errors are logged and give null, including an alias with no
	 * chain, which fails inside the chain method.
	 */
	public String getIssuerOfClientCertificate(String alias)
	{
		LOGGER.log(Level.INFO, "CASB - CCManager - getIssuerOfClientCertificate - start");
		String result = null;
		InputStream ckInputStream = null;
		try
		{
			AdapterFileStoreBase fileStore = FileStoreManager.getFileStore();
			ckInputStream = fileStore.getInputStream(CKManager.getCkKsPath(), CKManager.getCkKsFromFS());
			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			keystore.load(ckInputStream, CasbSecureParams.getCkKey().toCharArray());
			Certificate[] chain = keystore.getCertificateChain(alias);
			result = getIssuerOfClientCertificate(chain, keystore);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "CASB - CCManager - getIssuerOfClientCertificate(alias) - Exception - ", e);
		}
		finally
		{
			CasbCommonUtils.checkAndClose(ckInputStream);
		}
		LOGGER.log(Level.INFO, "CASB - CCManager - getIssuerOfClientCertificate - end");
		return result;
	}

	/**
	 * Each alias is removed from the loaded keystore and its table rows are deleted right away,
	 * but the keystore file is written only once after the loop. An empty array still rewrites the
	 * file unchanged and refreshes the timestamp.
	 */
	public void deleteClientCert(JSONArray aliasList) throws Exception
	{
		InputStream ckInputStream = null;
		OutputStream ckOutputStream = null;
		try
		{
			LOGGER.log(Level.INFO, "CASB - CCManager - deleteClientCert - start");
			LOGGER.info("Casb - deleteClientCert - " + aliasList);
			AdapterFileStoreBase fileStore = FileStoreManager.getFileStore();
			ckInputStream = fileStore.getInputStream(CKManager.getCkKsPath(), CKManager.getCkKsFromFS());
			char[] ckPassword = CasbSecureParams.getCkKey().toCharArray();
			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			keystore.load(ckInputStream, ckPassword);
			// The input stream is closed as soon as the keystore is loaded, before the same file
			// is opened for writing below.
			CasbCommonUtils.checkAndClose(ckInputStream);
			for (int i = 0; i < aliasList.length(); i++)
			{
				// Entries are turned into strings with toString, so numeric entries in the array
				// are used as their text form.
				String alias = aliasList.get(i).toString();
				keystore.deleteEntry(alias);
				LOGGER.log(Level.INFO, "CASB - CCManager - deleteClientCert - cert with alias : " + alias + " deleted in keystore");
				Criteria criteria = new Criteria(Column.getColumn("DspWgClientCertList", "ALIAS"), alias, 0);
				DBUtils.getPersistence().delete(criteria);
				LOGGER.log(Level.INFO, "CASB - CCManager - deleteClientCert - cert with alias : " + alias + " deleted in DB");
			}
			ckOutputStream = fileStore.getOutputStream(CKManager.getCkKsPath(), CKManager.getCkKsPath() + CasbPath.ck_ks_name);
			keystore.store(ckOutputStream, ckPassword);
			CKManager.getInstance().updateClientKeyStoreTime();
			LOGGER.log(Level.INFO, "CASB - CCManager - deleteClientCert - end");
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			CasbCommonUtils.checkAndClose(ckOutputStream);

			CasbCommonUtils.checkAndClose(ckInputStream);
		}
	}

	/**
	 * Builds a new PKCS12 holding only the given alias. Its key and file are both protected with
	 * the caller's password, and the bytes are sent as "<alias>.p12". Failures are only logged, so
	 * no file is written to the response in that case.
	 */
	public void downloadClientCertificate(String alias, String password, HttpServletResponse response)
	{
		LOGGER.log(Level.INFO, "CASB - CCManager - downloadClientCertificate - start");

		InputStream ckInputStream = null;

		try
		{
			AdapterFileStoreBase fileStore = FileStoreManager.getFileStore();
			ckInputStream = fileStore.getInputStream(CKManager.getCkKsPath(), CKManager.getCkKsFromFS());
			char[] ckPassword = CasbSecureParams.getCkKey().toCharArray();
			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			keystore.load(ckInputStream, ckPassword);

			KeyStore clientCertificatePKCS12 = KeyStore.getInstance("PKCS12");
			clientCertificatePKCS12.load(null, password.toCharArray());
			// The key is read with the keystore password, the one every entry gets in
			// createNewClientCertificateEntry, and stored again under the caller's password.
			clientCertificatePKCS12.setKeyEntry(alias, keystore.getKey(alias, ckPassword), password.toCharArray(), keystore.getCertificateChain(alias));

			ByteArrayOutputStream outputFileStream = new ByteArrayOutputStream();
			clientCertificatePKCS12.store(outputFileStream, password.toCharArray());
			CasbHttpUtils.sendFileInResponse(outputFileStream.toByteArray(), alias + ".p12", "application/pkix-cert|application/x-x509-ca-cert|application/x-unknown-mime-type", response);
			LOGGER.log(Level.INFO, "CASB - CCManager - downloadClientCertificate - cert with alias : " + alias + " is downloaded");
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.INFO, "CASB - CCManager - downloadClientCertificate - Exception - ", ex);
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
		}
		finally
		{
			CasbCommonUtils.checkAndClose(ckInputStream);
		}
		LOGGER.log(Level.INFO, "CASB - CCManager - downloadClientCertificate - end");
	}
	
	/**
	 * Deletes every row of the client certificate table through the lite persistence; the keystore
	 * file and its timestamp are left as they are.
	 */
	public void truncateCCTable() throws Exception {
		LOGGER.log(Level.INFO, "CASB - CCManager - truncateCCTable - start");
		DeleteQuery deleteQ = new DeleteQueryImpl("DspWgClientCertList");
		DBUtils.getPersistenceLite().delete(deleteQ);
		LOGGER.log(Level.INFO, "CASB - CCManager - truncateCCTable - end");
	}

}
