/*
 * Keeps one shared set of SSH connection settings (server, user name, password and port) together
 * with the centralized archive location. getInstance creates the instance on its first call and
 * returns that same object afterwards. The constructor is private, so getInstance is the only way
 * to obtain it. setArchiveLocation resolves the path and adds it to Container's whitelisted paths.
 */
package com.calvodex.ela.server.archive.config;

import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.archive.util.ArchiveUtil;

import java.io.File;

public class CentralizedArchiveSSHConfiguration {
    
    private static CentralizedArchiveSSHConfiguration instance = null;
    
    public static CentralizedArchiveSSHConfiguration getInstance(){
        if(instance == null){
            instance = new CentralizedArchiveSSHConfiguration();
        }
        return instance;
    }
    
    private CentralizedArchiveSSHConfiguration() {
    }
    
    /**
     * All connection fields start null and are only stored and returned here; nothing in this
     * class validates them.
     */
    private String sshServerName = null;
    private String sshUserName = null;
    private String sshPassword = null;
    private Long sshPort = null;
    private String archiveLocation = null;
    

    public void setSSHServerName(String serverName){
        this.sshServerName = serverName;
    }
    
    public String getSSHServerName(){
        return sshServerName;
    }
    
    public void setSSHUserName(String userName){
        this.sshUserName = userName;
    }
    
    public String getSSHUserName(){
        return sshUserName;
    }
    
    public void setSSHPassword(String password){
        this.sshPassword = password;
    }
    
    public String getSSHPassword(){
        return sshPassword;
    }
    
    public void setSSHPort(Long port){
        this.sshPort = port;
    }

    public Long getSSHPort(){
        return this.sshPort;
    }

    /**
     * The literal "archive" maps to server.dir/archive, and any other value is resolved through
     * ArchiveUtil.resolveArchiveLocation. Unlike ArchiveConfiguration's location setters there is
     * no cloud check: the resolved path is whitelisted whenever it is not among the blacklisted
     * paths.
     */
    public void setArchiveLocation(String archiveLocation) {
        File archiveFile = new File(archiveLocation);
        if ("archive".equals(archiveLocation)) {
            this.archiveLocation = System.getProperty("server.dir") + File.separator + "archive";
        } else {
            this.archiveLocation = ArchiveUtil.resolveArchiveLocation(archiveFile, archiveLocation);
        }
        if (!SecurityFileUtil.isListedDirectory(this.archiveLocation, Container.getBlacklistedPaths())){
            Container.updateWhitelistedPaths(this.archiveLocation);
        }
    }
    public String getArchiveLocation() {
        return archiveLocation;
    }    
}
