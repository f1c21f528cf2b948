/*
 * Writes the certificate stored under the first alias of the server's SSL keystore to
 * certificates/ca.crt under server.home, as PEM text. init takes the SSL settings from the
 * builder's SSL implementation, loads the keystore with the stored password, and then runs
 * extractCACertificate, convertCertificateToPEM and saveCACertificateToFile in that order. Nothing
 * is written when SSL is disabled. Errors inside the keystore block are logged, not thrown.
 * getInstance hands out one lazily created shared instance, although init and the helpers are
 * static.
 */
package com.calvodex.ela.server.ns.syslog;

import com.adventnet.sym.security.server.EventlogpersUtil;
import com.calvodex.ads.fw.ssl.SSLInterface;
import com.calvodex.ads.fw.util.ADSObjectBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TLSSyslogPortUtils {
	
	private static final Logger LOGGER = Logger.getLogger(TLSSyslogPortUtils.class.getName());
	private static volatile TLSSyslogPortUtils instance = null;
	/**
	 * Set on each init call from the SSL implementation and read only by init.
	 */
	static SSLInterface sslHandler;

    /**
     * Exports the first certificate of the server keystore as a PEM file
     * when SSL is enabled.
     *
     * @throws java.lang.Exception
     */
    public static void init() throws Exception
    {
    	String keyStoreFile = null;
    	String caFilePath = System.getProperty("server.home") + File.separator + "certificates" + File.separator + "ca.crt" ;
    	sslHandler = ADSObjectBuilder.getInstance().getSSLImpl();
        if(sslHandler.isSSLEnabled())
        {
        	
        	String keystorePassword = EventlogpersUtil.getKeystorePwd();
        	keyStoreFile = sslHandler.getKeystoreFile();
        	// The keystore name from the SSL implementation is taken as relative to server.home.
        	keyStoreFile = System.getProperty("server.home") + File.separator +keyStoreFile;
        	
        	try 
        	{
        	    try (FileInputStream fis = new FileInputStream(keyStoreFile))
        		{
        			KeyStore keystore = KeyStore.getInstance(sslHandler.getKeystoreType()); 
        			// A null password fails here with a NullPointerException, which the outer
        			// catch logs.
        			keystore.load(fis, keystorePassword.toCharArray());
        	        Certificate caCertificate = extractCACertificate(keystore);
        	        // The cast expects an X.509 entry; any other certificate type throws
        	        // ClassCastException, which is logged below.
        	        String caCert = convertCertificateToPEM((X509Certificate) caCertificate);
        	        saveCACertificateToFile(caCert, caFilePath);
        	    } 
        	}
        	catch (Exception e) 
        	{
        		LOGGER.log(Level.SEVERE, "Failed to Get Certificate", e);
        	}
                
        }
    }
      
	private static Certificate extractCACertificate(KeyStore keyStore) throws Exception {
        // Alias order depends on the keystore type, and an empty keystore makes nextElement throw;
        // for a private-key entry getCertificate returns the first certificate of its chain.
        String alias = keyStore.aliases().nextElement();
        return keyStore.getCertificate(alias);
    }
	
	private static void saveCACertificateToFile(String caCertificate, String filePath) {
		File file = new File(filePath);
		if(file.exists()) 
		{
			file.delete();
		}
		try(FileOutputStream fos = new FileOutputStream(filePath)) 
		{
	         // getBytes uses the platform charset, which does not change the output because PEM
	         // text is ASCII.
	         fos.write(caCertificate.getBytes());
	     } catch (Exception e) {
	    	 LOGGER.log(Level.SEVERE, "Failed to Save CA Certificate", e);
	    }
   }
	 
	private static String convertToPEM(String type, byte[] encoded) throws IOException {
		try(ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			try(PrintWriter writer = new PrintWriter(outputStream)) {
	            writer.println("-----BEGIN " + type + "-----");
	            // The basic encoder puts the whole body on one unwrapped line, so 900 DER bytes
	            // become 1200 Base64 characters on a single line.
	            writer.println(Base64.getEncoder().encodeToString(encoded));
	            writer.println("-----END " + type + "-----");
	            writer.flush();
	            // PrintWriter buffers internally, so without the flush the byte stream could still
	            // be empty here.
	            return outputStream.toString();
	        }
		}
	}
	 
	private static String convertCertificateToPEM(X509Certificate certificate) throws IOException, CertificateEncodingException {
	     return convertToPEM("CERTIFICATE", certificate.getEncoded());
	}
	
	public static synchronized TLSSyslogPortUtils getInstance() 
	{
		if(instance==null)
		{
			instance = new TLSSyslogPortUtils();
		}
		return instance;
	}
}
