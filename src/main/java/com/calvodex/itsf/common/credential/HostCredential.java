/*
 * Holds one host login (domain, machine name, user name, password, port) and normalises it. Values
 * arrive through the static factories, which read a request JSON or a persistence row, or through
 * the setters, which trim text. resolveDomainAndUserName splits a qualified user name into its
 * domain and bare user parts, and reSetUserNameFormat rebuilds the qualified form from those
 * parts. getUserNameWithDomain builds that form without changing any state.
 */
package com.calvodex.itsf.common.credential;

import com.adventnet.persistence.Row;

import org.json.JSONException;
import org.json.JSONObject;

public class HostCredential extends BaseCredential {

    /**
     * The domain starts as "" while the other fields start as null; the factories assign it
     * directly and can leave it null.
     */
    private String domain = "";
    private String machineName = null;
    private String username = null;
    private String password = null;
    private Integer port = null;

    /**
     * Package-private, so instances come from the factories here or from classes in the same
     * package.
     */
    HostCredential() {
    }

    public String getDomain() {
        return domain;
    }

    /**
     * A null domain is stored as "" rather than null; any other value is trimmed.
     */
    public void setDomain(String domain) {
        if(domain != null){
            setDomain(domain, true);
        }
        else{
            this.domain= "";
        }
    }

    /**
     * When the trim flag is false the value is stored unchanged, and a null domain stays null
     * here, unlike the one-argument setter.
     */
    public void setDomain(String domain,Boolean isTrimNeeded) {
        if (domain != null && isTrimNeeded) {
            this.domain = domain.trim();
        } else {
            this.domain = domain;
        }
    }


    public void setMachineName(String machineName) {
        if (machineName != null) {
            this.machineName = machineName.trim();
        } else {
            this.machineName = machineName;
        }
    }

    public String getMachineName() {
        return machineName;
    }

    public String getUserName() {
        return username;
    }

    public void setUserName(String username) {
        if(username != null){
            setUserName(username, true);
        }
        else{
            this.username = username;
        }
    }

    public void setUserName(String username,Boolean isTrimNeeded) {
        if (username != null && isTrimNeeded) {
            this.username = username.trim();
        } else {
            this.username = username;
        }
    }


    public String getPassword() {
        return password;
    }

    /**
     * The password is never trimmed; any spaces it contains stay part of the secret.
     */
    void setPassword(String password) {
        this.password = password;
    }

    /**
     * The domain is prefixed only when it is non-empty and the user name has no backslash yet,
     * e.g. "corp" and "alice" give "corp\alice", while "corp\alice" is returned as it is.
     */
    public String getUserNameWithDomain() {
        if (this.domain != null && ! this.domain.isEmpty()  && !this.username.contains("\\")) {
            return this.domain + "\\" + this.username;
        }
        return this.username;
    }

    /**
     * Rewrites the user name in domain\\user form, using the machine name when no domain is set.
     */
    public void reSetUserNameFormat() {
        // Splitting first keeps an existing prefix from being doubled: "corp\alice" with domain ""
        // becomes domain "corp", user "alice", then "corp\alice" again.
        resolveDomainAndUserName();
        if (this.username != null) {
            if (this.domain != null && ! this.domain.isEmpty()) {
                this.username = this.domain + "\\" + this.username;
            } else if (this.machineName != null) {
                // Falls back to the machine name only when the domain is null or empty, e.g.
                // "HOST1\alice"; when both are missing the user name stays bare.
                this.username = this.machineName + "\\" + this.username;
            }
        }
    }

    public void resolveDomainAndUserName() {

        if (this.username != null && ! this.username.isEmpty()) {

            String customDomain = null;


            // '@' is checked before '\' and '/', and each split uses the first occurrence:
            // "alice@corp" gives "corp"/"alice", and "corp\alice@x" gives "x"/"corp\alice".
            if (this.username.contains("@")) {
                customDomain = this.username.substring(this.username.indexOf("@") + 1, this.username.length());
                this.username = this.username.substring(0, this.username.indexOf("@"));
            } else if (this.username.contains("\\")) {
                customDomain = this.username.substring(0, this.username.indexOf("\\"));
                this.username = this.username.substring(this.username.indexOf("\\") + 1, this.username.length());
            } else if (this.username.contains("/")) {
                customDomain = this.username.substring(0, this.username.indexOf("/"));
                this.username = this.username.substring(this.username.indexOf("/") + 1, this.username.length());
            }
            // The domain is overwritten only when a separator was found, so a bare user name keeps
            // the current domain.
            if (customDomain != null) {
                this.domain = customDomain;
            }

        }
    }

    /**
     * Creates and Returns HostCredential instance which holds credentials present in the given JSONObject
     *
     * @param requestJSON request JSON containing device Name, domain Name, user Name and password
     * @return HostCredentials instance which holds credentials
     */
    public static HostCredential getCredential(JSONObject requestJSON) throws JSONException {

        HostCredential credential = new HostCredential();

        // Direct assignment skips the setters, so a missing DOMAINNAME leaves the domain null
        // rather than "".
        credential.machineName = getValue(requestJSON.optString("DEVICENAME", null));
        credential.domain = getValue(requestJSON.optString("DOMAINNAME", null));


        // The auth check comes after machine and domain, so those are kept while the user name and
        // password stay null when IS_AUTH_REQUIRED is "false" in any case.
        if (! requestJSON.isNull("IS_AUTH_REQUIRED") && requestJSON.optString("IS_AUTH_REQUIRED").equalsIgnoreCase("FALSE")) {
            return credential;
        }

        credential.password = requestJSON.optString("PASSWORD", null);
        credential.username = getValue(requestJSON.optString("USERNAME", null));
        return credential;

    }

    private static String getValue(String value) {
        if (value != null) {
            return value.trim();
        }
        return null;
    }

    /**
     * Only null is rejected; empty strings count as a valid credential.
     */
    public boolean isValidCredential() {
        if (this.username != null && this.password != null) {
            return true;
        }
        return false;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    /**
     * The machine name is not read from the row, so the reset can only prefix the domain.
     */
    public static HostCredential getCredential(Row adsCredentialRow, boolean doResetUserNameFormat) {
        HostCredential hostCredential = new HostCredential();
        hostCredential.username = (String) adsCredentialRow.get("USER_NAME");
        hostCredential.domain = (String) adsCredentialRow.get("DOMAIN_NAME");
        hostCredential.password = (String) adsCredentialRow.get("PASSWORD");
        if(doResetUserNameFormat){
            hostCredential.reSetUserNameFormat();
        }
        return hostCredential;
    }

    public static HostCredential getCredential(Row adsCredentialRow) {

        return getCredential(adsCredentialRow, true);

    }

}
