/*
 * Creates SSL key material by running the JRE's keytool as a child process, with argument lists
 * built from a JSON settings object. createCSR makes a keystore and then a certificate signing
 * request that reads it. applySelfSignedCertificate checks that SSL is on, creates a self-signed
 * PKCS12 file, exports its root certificate and points server.xml at it. Paths are relative to the
 * parent of the working directory. An existing output file is first renamed to a backup holding
 * the current time in milliseconds. keytool's last output line is the status, and errorHandler
 * turns known error texts into message keys for the JSON result.
 */
package com.adventnet.sa.server.util;

import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.security.ProcessBuilderWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CsrFileGenerator {

    private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * Keystore written by createCSR and read back by its second keytool step.
     */
    private static String tmpPath = ".."+File.separator+"jre"+File.separator+"bin"+File.separator+"ssl.keystore";
    /**
     * PKCS12 store written by createSelfSignedCertificate; ExtractRootCertificate exports from it
     * and applySelfSignedCertificate registers its file name.
     */
    private static String oldpfx = ".."+File.separator+"conf"+File.separator+"selfsigned.pfx";
    /**
     * PEM file that ExtractRootCertificate writes the root certificate into.
     */
    private static String oldca = ".."+File.separator+"Certificates"+File.separator+"ca.crt";
    private static StringBuilder executableKeytool = null;
    static {
        String osName = System.getProperty("os.name");
        // The ".exe" name is used on Windows and also when os.name is absent; all other systems
        // get the plain "keytool".
        if (osName != null && !osName.toUpperCase().contains("WINDOWS")) {
            executableKeytool = new StringBuilder("..").append(File.separator).append("jre").append(
                    File.separator).append("bin").append(File.separator).append("keytool");
        } else {
            executableKeytool = new StringBuilder("..").append(File.separator).append("jre").append(
                    File.separator).append("bin").append(File.separator).append("keytool.exe");
        }
    }

    /**
     * Creates a keystore and a certificate signing request from the given SSL settings.
     * @return JSON with the key "sSTATUS" on success, else "eSTATUS" with the error key.
     */
    public static JSONObject createCSR(JSONObject sslSettings) throws Exception {
        ArrayList<String> args= new ArrayList<String>();
        String password = sslSettings.optString("PASSWORD",null);
        
        File keyFile = new File(tmpPath);
        // A keystore left from an earlier run is renamed aside, e.g. to ssl_<millis>.keystore, so
        // keytool writes a new file.
        if( keyFile.exists()) {
            File bckFile = new File(".."+File.separator+"jre"+File.separator+"bin"+File.separator+"ssl_"+System.currentTimeMillis()+".keystore");
            keyFile.renameTo(bckFile);
        }
        args.add("-genkey");args.add("-alias");args.add("tomcat");args.add("-keyalg");args.add("RSA");
        
        args.add("-keypass");args.add(password);
        args.add("-storePass");args.add(password);

        // Absent or empty KEY_LENGTH falls back to 2048; any other text goes to keytool unchecked.
        String keyLength = "2048";
        if(sslSettings.optString("KEY_LENGTH",null) != null && 
            !sslSettings.optString("KEY_LENGTH",null).equals("")) {
            keyLength = sslSettings.optString("KEY_LENGTH",null);
        }
        args.add("-keysize");args.add(keyLength);
        
        // Without VALIDITY no flag is passed, so keytool's own default validity applies.
        String validity = sslSettings.optString("VALIDITY",null);
        if(validity!= null && !validity.equals("")) {
            args.add("-validity");
            args.add(validity);
        }

        args.add("-dName");

        StringBuilder keyCmd = new StringBuilder();
        // escapeSpecialChar puts a backslash before quotes, commas and semicolons so a value
        // cannot split the DN; a missing field comes back null and StringBuilder prints it as
        // "null".
        keyCmd.append("CN=").append(escapeSpecialChar(sslSettings.optString("COMMON_NAME",null)));
        keyCmd.append(", OU=").append(escapeSpecialChar(sslSettings.optString("OU",null)));
        keyCmd.append(", O=").append(escapeSpecialChar(sslSettings.optString("ORGANIZATION",null)));
        keyCmd.append(", L=").append(escapeSpecialChar(sslSettings.optString("LOCALITY",null)));
        keyCmd.append(", S=").append(escapeSpecialChar(sslSettings.optString("STATE",null)));
        keyCmd.append(", C=").append(escapeSpecialChar(sslSettings.optString("COUNTRY_CODE",null)));
        args.add(keyCmd.toString());

        JSONObject jstatus = new JSONObject();
        args.add("-keystore");args.add(tmpPath);

         args.add("-ext");
        // Without a default, optString gives "" for a missing key, which isNullOrEmpty treats as
        // absent.
        String san_name = sslSettings.optString("SAN_NAME");
        StringBuilder  sanCmd = new StringBuilder();
        sanCmd.append("SAN=");
        if (!Strings.isNullOrEmpty(san_name)){
            // Example: "a.com,b.com" becomes "SAN=dns:a.com,dns:b.com"; entries are not trimmed,
            // so a space after a comma stays in the name.
            String[] san_names_arr = san_name.split(",");
            for (int i=0;i<san_names_arr.length;i++){
                if(i != 0)  
                    sanCmd.append(",");
                sanCmd.append("dns:"+san_names_arr[i]);
            }        
        } else {
            // With no SAN names, the common name is the single DNS entry.
            sanCmd.append("dns:"+sslSettings.optString("COMMON_NAME",null));
         }
        
        args.add(sanCmd.toString());

        String status = executeKeyToolWithArgs(args);
        out.log(Level.INFO,"Keystore Creation completed");

        // The CSR is made only after the keystore step reports success, because -certreq reads the
        // key from that keystore.
        if( status != null && status.equals("success")) {
            /**
             *  Now time to create CSR
             */
            args.clear();
            keyFile = new File(".."+File.separator+"Certificates");
            if(!keyFile.exists())
                keyFile.mkdir();
            
            File tempCSRFile = new File(".."+File.separator+"Certificates"+File.separator+"ssl.csr");
            if( tempCSRFile.exists()) {
                // A previous ssl.csr is kept as ssl_<millis>.csr before the new request is
                // written.
                File bckFile = new File(".."+File.separator+"Certificates"+File.separator+"ssl_"+System.currentTimeMillis()+".csr");
                tempCSRFile.renameTo(bckFile);
            }
            
            args.add("-certreq"); args.add("-alias");  args.add("tomcat");
            args.add("-keyalg"); args.add("RSA"); args.add("-storepass"); args.add(password); args.add("-keystore"); args.add(tmpPath); args.add("-file"); 
            args.add(".."+File.separator+"Certificates"+File.separator+"ssl.csr");
            args.add("-ext");
            // The SAN text is rebuilt the same way as for the keystore, so the request carries the
            // same names.
            sanCmd = new StringBuilder();
            sanCmd.append("SAN=");
            if (!Strings.isNullOrEmpty(san_name)){
                String[] san_names_arr = san_name.split(",");
                for (int i=0;i<san_names_arr.length;i++){
                    if(i != 0) 
                        sanCmd.append(",");
                    sanCmd.append("dns:"+san_names_arr[i]);
                }
            } else {
                 sanCmd.append("dns:"+sslSettings.optString("COMMON_NAME",null));
            }
        
            args.add(sanCmd.toString());
            status = executeKeyToolWithArgs(args);
            out.log(Level.INFO,"CSR creation completed ");
        } 
        
        try{
            if(status != null && status.equals("success")) {
                jstatus.put("sSTATUS", "ads.admin.ssl_tool.csr_generation_success");
            }
            else{
                // On failure, status is the last output line of whichever keytool step ran last.
                jstatus.put("eSTATUS", errorHandler(status));
            }
            return jstatus;
        }
        catch(Exception e) {
            // JSONObject.put can throw only for a null key or a bad value; it is logged and
            // wrapped.
            out.log(Level.INFO," ",e);throw new Exception(e);
        }
    }
    /**
     * Create self signed certificate as a PKCS12 keystore.
     * @return "success" if created, else the last output line of keytool.
     */
    public static String createSelfSignedCertificate(JSONObject sslSettings) throws Exception {    
        ArrayList<String> args= new ArrayList<String>();
        String password = sslSettings.optString("PASSWORD",null);
        
        File keyFile = new File(oldpfx);
        if( keyFile.exists()) {
            // The current selfsigned.pfx is kept as selfsigned_<millis>.pfx before a new key pair
            // is made.
            File bckFile = new File(".."+File.separator+"conf"+File.separator+"selfsigned_"+System.currentTimeMillis()+".pfx");
            keyFile.renameTo(bckFile);
        }
        
        args.add("-genkeypair"); args.add("-alias"); args.add("tomcat"); args.add("-keyalg"); args.add("RSA");
        
        args.add("-keypass");args.add(password);
        args.add("-storePass"); args.add(password);

        String keyLength = "2048";
        if(sslSettings.optString("KEY_LENGTH",null) != null && 
            !sslSettings.optString("KEY_LENGTH",null).equals("")) {
            keyLength = sslSettings.optString("KEY_LENGTH",null);
        }
        args.add("-keysize"); args.add(keyLength);

        String validity = sslSettings.optString("VALIDITY",null);
        if(validity!= null && !validity.equals("")) {
            args.add("-validity");
            args.add(validity);
        }

        args.add("-dName");
        StringBuilder keyCmd = new StringBuilder();
        keyCmd.append("CN=").append(escapeSpecialChar(sslSettings.optString("COMMON_NAME",null)));
        keyCmd.append(", OU=").append(escapeSpecialChar(sslSettings.optString("OU",null)));
        keyCmd.append(", O=").append(escapeSpecialChar(sslSettings.optString("ORGANIZATION",null)));
        keyCmd.append(", L=").append(escapeSpecialChar(sslSettings.optString("LOCALITY",null)));
        keyCmd.append(", S=").append(escapeSpecialChar(sslSettings.optString("STATE",null)));
        keyCmd.append(", C=").append(escapeSpecialChar(sslSettings.optString("COUNTRY_CODE",null)));
        args.add(keyCmd.toString());

        args.add("-ext");
        String san_name = sslSettings.optString("SAN_NAME",null);
        StringBuilder  sanCmd = new StringBuilder();
        sanCmd.append("SAN=");
        // has() and the empty check mirror createCSR: a missing or empty SAN_NAME falls back to
        // the common name.
        if (sslSettings.has("SAN_NAME") && !san_name.equals("")){
            String[] san_names_arr = san_name.split(",");
            for (int i=0;i<san_names_arr.length;i++){
                if(i != 0)  
                    sanCmd.append(",");
                sanCmd.append("dns:" + san_names_arr[i]);
            }        
        } else {
            sanCmd.append("dns:"+sslSettings.optString("COMMON_NAME",null));
        }
        args.add(sanCmd.toString());

        JSONObject jstatus = new JSONObject();
        // The pkcs12 store type makes a .pfx file rather than the default keystore type.
        args.add("-keystore"); args.add(oldpfx); args.add("-storetype");args.add("pkcs12");
        String status = executeKeyToolWithArgs(args);
        out.log(Level.INFO,"PFX Creation completed");
        
        if(!(status != null && status.equals("success"))){
            if(keyFile.exists()){
                File bckFile = new File(oldpfx);
                keyFile.renameTo(bckFile);            
            }
        }
        return status;
    }

    /**
     * A success key and an error key can both be present: the certificate was made but updating
     * server.xml failed.
     */
    public static JSONObject applySelfSignedCertificate(JSONObject sslSettings) throws Exception{
        JSONObject jstatus = new JSONObject();
        DerivedXMLHandler serverXML = new DerivedXMLHandler("server.xml");
        // Stops before any file is touched when the server's SSL setting is "FALSE", in any letter
        // case.
        if(serverXML.getConnectionSettings().optString("SSL",null).equalsIgnoreCase("FALSE")) {
            jstatus.put("eSTATUS", "ads.admin.ssl_tool.apply_selfsigned_certificate_no_ssl");
            return jstatus;
        }
        String status = createSelfSignedCertificate(sslSettings);
        if(status != null && status.equals("success")) {
            jstatus.put("sSTATUS", "ads.admin.ssl_tool.apply_selfsigned_certificate_success");
            // Runs after the .pfx exists, since the export reads the tomcat entry from it.
            ExtractRootCertificate(sslSettings);
            if(!serverXML.updatePFXCertificateSettings("selfsigned.pfx", sslSettings.optString("PASSWORD", null))){
                jstatus.put("eSTATUS", "ads.admin.ssl_tool.apply_selfsigned_certificate_falied");
            }
        } else {
            jstatus.put("eSTATUS", errorHandler(status));
        }
        return jstatus;
    }
    /**
     * Exports the tomcat certificate as PEM text (-rfc) from the .pfx into ca.crt; failures are
     * logged only and never reach the caller's status.
     */
    private static void ExtractRootCertificate(JSONObject sslSettings) {
        String status = "";
        try{
            String password = sslSettings.optString("PASSWORD", null);
             ArrayList<String> args = new ArrayList<String>();
            File certDir = new File(".."+File.separator+"Certificates");
            if(!certDir.exists()) {
                out.log(Level.INFO,"Created Certificate directory");
                certDir.mkdir();
            }
            File caCert = new File(oldca);
            if(caCert.exists()) {
                // The previous ca.crt is kept as ca_<millis>.crt before export.
                File bckFile = new File(".."+File.separator+"Certificates"+File.separator+"ca_"+System.currentTimeMillis()+".crt");
                caCert.renameTo(bckFile);
            }
            args.add("-exportcert");
            args.add("-alias");
            args.add("tomcat");
            args.add("-rfc");
            args.add("-file");
            args.add(oldca);
            args.add("-storePass");
            args.add(password);
            args.add("-keystore");
            args.add(oldpfx);
            args.add("-storetype");
            args.add("pkcs12");
            status = executeKeyToolWithArgs(args);
            out.log(Level.INFO,"Extract process completed");
            if(!(status != null && status.equals("success")) && caCert.exists()){
               File bckFile = new File(oldca);
               caCert.renameTo(bckFile);   
               out.log(Level.WARNING,"Root certificate extraction failed");
            } else {
                out.log(Level.WARNING,"Root certificate extracted to "+oldca);
            } 
        }
        catch(Exception ex) {
            out.log(Level.WARNING,"Root certificate extraction failed");
        }
    }
    /**
     * Returns "success" when keytool prints nothing, else its last line; e.g. output ending in
     * "Keystore file does not exist" becomes the status errorHandler maps.
     */
    public static String executeKeyToolWithArgs(ArrayList<String> args) throws Exception {
        String message = "success";
        try{
            String line = null;
            Process p = ProcessBuilderWrapper.executeCommand(executableKeytool.toString(), args);
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // Only the process's standard output is read here, and waitFor is called after it is
            // drained.
            while ((line = in.readLine()) != null){
                message = line;
                out.log(Level.INFO, message);
            }
            p.waitFor();
            in.close();
            return message;

        } catch( Exception e )  {
            out.log(Level.INFO," ",e);

            // Launch or read errors are wrapped, so callers see an exception, not a status string.
            throw new Exception(e);
        }
    }

    /**
     * Checks run in order, so the specific keytool messages are matched before the catch-all on
     * "Exception"; text matching none is returned unchanged.
     */
    private static String errorHandler(String errMsg){
        if(errMsg.contains("Key pair not generated, alias <tomcat> already exists")){
            return "ads.admin.ssl_tool.error.keypair_exists";
        }
        else if(errMsg.contains("The system cannot find the path specified")){
            return"ads.admin.ssl_tool.error.path_not_exist";
        }
        else if(errMsg.contains("Keystore was tampered with, or password was incorrect")){
            // A tampered store or wrong password gets the same key as a missing keystore file.
            return "ads.admin.ssl_tool.error.keystore_not_exist";
        }
        else if(errMsg.contains("RSA keys must be at least 512 bits long")){
            return"ads.admin.ssl_tool.error.keysize_min";
        }
        else if(errMsg.contains("Key password must be at least 6 characters")){
            return "ads.admin.ssl_tool.error.password_len";
        }
        else if(errMsg.contains("Cannot run program")){
            return"ads.admin.ssl_tool.error.command_error";
        }
        else if(errMsg.contains("Keystore file does not exist")){
            return "ads.admin.ssl_tool.error.keystore_not_exist";
        }
        else if(errMsg.contains("java.io.IOException") || errMsg.contains("Exception")){
            return"ads.admin.ssl_tool.error.invalid_entries";
        }
        return errMsg;
    }
    /**
     * Escapes double quotes, commas and semicolons
     * @param str
     * @return
     */
    private static String escapeSpecialChar(String str) {
        if (str == null) {
            return null;
        }
        String[] chars = {"\"", ",", ";"};
        String ret = str;
        for (String s : chars) {
            if (ret.contains(s)) {
                // The patterns are plain characters in a regex, and "\\\\" in source is an escaped
                // backslash in the replacement, so "a,b" becomes "a\,b".
                ret = ret.replaceAll(s, "\\\\" + s);
            }
        }
        return ret;
    }

}
