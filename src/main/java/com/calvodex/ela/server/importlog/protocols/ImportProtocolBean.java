/*
 * Holds the connection settings for one log-import source: protocol id, handler class name, type
 * and name, device name, credentials, port, and the access key, secret key, bucket and region
 * fields. Each constructor fills only its own subset and leaves the rest null until set. The
 * password, SSH private key and passphrase are kept as given and decrypted with CryptoUtil on
 * every getter call, while the access and secret keys are returned as stored. setDeviceName turns
 * a missing or localhost name into this machine's host name.
 */
package com.calvodex.ela.server.importlog.protocols;

import com.adventnet.la.util.EnDecryptImplSingleton;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Bean containing protocol configurations.
 */

public class ImportProtocolBean {

    /**
     * unique identifier for each configuration of any type
     */
    private long protocolId;

    /**
     * class to be imported and instantiated by name for accessing log file
     */
    private String protocolHandlerClass = null;

    /**
     * The type of import: SMB, HTTP, FTP...
     */
    private String type = null;

    /**
     * Identifier/Key to identify any Protocol. for eg: "SMB Share 1"
     */
    private String protocolName = null;

    /**
     * device Name
     */
    private String deviceName = null;

    /**
     * Stored as supplied and decrypted by getPassword, so the value set must be in the form
     * CryptoUtil.decrypt accepts.
     */
    private String username = null;

    private String password = null;

    /**
     * Null means no port has been set; being an Integer lets that case be told apart from 0.
     */
    private Integer port = null;

    /**
     * Stored as given and decrypted by its getter, like the passphrase below.
     */
    private String sshPrivateKey = null;

    private String sshPrivateKeyPassphrase = null;


    //S3 Bucket Specific
    private String accessKey = null;

    /**
     * Unlike the password, returned by its getter without decryption.
     */
    private String secretKey = null;

    private String bucketName = null;

    private String bucketRegion = null;

    private String authType = null;

    /**
     * Password-based constructor; the SSH key fields stay null.
     */
    public ImportProtocolBean(long protocolId, String username, String password) {
        this.protocolId = protocolId;
        this.username = username;
        this.password = password;
    }

    /**
     * Key-based constructor; the password stays null, so getPassword returns null.
     */
    public ImportProtocolBean(long protocolId, String username, String sshPrivateKey, String sshPrivateKeyPassphrase) {
        this.protocolId = protocolId;
        this.username = username;
        this.sshPrivateKey = sshPrivateKey;
        this.sshPrivateKeyPassphrase = sshPrivateKeyPassphrase;
    }

    public ImportProtocolBean(long protocolId) {

        this.protocolId = protocolId;
    }

    /**
     * Both key-only constructors leave protocolId at 0, since it is a primitive long.
     */
    public ImportProtocolBean(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }
    public ImportProtocolBean(String accessKey, String secretKey, String bucketName, String bucketRegion) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.bucketName = bucketName;
        this.bucketRegion = bucketRegion;
    }

    /**
     * Default constructor, with SMB-Windows protocol
     */

    public ImportProtocolBean() throws BaseStatusCode, DataAccessException {

        // Looks up the id registered for the SMB-Windows protocol; a failed lookup surfaces from
        // this constructor as BaseStatusCode or DataAccessException.
        this.protocolId = ImportProtocolUtils.getProtocolId("SMB-Windows");
    }

    public long getProtocolId() {

        return protocolId;
    }

    public void setProtocolId(long protocolId) {

        this.protocolId = protocolId;
    }


    public String getProtocolHandlerClass() {

        return protocolHandlerClass;
    }


    public void setProtocolHandlerClass(String protocolHandlerClass) {

        this.protocolHandlerClass = protocolHandlerClass;
    }

    public String getType() {

        return type;
    }

    public void setType(String type) {

        this.type = type;
    }

    public String getProtocolName() {

        return protocolName;
    }


    public void setProtocolName(String protocolName) {

        this.protocolName = protocolName;
    }

    public String getDeviceName() {

        return deviceName;
    }


    public void setDeviceName(String deviceName) {
        // A null, empty or localhost name, compared without case, is replaced by this machine's
        // host name, so "LocalHost" and "localhost" store the same value. If that lookup fails,
        // the original argument is stored.
        if (deviceName == null || deviceName.isEmpty() || deviceName.equalsIgnoreCase("localhost")) {
            try {
                deviceName = InetAddress.getLocalHost().getHostName();

            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

        }
        this.deviceName = deviceName;
    }

    public String getUsername() {

        return username;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }
    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }
    public void setBucketRegion(String bucketRegion) {
        this.bucketRegion = bucketRegion;
    }

    public void setUsername(String username) {

        this.username = username;
    }

    public String getPassword() {
        String decryptedPassword;
        if (password != null) {
            // getInstance is called only for its effect before decrypting; its result is unused.
            EnDecryptImplSingleton.getInstance();
            // Decrypted on every call, so only the stored form is kept in the field.
            decryptedPassword = CryptoUtil.decrypt(password);
        } else {
            decryptedPassword = null;
        }
        return decryptedPassword;
    }

    public void setPassword(String password) {

        this.password = password;
    }

    /**
     * The getter name uses a lower-case k, unlike setAccessKey.
     */
    public String getAccesskey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getBucketRegion() {
        return bucketRegion;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getSshPrivateKeyPassphrase() {
        String decryptedPassphrase;
        if(sshPrivateKeyPassphrase != null) {
            // Same decryption path as getPassword, returning null when nothing was set.
            EnDecryptImplSingleton.getInstance();
            decryptedPassphrase = CryptoUtil.decrypt(sshPrivateKeyPassphrase);
        }else {
            decryptedPassphrase = null;
        }

        return decryptedPassphrase;
    }

    public void setSshPrivateKeyPassphrase(String sshPrivateKeyPassphrase) {
        this.sshPrivateKeyPassphrase = sshPrivateKeyPassphrase;
    }

    public String getSshPrivateKey(){
        String decryptedKey;
        if(sshPrivateKey != null) {
            // Same decryption path as getPassword, returning null when no key was set.
            EnDecryptImplSingleton.getInstance();
            decryptedKey = CryptoUtil.decrypt(sshPrivateKey);
        }else {
            decryptedKey = null;
        }
        return decryptedKey;
    }

    public void setSshPrivateKey(String sshPrivateKey){
        this.sshPrivateKey = sshPrivateKey;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }


}
