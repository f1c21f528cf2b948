/*
 * Holds the connection and audit settings for one SQL Server target as a mutable bean. Callers
 * either build it with all values at once, or build it empty and fill it through setters, then
 * read it back through getters. No validation is done, and every setter overwrites its field
 * directly.
 */
package com.zoho.za.ela.api.handlers.appmgmt.sqlserver.utils;

public class SQLServerProperties {

    /**
     * Fields are package-private, so classes in the same package can read or change them without
     * the accessors.
     */
    String hostname;
    int port;
    int auth_type;
    String username;
    String password;
    String instanceName;
    String domain;
    boolean isAuditingEnabled;
    int serverStatus;

    /**
     * The audit flag comes before the domain in the argument order; serverStatus is not set here
     * and stays 0.
     */
    public SQLServerProperties(String host, int p, int auth, String user, String pass, String instance, boolean audit, String dom) {
        this.hostname = host;
        this.port = p;
        this.auth_type = auth;
        this.username = user;
        this.password = pass;
        this.instanceName = instance;
        this.isAuditingEnabled = audit;
        this.domain = dom;
    }

    /**
     * An unset port and auth type are marked with -1 so they can be told apart from real values;
     * serverStatus also stays 0.
     */
    public SQLServerProperties() {
        this.hostname = null;
        this.port = -1;
        this.auth_type = -1;
        this.username = null;
        this.password = null;
        this.instanceName = null;
        this.isAuditingEnabled = false;
        this.domain = null;
    }

    public String getHostname() {
        return this.hostname;
    }

    public int getPort() {
        return this.port;
    }

    public int getAuth() {
        return this.auth_type;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }

    public String getInstance() {
        return this.instanceName;
    }

    public boolean getIsAuditingEnabled() {
        return this.isAuditingEnabled;
    }

    public String getDomain() {
        return this.domain;
    }

    public void setHostname(String host) {
        this.hostname = host;
    }

    public void setPort(int p) {
        this.port = p;
    }

    public void setAuth(int auth) {
        this.auth_type = auth;
    }

    public void setUsername(String user) {
        this.username = user;
    }

    public void setPassword(String pass) {
        this.password = pass;
    }

    public void setInstance(String instance) {
        this.instanceName = instance;
    }

    public void setIsAuditingEnabled(boolean audit) {
        this.isAuditingEnabled = audit;
    }


    public void setDomain(String dom) {
        this.domain = dom;
    }

    public void setServerStatus(int serverStatus) {
        this.serverStatus = serverStatus;
    }

}
